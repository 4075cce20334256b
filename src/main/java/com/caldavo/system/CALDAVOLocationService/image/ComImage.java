/*
 * Manages the strip of attached images that several screens share. One shared instance reads
 * limits and image rows from the local SQLite database, turns them into thumbnails in a
 * horizontally scrolling GridView, and passes taps back to the screen through
 * OnAttachImageListener. The usual order is: get the instance with the current FragmentActivity,
 * call Initialize, set the key for the image type (location ID; business date and schedule number;
 * or photo ID), call GetImageList, then DrawImageList. The activity and the listener are static,
 * so every database, file and view call uses whichever screen registered last. putWorkImagefiles
 * and killWorkImagefiles copy picked photos, shrunk to the configured maximum size, into a private
 * work directory.
 */
package com.caldavo.system.CALDAVOLocationService.image;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click, item-click, long-click and touch listener for the views it builds, so every
 * handler reads the same shared state that Initialize and the loaders fill in.
 */
public class ComImage implements View.OnClickListener,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener,View.OnTouchListener {
	// コールバックするOnAttachImageListenerを宣言
	public static OnAttachImageListener mCallback;
	// 画像選択画面から呼び出す場合
	public static final int REQUEST_CODE_SHOOT_IMAGE 	= 100;	// 撮影からの戻り
	public static final int REQUEST_CODE_SELECT_IMAGE 	= 101;	// 画像選択からの戻り
	public static final int REQUEST_CODE_SHOW_IMAGE 	= 102; 	// 画像表示からの戻り

	// 画像タイプ
	public static final String IMAGE_TYPE_LOCATION 	= "1";	// 現場画像表示
	/**
	 * GetImageList compares these with equals to choose the key and the table, so ImageType must
	 * hold one of these exact strings.
	 */
	public static final String IMAGE_TYPE_SCHEDULE 	= "2"; 	// 予定表画像表示
	public static final String IMAGE_TYPE_MAP	 	= "3"; 	// 地図画像表示

	/////////////////////////////////////////
	// 定数定義
	/////////////////////////////////////////
	private static final String TAG = "ComImage";

	// 1行に添付画像表示最大数
	private static final int SHOW_IAMGE_COUNT = 3;

	/////////////////////////////////////////
	// 変数定義
	/////////////////////////////////////////
	// フラグ(true:モード参照)
	private boolean ReadOnly = false;

	// 画像タイプ(1:現場画像 2:写真票(予定表) および 作業写真票 3:地図写真票)
	private String ImageType = null;

	// ユーザ権限(0:管理者ユーザ 1:一般ユーザ 4:作業員ユーザ)
	private String UserAuthority = null;

	// ユーザモード(0:自ユーザ 1:他ユーザ)
	private int mUserMode = 0;

	// 現場ID(1:現場画像)
	private String LocationId = null;

	// 業務日付(2:写真票(予定表))
	private String BusinessDate = null;

	// Activity情報
	public static FragmentActivity FActivity = null;

	// シングルトンインスタンス
	private static ComImage instance = new ComImage();

	// スケジュールNo(2:写真票(予定表))
	private String ScheduleNo = null;

	// 受信写真票ID(3:地図写真票)
	private String PhotoId = null;

	// 写真登録件数(写真登録可能数)
	private int ImageEntryAmount = 0;

	// 画像最大サイズ(画像最大縦/横サイズ)
	private int ImageMaxSize = 0;

	// 画像リスト(現場画像/写真票(予定表)および作業写真票)
	private ImageList[] mImageList = null;

	// 画像件数
	// 1.現場画像:現場添付画像件数
	// 2.写真票(予定表):選択実施状況の写真票に紐づく添付画像件数
	// 3.地図写真票:写真票に紐づく添付画像件数
	private int ImageCount = 0;

	// 表示画像件数(0～画像登録可能件数 or 画像登録可能件数+1(画像添付)
	// モード参照の場合は<=画像件数
	private int DispImageCount = 0;

	// 緯度経度
	private double Latitude = 0;
	private double Longitude = 0;

	// 作業写真票用イメージファイルディレクトリ
	private String WorkFileDir = null;

	/**
	 * Rebuilt by DrawImageList and indexed by grid position in the click handlers. It must
	 * therefore match the adapter's rows exactly, including a trailing add cell when one is
	 * appended.
	 */
	public List<clsAttachImageFile> AttachImageFileList = new ArrayList<clsAttachImageFile>();

	// 画像ファイルディレクトリ
	private String ShootImageFileDir = null;

	// 撮影イメージファイル名
	private String ShootImageFileName = null;

	// タッチダウンイベント発生Xポイント
	private float TouchDownPointX = 0;

	// 画像幅、高さ
	// (添付画像項目、未選択添付画像項目の大きさ、左右マージン、縦マージンを含む)
	public int ImageWidth = 0;
	/**
	 * The adapter overwrites both for every cell it lays out, and both hold the side of a square
	 * cell in pixels.
	 */
	public int ImageHeight = 0;

	// 画像詳細表示、画像タイトル変更からの遷移時の表示リスト
	public List<ImageList> UpdateResultImageList = null;

	// 画像のタイトル(ImageTitle)、撮影日時(PhotographyDatetime)
	// および添付ファイル名(AttachFilename)毎の情報を保持するクラス
	public static class ImageList{
		/**
		 * ImageNo is the value the click callbacks pass back. The loaders put a full path into
		 * AttachFilename, not the bare file name stored in the database.
		 */
		public Integer ImageNo = null;
		public String ImageTitle = null;
		public String PhotographyDatetime = null;
		public String AttachFilename = null;
		public String Path = null;
	}

	// 添付画像ファイル毎の情報を保持するクラス
	private class clsAttachImageFile {
		/**
		 * One grid cell. It is either a thumbnail with its ImageNo and path, or, when
		 * IsNoAttachImage is true, the add-image cell with ImageNo 0 and no bitmap.
		 */
		int ImageNo;
		Bitmap AttachImage;
		String AttachFilename;
		boolean IsNoAttachImage;
	}

	/*************************************************************************
	 * 各画面の「画像添付」ボタンタップ時の
	 * イベントを呼び出し元に戻すためのリスナです。
	 *************************************************************************/
	// コールバックインタフェースの定義
	public interface OnAttachImageListener {
		// 撮影ボタンタップ時の処理
		void onClickSelectImage(View v);
		// 短押し時の処理(画像詳細表示)
		void onClickImage(View v, Integer imageno);
		// 長押し時の処理(画像タイトル変更)
		void onLongClickImage(View v, Integer imageno);
		// 画像タイトル変更OK時の処理
		void onFinishChangeImageTitle();
	}

	// コンストラクタ
	// New禁止用
	private ComImage(){
	}

	// コールバックリスナーを登録するメソッド（利用側のActivityで呼ばれる）
	public void setOnAttachImageListener(OnAttachImageListener listener){
		// Stored in the static field, so the last listener registered here or passed to Initialize
		// gets events from every grid this instance draws.
		mCallback = listener;
	}

	/**
	 * 「モード参照」フラグの取得
	 * @return boolean true:モード参照 false:モード参照以外
	 */
	public boolean getReadOnly() {
		return this.ReadOnly;
	}

	/**
	 * 「モード参照」フラグの設定
	 * @param readOnly true:モード参照 false:モード参照以外
	 */
	public void setReadOnly(boolean readOnly) {
		this.ReadOnly = readOnly;
	}

	/**
	 * 画像タイプの取得
	 * @return ImageType 画像タイプ(1:現場画像 2:写真票(予定表) および 作業写真票 3:地図写真票)
	 */
	public String getImageType() {
		return this.ImageType;
	}

	/**
	 * 画像タイプの設定
	 * @param ImageType 画像タイプ
	 */
	public void setImageType(String ImageType) {
		this.ImageType = ImageType;
	}

	/**
	 * ユーザ権限の取得
	 * @return UserAuthority ユーザ権限(0:管理者ユーザ 1:一般ユーザ 4:作業員ユーザ)
	 */
	public String getUserAuthority() {
		return this.UserAuthority;
	}

	/**
	 * ユーザ権限の設定
	 * @param UserAuthority ユーザ権限
	 */
	public void setUserAuthority(String UserAuthority) {
		this.UserAuthority = UserAuthority;
	}

	/**
	 * ユーザモードの取得
	 * @return UserMode ユーザモード(0:自ユーザ 1:他ユーザ)
	 */
	public int getUserMode() {
		return this.mUserMode;
	}

	/**
	 * ユーザモードの設定
	 * @param UserMode ユーザモード
	 */
	public void setUserMode(int UserMode) {
		this.mUserMode = UserMode;
	}

	/**
	 * 現場IDの取得
	 * @return LocationId
	 */
	public String getLocationId() {
		return this.LocationId.trim();
	}

	/**
	 * 現場IDの設定
	 * @param LocationId 現場ID
	 */
	public void setLocationId(String LocationId) {
		// Trimmed on write and again on read, so the query key and the folder name never carry
		// surrounding spaces.
		this.LocationId = LocationId.trim();
	}

	/**
	 * 業務日付の取得
	 * @return BusinessDate
	 */
	public String getBusinessDate() {
		return this.BusinessDate;
	}

	/**
	 * 業務日付の設定
	 * @param BusinessDate 業務日付
	 */
	public void setBusinessDate(String BusinessDate) {
		this.BusinessDate = BusinessDate;
	}

	/**
	 * スケジュールNoの取得
	 * @return ScheduleNo
	 */
	public String getScheduleNo() {
		return this.ScheduleNo;
	}

	/**
	 * スケジュールNoの設定
	 * @param ScheduleNo スケジュールNo
	 */
	public void setScheduleNo(String ScheduleNo) {
		this.ScheduleNo = ScheduleNo;
	}

	/**
	 * 写真票IDの取得
	 * @return PhotoId
	 */
	public String getPhotoId() {
		return this.PhotoId.trim();
	}

	/**
	 * 写真票IDの設定
	 * @param PhotoId 写真票ID
	 */
	public void setPhotoId(String PhotoId) {
		this.PhotoId = PhotoId.trim();
	}

	/**
	 * 画像登録可能件数の取得
	 * @return ImageEntryAmount
	 */
	public int getImageEntryAmount() {
		return this.ImageEntryAmount;
	}

	/**
	 * 画像登録可能件数の設定
	 * @param ImageEntryAmount 画像登録可能件数
	 */
	public void setImageEntryAmount(int ImageEntryAmount) {
		// Also recomputes the number of displayed cells from the current ImageCount. Any nonzero
		// gap between capacity and count (even a negative one) means count plus one add cell:
		// capacity 5 with 2 images gives 3. A capacity equal to the count shows exactly the
		// capacity, e.g. 5.
		this.ImageEntryAmount = ImageEntryAmount;

		//----- 表示画像件数の自動再設定 -----//
		int CanEntryImageCount = this.getImageEntryAmount() - this.getImageCount();
		if ( CanEntryImageCount - 0 != 0 ) {
			this.setDispImageCount( this.getImageCount()+1 );
		}
		else {
			this.setDispImageCount( this.getImageEntryAmount() );
		}
		//----- ここまで -----//
	}

	/**
	 * 画像最大サイズの取得
	 * @return ImageMaxSize
	 */
	public int getImageMaxSize() {
		return this.ImageMaxSize;
	}

	/**
	 * 画像最大サイズの設定
	 * @param ImageMaxSize 画像最大サイズ
	 */
	public void setImageMaxSize(int ImageMaxSize) {
		this.ImageMaxSize = ImageMaxSize;
	}

	/**
	 * 画像リストの取得
	 * @return mImageList
	 */
	public ImageList[] getImageList(){
		return this.mImageList;
	}

	/**
	 * 画像件数の取得
	 * @return ImageCount 画像件数
	 */
	public int getImageCount(){
		return ImageCount;
	}

	/**
	 * 画像件数の設定
	 * @param ImageCount 画像件数
	 */
	public void setImageCount(int ImageCount){
		this.ImageCount = ImageCount;
	}

	/**
	 * 表示画像件数の取得
	 * @return DispImageCount
	 */
	public int getDispImageCount(){
		return this.DispImageCount;
	}

	/**
	 * 表示画像件数の設定
	 * @param DispImageCount 表示画像件数
	 */
	public void setDispImageCount(int DispImageCount){
		this.DispImageCount = DispImageCount;
	}

	/**
	 * 緯度の取得
	 * @return Latitude 緯度
	 */
	public double getLatitude() {
		return this.Latitude;
	}

	/**
	 * 緯度の設定
	 * @param Latitude 緯度
	 */
	public void setLatitude(double Latitude) {
		this.Latitude = Latitude;
	}

	/**
	 * 経度の取得
	 * @return Longitude 経度
	 */
	public double getLongitude() {
		return this.Longitude;
	}

	/**
	 * 経度の設定
	 * @param Longitude 経度
	 */
	public void setLongitude(double Longitude) {
		this.Longitude = Longitude;
	}

	/**
	 * 作業写真票用イメージファイルディレクトリの取得
	 * @return WorkFileDir 作業写真票用イメージファイルディレクトリ
	 */
	public String getWorkFileDir() {
		return this.WorkFileDir;
	}

	/**
	 * 作業写真票用イメージファイルディレクトリの設定
	 * @param WorkFileDir 画像ファイルディレクトリ
	 */
	public void setWorkFileDir( String WorkFileDir ) {
		this.WorkFileDir = WorkFileDir;
	}

	/**
	 * 撮影イメージファイルディレクトリの取得
	 * 
	 * @return ShootImageFileDir
	 */
	public String getImageFileDir() {
		return this.ShootImageFileDir;
	}
	
	/**
	 * 撮影イメージファイル名の取得
	 * 
	 * @return ShootImageFileName
	 */
	public String getImageFileName() {
		return this.ShootImageFileName;
	}

	/**
	 * インスタンス取得
	 * @return ComImageオブジェクト
	 * @throws Exception 例外
	 */
	public static ComImage getInstance(FragmentActivity curActivity, String ImageType) throws Exception {
		try {
			// The activity goes into a static field that every database, file and view method
			// reads, so this overload must run before Initialize. The ImageType argument is not
			// stored here; Initialize or setImageType sets it.
			FActivity = curActivity;
			return instance;
		}
		catch ( Exception ex ) {
			throw ex;
		}
	}

	/**
	 * インスタンス取得（他クラスから呼び出し）
	 * @return ComImageオブジェクト
	 * @throws Exception 例外
	 */
	public static ComImage getInstance() throws Exception {
		// Returns the same instance and leaves FActivity as it is, so it depends on an earlier
		// call to the two-argument overload.
		return instance;
	}

	/**
	 * 処理名	：  画像情報初期化
	 * @param ImageType 画像タイプ
	 * @param callback コールバックリスナー
	 * @throws Exception
	 */
	public void Initialize( String ImageType, OnAttachImageListener callback ) throws Exception {
		// Reads the maximum photo size and the capacity from the database first, through
		// FActivity, then resets the keys to empty strings, the coordinates to 0 and the list to
		// null. setImageEntryAmount runs before setImageCount(0), so the display count it derives
		// still uses the previous image count until GetImageList or DrawImageList recomputes it.
		// Authority is forced to "4", so callers that need another authority set it afterwards.
		try {
			// コールバックの受け取り
			mCallback = callback;

			// 画像最大サイズの取得
			int PhotoMaxSize = this._getPhotoMaxSizeData();

			// 画像登録可能件数の取得
			int ImageEntryAmount = this._getImageEntryAmountData();

			// 参照フラグの設定
			this.setReadOnly( false );

			// 画像タイプの設定
			this.setImageType( ImageType );

			// 画像登録可能件数の設定
			this.setImageEntryAmount( ImageEntryAmount );

			// 画像最大サイズの設定
			this.setImageMaxSize( PhotoMaxSize );

			// ユーザ権限の設定
			this.setUserAuthority( "4" );

			// 現場IDの設定
			this.setLocationId( "" );

			// 業務日付の設定
			this.setBusinessDate( "" );

			// スケジュールNoの設定
			this.setScheduleNo( "" );

			// 写真票IDの設定
			this.setPhotoId( "" );

			// 緯度の設定
			this.setLatitude( 0 );

			// 経度の設定
			this.setLongitude( 0 );

			// 画像リストの設定
			this.mImageList = null;

			// 画像件数の設定
			this.setImageCount( 0 );

			// 作業写真票用イメージファイルディレクトリを設定
			this.setWorkFileDir( this.getShootImageFileDir() );
		}
		catch ( Exception ex ) {
			throw ex;
		}
	}

	/**
	 * 画像最大サイズの取得
	 * @return int 画像最大サイズ
	 *
	 * @throws Exception
	 */
	private int _getPhotoMaxSizeData() throws Exception {
		ComSQLite oComSQLite = null;
		SQLiteDatabase db = null;
		Cursor mCursor = null;
		try {

			// SQLite接続
			oComSQLite = new ComSQLite( FActivity.getApplicationContext() );
			db = oComSQLite.getReadableDatabase();

			// SQL生成～実行
			//----- SQLの作成 -----//
			StringBuilder sb = new StringBuilder();
			sb.append( "SELECT" ).append( "\n" );
			sb.append( "    _id" ).append( "\n" );
			sb.append( ",   PhotoMaxSize" ).append( "\n" );
			sb.append( "FROM" ).append( "\n" );
			sb.append( "    M_SYSTEM;" );

			String sql = sb.toString();

			//----- 選択情報の作成 -----//
			String[] proj = new String[] { };

			mCursor = db.rawQuery(sql, proj);

			// Only the first row of M_SYSTEM is read, and an empty table yields 0.
			boolean isEOF = mCursor.moveToFirst();
			if (isEOF == true){
				return mCursor.getInt(mCursor.getColumnIndex("PhotoMaxSize"));
			}

			return 0;
		}
		catch (Exception ex) {
			throw ex;
		}
		finally {
			// The database is closed before the cursor. The null and state checks let the finally
			// block skip whatever was never opened.
			if ( db != null && db.isOpen() == true ) {
				db.close();
			}
			if ( mCursor != null && mCursor.isClosed() != true ) {
				mCursor.close();
			}
		}
	}

	/**
	 * 画像登録可能件数の取得
	 * @return int 画像登録可能件数
	 *
	 * @throws Exception
	 */
	private int _getImageEntryAmountData() throws Exception {
		ComSQLite oComSQLite = null;
		SQLiteDatabase db = null;
		Cursor mCursor = null;
		try {
			// SQLite接続
			oComSQLite = new ComSQLite( FActivity.getApplicationContext() );
			db = oComSQLite.getReadableDatabase();

			// SQL生成～実行
			//----- SQLの作成 -----//
			StringBuilder sb = new StringBuilder();
			sb.append( "SELECT" ).append( "\n" );
			sb.append( "   ImageEntryAmount" ).append( "\n" );
			sb.append( "FROM" ).append( "\n" );
			sb.append( "    M_ACCOUNT;" );

			String sql = sb.toString();

			//----- 選択情報の作成 -----//
			String[] proj = new String[] { };

			mCursor = db.rawQuery(sql, proj);

			// Capacity comes from the first M_ACCOUNT row only. With no row it is 0, and with no
			// images the grid then gets no add cell.
			boolean isEOF = mCursor.moveToFirst();
			if (isEOF == true){
				return mCursor.getInt(mCursor.getColumnIndex("ImageEntryAmount"));
			}

			return 0;
		}
		catch (Exception ex) {
			throw ex;
		}
		finally {
			if ( db != null && db.isOpen() == true ) {
				db.close();
			}
			if ( mCursor != null && mCursor.isClosed() != true ) {
				mCursor.close();
			}
		}
	}

	/**
	 * 処理名	： 作業写真票用イメージファイル登録
	 * 処理説明 ：
	 * @param  pathList イメージファイルパスリスト
	 * @throws Exception
	 */
	public boolean putWorkImagefiles( List<String> pathList ) throws Exception {
		String 	imgDir			= null; 		// イメージファイルディレクトリ
		int		wkImageSize 	= 0; 			// 画像最大サイズ
		File	srcfile			= null;			// 変換元ファイル
		File	dstfile			= null;			// 変換先ファイル
		Bitmap 	srcBitmap		= null;			// 変換元ビットマップデータ
		int 	srcWidth		= 0;			// 変換元ビットマップデータ幅
		int 	srcHeight		= 0;			// 変換元ビットマップデータ高
		Bitmap 	dstBitmap 		= null;			// 変換先ビットマップデータ
		int 	dstWidth		= 0;			// 変換先ビットマップデータ幅
		int 	dstHeight		= 0;			// 変換先ビットマップデータ高
		try {
			// 作業画像ファイルの削除
			this.killWorkImagefiles();

			// The work directory has already been emptied at this point, so a null or empty list
			// leaves it empty and returns false.
			if ( pathList == null || pathList.size() <= 0 ) {
				return false;
			}

			// 作業写真票用ディレクトリ
			imgDir = this.getWorkFileDir();

			// 画像最大サイズの取得
			wkImageSize = this.getImageMaxSize();
			
			// ビットマップデータの生成
			final BitmapFactory.Options options = new BitmapFactory.Options();

			// ファイル移動
			int pathListLen = pathList.size();
			// Paths that no longer exist are skipped without error. Each remaining file is
			// decoded, resized if needed and written under its own name into the work directory,
			// replacing any file of the same name.
			for ( int i=0; i < pathListLen; i++ ) {
				srcfile = new File(pathList.get( i ));
				if ( srcfile.exists() != true ) {
					continue;
				}

				//----- 移動先ファイルの準備 -----//
				// ビットマップデータの生成
				srcBitmap = BitmapFactory.decodeFile( srcfile.getAbsolutePath(), options );

				// 変換元のサイズを取得
				srcWidth = options.outWidth;
				srcHeight = options.outHeight;
				
				// options has no bounds-only flag, so the full decode above returned the whole
				// bitmap and filled outWidth and outHeight. The target starts at the source size
				// and shrinks only when needed.
				dstWidth = srcWidth;
				dstHeight = srcHeight;
				
				// 変換先のサイズを算出(画像最大サイズを超えるならば縮尺する)
				if ( srcWidth >= srcHeight ) {
					// Landscape or square: the width is clamped to the maximum and the height
					// scaled by the same ratio. For example, 4000x3000 with a maximum of 1024
					// gives 1024x768.
					if ( srcWidth > wkImageSize ) {
						dstWidth = wkImageSize;
						dstHeight = (int) Math.round((double) srcHeight * ((double)wkImageSize / (double)srcWidth));
					}
					// A second clamp, on the already scaled height, keeps both sides within the
					// maximum.
					if ( dstHeight > wkImageSize ) {
						dstWidth = (int) Math.round((double) dstWidth * ((double)wkImageSize / (double)dstHeight));
						dstHeight = wkImageSize;
					}
				}
				else {
					// Portrait mirrors the branch above with the height as the long side:
					// 3000x4000 with a maximum of 1024 gives 768x1024.
					if ( srcHeight > wkImageSize ) {
						dstHeight = wkImageSize;
						dstWidth = (int) Math.round((double) srcWidth * ((double)wkImageSize / (double)srcHeight));
					}
					if ( dstWidth > wkImageSize ) {
						dstHeight = (int) Math.round((double) dstHeight * ((double)wkImageSize / (double)dstWidth));
						dstWidth = wkImageSize;
					}
				}
				
				// サイズが異なっていれば、リサイズ処理
				if ( dstWidth != srcWidth || dstHeight != srcHeight ) {
					// With filter false the scaling is nearest-neighbour. The source is recycled
					// only when createScaledBitmap returned a different object, because it can
					// return the same bitmap when no scaling is needed.
					Bitmap scaledBitmap = Bitmap.createScaledBitmap( srcBitmap, dstWidth, dstHeight, false );
					if ( scaledBitmap != srcBitmap ) srcBitmap.recycle();
					srcBitmap = scaledBitmap;
				}
				// A mutable ARGB_8888 copy is compressed as JPEG at quality 100.
				dstBitmap = srcBitmap.copy( Bitmap.Config.ARGB_8888, true );
				
				dstfile = new File( imgDir, srcfile.getName() );
				FileOutputStream fos = new FileOutputStream(dstfile);
				dstBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();

				// ビットマップ解放
				if ( srcBitmap != dstBitmap ) srcBitmap.recycle();
				dstBitmap.recycle();
			}
		}
		catch ( Exception ex ) {
			throw ex;
		}
		finally {
			// ビットマップ解放
			if ( srcBitmap != null && srcBitmap.isRecycled() != true ) srcBitmap.recycle();
			if ( dstBitmap != null && dstBitmap.isRecycled() != true ) dstBitmap.recycle();
		}
		
		// Returns true once the list has been walked, even if every path was skipped as missing.
		return true;
	}

	/**
	 * 処理名	： 作業写真票用イメージファイル削除
	 * 処理説明 ：
	 * @throws Exception
	 */
	public boolean killWorkImagefiles() throws Exception {
		String 	imgDir = null; 		// イメージファイルディレクトリ
		File 	dir = null;
		File[] 	files = null; 		// ディレクトリ内ファイル配列
		int 	index = 0;			// ファイル配列インデックス
		try {
			// 作業写真票用ディレクトリ
			imgDir = this.getWorkFileDir();

			dir = new File(imgDir);
			files = dir.listFiles();
			// Deletes only the direct entries of the work directory. Results of delete are
			// ignored, so a file that cannot be removed stays without an error.
			for ( index = 0; index < files.length; index++ ) {
				if ( files[index].exists() != true ) {
					continue;
				}
				files[index].delete();
			}
		}
		catch ( Exception ex ) {
			throw ex;
		}
		return true;
	}
	
	/**
	 * 処理名	： 撮影時イメージファイルディレクトリ

	 * 処理説明 ：
	 * @throws Exception
	 */
	private String getShootImageFileDir() throws Exception {
		String imgDir = null; // イメージファイルディレクトリ
		try {
			// アプリケーションディレクトリ
			imgDir = FActivity.getFilesDir().getAbsolutePath() + "/image";
			
			// イメージファイル保存のためアプリフォルダ配下にフォルダを作成
			// 既にある場合は何もしない
			if ( ! new File(imgDir).exists() ) {
				// mkdirs also creates missing parent folders. The path is returned whether or not
				// creation succeeded.
				new File(imgDir).mkdirs();
			}
		}
		catch ( Exception ex ) {
			throw ex;
		}
		return imgDir;
	}

	/**
	 * 処理名	：  画像リスト取得
	 * 処理概要	：  画像タイプと設定済みのキー値から、対応する画像のリストを取得する。
	 * @return		true
	 * @throws Exception
	 */
	public boolean GetImageList() throws Exception {
		try {
			// 画像タイプの取得
			if ( this.getImageType().equals( IMAGE_TYPE_LOCATION ) ) {
				if ( this.getLocationId() == null ) {
					this.setImageCount( 0 );
					return true;
				}
			}
			else if ( this.getImageType().equals( IMAGE_TYPE_SCHEDULE ) ) {
				if ( this.getBusinessDate() == null && this.getScheduleNo() == null ) {
					this.setImageCount( 0 );
					return true;
				}
			}
			else if ( this.getImageType().equals( IMAGE_TYPE_MAP ) ) {
				if ( this.getPhotoId() == null ) {
					this.setImageCount( 0 );
					return true;
				}
			}
			//----- 画像情報を取得 -----//
			if ( this.getImageType().equals( IMAGE_TYPE_LOCATION ) ) {
				// 現場添付画像を取得
				_dbSelLocationAttach();
			}
			else if ( this.getImageType().equals( IMAGE_TYPE_SCHEDULE ) ) {
				// 写真票画像を取得(予定表)
				if ( this.getUserMode() == 0 ) {
					// User mode 0 reads the user's own schedule attachments. Any other mode reads
					// the other-user table, which has the same columns and folder layout.
					_dbSelScheduleAttach();
				}
				else {
					_dbSelOtherUserScheduleAttach();
				}
			}
			else if ( this.getImageType().equals( IMAGE_TYPE_MAP ) ) {
				// 写真票画像を取得(地図)
				_dbSelPhotoAttach();
			}
			
			// An image type that matches no branch returns true without changing the list or the
			// count.
			return true;
		}

		catch ( Exception ex ) {
			throw ex;
		}
	}

	/**
	 * 処理名 ： 画像リスト取得(現場画像)
	 *
	 */
	private void _dbSelLocationAttach() throws Exception {
		ComSQLite oComSQLite = null;
		SQLiteDatabase db = null; 	// 内部DB用
		Cursor mCursor = null; 		// 内部DB用Cursor
		try {
			// SQLite接続
			oComSQLite = new ComSQLite( FActivity.getApplicationContext() );
			db = oComSQLite.getReadableDatabase();

			//----- 選択SQLの作成 -----//
			StringBuilder sb = new StringBuilder();
			sb.append( "SELECT" ).append( "\n" );
			sb.append( "     ImageNo" ).append( "\n" );
			sb.append( ",    ImageTitle" ).append( "\n" );
			sb.append( ",    PhotographyDatetime" ).append( "\n" );
			sb.append( ",    AttachFilename" ).append( "\n" );
			sb.append( ",    RegistState" ).append( "\n" );
			sb.append( ",    SendFlag" ).append( "\n" );
			sb.append( "FROM" ).append( "\n" );
			sb.append( "    M_LOCATION_ATTACH\n" );
			sb.append( "WHERE" ).append( "\n" );
			sb.append( "    LocationId = ?" ).append( "\n" );
			// Rows whose RegistState is "3" (marked deleted) are left out, and ascending ImageNo
			// fixes the order of the thumbnails.
			sb.append( "AND RegistState != ?" ).append( "\n" );
			sb.append( "ORDER BY" ).append( "\n" );
			sb.append( "   ImageNo ASC;" );
			String sql = sb.toString();

			//----- 選択情報の作成 -----//
			String[] proj = new String[] {
				this.getLocationId(),	//-- 現場ID
				"3"						//-- 削除
			};

			// 検索実行
			mCursor = db.rawQuery( sql, proj );

			// アプリケーションの情報の取得
			ApplicationInfo app = FActivity.getApplicationContext().getPackageManager().getApplicationInfo( FActivity.getApplicationContext().getPackageName(), 0 );

			String FilePath = "";
			ImageList[] ArrImageList;

			// The array is sized from the cursor count before the loop and filled in row order.
			// When moveToFirst returns false, the result is a zero-length array, not null.
			boolean isEOF = mCursor.moveToFirst();

			// 配列の宣言
			ArrImageList = new ImageList[mCursor.getCount()];
			int i = 0;

			while (isEOF) {
				ImageList oImageList = new ImageList();
				oImageList.ImageNo = mCursor.getInt(mCursor.getColumnIndex("ImageNo"));
				oImageList.ImageTitle = mCursor.getString(mCursor.getColumnIndex("ImageTitle"));
				oImageList.PhotographyDatetime = mCursor.getString(mCursor.getColumnIndex("PhotographyDatetime"));

				FilePath = mCursor.getString(mCursor.getColumnIndex("AttachFilename"));

				// 別クラスからアクセスのためフルパスを作成
				FilePath = app.dataDir + "/PHOTO/LOC/" + this.getLocationId() + "/" + FilePath;
				// The full path is the app's data dir, then /PHOTO/LOC/, the location ID, a slash
				// and the stored name. For example, a.jpg for location 12 becomes
				// <dataDir>/PHOTO/LOC/12/a.jpg.
				oImageList.AttachFilename = FilePath;

				ArrImageList[i] = oImageList;

				isEOF = mCursor.moveToNext();
				i++;
			}
			// 画像リストの設定
			this.mImageList = ArrImageList;

			// 画像件数の設定
			this.setImageCount( mCursor.getCount() );
		}
		catch ( Exception ex ) {
			throw ex;
		}
		finally {
			if ( mCursor != null && mCursor.isClosed() != true ) {
				mCursor.close();
			}
			if ( db != null && db.isOpen() == true ) {
				db.close();
			}
		}
	}

	/**
	 * 処理名 ： 画像リスト取得(予定表)
	 *
	 */
	private void _dbSelScheduleAttach() throws Exception {
		ComSQLite oComSQLite = null;
		SQLiteDatabase db = null;
		Cursor mCursor = null; 	// 内部DB用Cursor
		try {
			// SQLite接続
			oComSQLite = new ComSQLite( FActivity.getApplicationContext() );
			db = oComSQLite.getReadableDatabase();

			//----- 選択SQLの作成 -----//
			StringBuilder ssb = new StringBuilder();
			ssb.append( "SELECT" ).append( "\n" );
			ssb.append( "    ImageNo" ).append( "\n" );
			ssb.append( ",   ImageTitle" ).append( "\n" );
			ssb.append( ",   PhotographyDatetime" ).append( "\n" );
			ssb.append( ",   AttachFilename" ).append( "\n" );
			ssb.append( ",   RegistState" ).append( "\n" );
			ssb.append( ",   SendFlag" ).append( "\n" );
			ssb.append( "FROM" ).append( "\n" );
			ssb.append( "    T_SCHEDULE_ATTACH" ).append( "\n" );
			ssb.append( "WHERE" ).append( "\n" );
			ssb.append( "    BusinessDate = ?" ).append( "\n" );
			ssb.append( "AND ScheduleNo = ?" ).append( "\n" );
			ssb.append( "AND RegistState != ?" ).append( "\n" );
			ssb.append( "ORDER BY" ).append( "\n" );
			ssb.append( "    ImageNo ASC;" );
			String ssql = ssb.toString();

			//----- 選択情報の作成 -----//
			String[] sproj = new String[] {
					this.getBusinessDate(),	//-- 業務日付
					this.getScheduleNo(),		//-- スケジュールNo
					"3"							//-- 削除
			};

			// 検索実行
			mCursor = db.rawQuery( ssql, sproj );

			// アプリケーションの情報の取得
			ApplicationInfo app = FActivity.getApplicationContext().getPackageManager().getApplicationInfo( FActivity.getApplicationContext().getPackageName(), 0 );

			String FilePath = "";

			// 配列の宣言
			ImageList[] ArrImageList = new ImageList[mCursor.getCount()];
			int i = 0;
			// A fresh cursor sits before the first row, so moveToNext alone visits each row once.
			// The location and map loaders instead start with moveToFirst.
			while (mCursor.moveToNext()) {
				ImageList oImageList = new ImageList();
				oImageList.ImageNo = mCursor.getInt(mCursor.getColumnIndex("ImageNo"));
				oImageList.ImageTitle = mCursor.getString(mCursor.getColumnIndex("ImageTitle"));
				oImageList.PhotographyDatetime = mCursor.getString(mCursor.getColumnIndex("PhotographyDatetime"));

				FilePath = mCursor.getString(mCursor.getColumnIndex("AttachFilename"));

				// 別クラスからアクセスのためフルパスを作成
				FilePath = app.dataDir + "/PHOTO/SCH/" + this.getBusinessDate().replaceAll("/", "") + "/" + this.getScheduleNo() + "/" + FilePath;
				// Slashes are stripped from the business date for the folder name, so YYYY/MM/DD
				// maps to YYYYMMDD under /PHOTO/SCH/, followed by the schedule number and the
				// stored name.
				oImageList.AttachFilename = FilePath;

				ArrImageList[i] = oImageList;

				i++;
			}
			// 画像リストの設定
			this.mImageList = ArrImageList;

			// 画像件数の設定
			this.setImageCount( mCursor.getCount() );

			// When there are no attachments, the stored photo ID is reset to an empty string.
			if ( mCursor.getCount() == 0 ){
				this.setPhotoId("");
			}
		}
		catch ( Exception ex ) {
			throw ex;
		}
		finally {
			// The cursor is closed before the database here, the reverse of the order in the two
			// settings readers.
			if ( mCursor != null && mCursor.isClosed() != true ) {
				mCursor.close();
			}
			if ( db != null && db.isOpen() == true ) {
				db.close();
			}
		}
	}

	/**
	 * 処理名 ： 画像リスト取得(他ユーザ予定表)
	 *
	 */
	private void _dbSelOtherUserScheduleAttach() throws Exception {
		ComSQLite oComSQLite = null;
		SQLiteDatabase db = null;
		Cursor mCursor = null; 	// 内部DB用Cursor
		try {
			// SQLite接続
			oComSQLite = new ComSQLite( FActivity.getApplicationContext() );
			db = oComSQLite.getReadableDatabase();

			//----- 選択SQLの作成 -----//
			StringBuilder ssb = new StringBuilder();
			ssb.append( "SELECT" ).append( "\n" );
			ssb.append( "    ImageNo" ).append( "\n" );
			ssb.append( ",   ImageTitle" ).append( "\n" );
			ssb.append( ",   PhotographyDatetime" ).append( "\n" );
			ssb.append( ",   AttachFilename" ).append( "\n" );
			ssb.append( ",   RegistState" ).append( "\n" );
			ssb.append( ",   SendFlag" ).append( "\n" );
			ssb.append( "FROM" ).append( "\n" );
			// Same query as the own-schedule loader but on the other-user table. The paths built
			// below point into the same /PHOTO/SCH folders.
			ssb.append( "    T_SCHEDULE_OTHER_USER_ATTACH" ).append( "\n" );
			ssb.append( "WHERE" ).append( "\n" );
			ssb.append( "    BusinessDate = ?" ).append( "\n" );
			ssb.append( "AND ScheduleNo = ?" ).append( "\n" );
			ssb.append( "AND RegistState != ?" ).append( "\n" );
			ssb.append( "ORDER BY" ).append( "\n" );
			ssb.append( "    ImageNo ASC;" );
			String ssql = ssb.toString();

			//----- 選択情報の作成 -----//
			String[] sproj = new String[] {
					this.getBusinessDate(),	//-- 業務日付
					this.getScheduleNo(),		//-- スケジュールNo
					"3"							//-- 削除
			};

			// 検索実行
			mCursor = db.rawQuery(ssql, sproj);

			// アプリケーションの情報の取得
			ApplicationInfo app = FActivity.getApplicationContext().getPackageManager().getApplicationInfo(FActivity.getApplicationContext().getPackageName(), 0);

			String FilePath = "";

			// 配列の宣言
			ImageList[] ArrImageList = new ImageList[mCursor.getCount()];
			int i = 0;
			while (mCursor.moveToNext()) {
				ImageList oImageList = new ImageList();
				oImageList.ImageNo = mCursor.getInt(mCursor.getColumnIndex("ImageNo"));
				oImageList.ImageTitle = mCursor.getString(mCursor.getColumnIndex("ImageTitle"));
				oImageList.PhotographyDatetime = mCursor.getString(mCursor.getColumnIndex("PhotographyDatetime"));

				FilePath = mCursor.getString(mCursor.getColumnIndex("AttachFilename"));

				// 別クラスからアクセスのためフルパスを作成
				FilePath = app.dataDir + "/PHOTO/SCH/" + this.getBusinessDate().replaceAll("/", "") + "/" + this.getScheduleNo() + "/" + FilePath;
				oImageList.AttachFilename = FilePath;

				ArrImageList[i] = oImageList;

				i++;
			}
			// 画像リストの設定
			this.mImageList = ArrImageList;

			// 画像件数の設定
			this.setImageCount( mCursor.getCount() );

			if ( mCursor.getCount() == 0 ){
				this.setPhotoId("");
			}

		}
		catch ( Exception ex ) {
			throw ex;
		}
		finally {
			if ( mCursor != null && mCursor.isClosed() != true ) {
				mCursor.close();
			}
			if ( db != null && db.isOpen() == true ) {
				db.close();
			}
		}
	}

	/**
	 * 処理名 ： 画像リスト取得(地図)
	 *
	 */
	private void _dbSelPhotoAttach() throws Exception {
		ComSQLite oComSQLite = null;
		SQLiteDatabase db = null;
		Cursor mCursor = null; 	// 内部DB用Cursor
		try {
			// SQLite接続
			oComSQLite = new ComSQLite( FActivity.getApplicationContext() );
			db = oComSQLite.getReadableDatabase();

			//----- 選択SQLの作成 -----//
			StringBuilder ssb = new StringBuilder();
			ssb.append( "SELECT" ).append( "\n" );
			ssb.append( "    ImageNo" ).append( "\n" );
			ssb.append( ",   ImageTitle" ).append( "\n" );
			ssb.append( ",   PhotographyDatetime" ).append( "\n" );
			ssb.append( ",   AttachFilename" ).append( "\n" );
			ssb.append( ",   RegistState" ).append( "\n" );
			ssb.append( ",   SendFlag" ).append( "\n" );
			ssb.append( "FROM" ).append( "\n" );
			ssb.append( "    T_PHOTO_ATTACH" ).append( "\n" );
			ssb.append( "WHERE" ).append( "\n" );
			ssb.append( "    PhotoId = ?" ).append( "\n" );
			ssb.append( "AND RegistState != ?" ).append( "\n" );
			ssb.append( "ORDER BY" ).append( "\n" );
			ssb.append( "    ImageNo ASC;" );
			String ssql = ssb.toString();

			//----- 選択情報の作成 -----//
			String[] sproj = new String[] {
					this.getPhotoId(),	//-- 写真票ID
					"3"					//-- 削除
			};

			// 検索実行
			mCursor = db.rawQuery(ssql, sproj);

			// アプリケーションの情報の取得
			ApplicationInfo app = FActivity.getApplicationContext().getPackageManager().getApplicationInfo(FActivity.getApplicationContext().getPackageName(), 0);

			String FilePath = "";

			boolean isEOF = mCursor.moveToFirst();

			// 配列の宣言
			ImageList[] ArrImageList = new ImageList[mCursor.getCount()];
			int i = 0;
			while (isEOF) {
				ImageList oImageList = new ImageList();
				oImageList.ImageNo = mCursor.getInt(mCursor.getColumnIndex("ImageNo"));
				oImageList.ImageTitle = mCursor.getString(mCursor.getColumnIndex("ImageTitle"));
				oImageList.PhotographyDatetime = mCursor.getString(mCursor.getColumnIndex("PhotographyDatetime"));

				FilePath = mCursor.getString(mCursor.getColumnIndex("AttachFilename"));

				// 別クラスからアクセスのためフルパスを作成
				FilePath = app.dataDir + "/PHOTO/MAP/" + this.getPhotoId() + "/" + FilePath;
				// Map images are under <dataDir>/PHOTO/MAP/<photo ID>/. The trimmed ID from
				// getPhotoId is used for both the query and the path.
				oImageList.AttachFilename = FilePath;

				ArrImageList[i] = oImageList;

				isEOF = mCursor.moveToNext();
				i++;
			}
			// 画像リストの設定
			this.mImageList = ArrImageList;

			// 画像件数の設定
			this.setImageCount( mCursor.getCount() );

			if ( mCursor.getCount() == 0 ){
				this.setPhotoId("");
			}

		}
		catch ( Exception ex ) {
			throw ex;
		}
		finally {
			if ( mCursor != null && mCursor.isClosed() != true ) {
				mCursor.close();
			}
			if ( db != null && db.isOpen() == true ) {
				db.close();
			}
		}
	}

	/**
	 * 処理名	： 添付画像リスト描画
	 * 処理説明 ： 添付画像リストの描画を行う。
	 * @throws Exception
	 */
	public boolean DrawImageList() throws Exception {
		// Must run after GetImageList, because the cells come from mImageList and the current
		// counts. The screen's layout must contain LayAttachImage, HscAttachImage and
		// GrdAttachImageList.
		try {
			// 添付画像リスト描画用リスト作成
			this.AttachImageFileList = this.getAttachImageList();

			// Adapterを作成
			clsImageAdapter oclsImageAdapter = new clsImageAdapter(FActivity, 0, this.AttachImageFileList );

			HorizontalScrollView oHorizontalScrollView = null;
			LinearLayout oLinearLayout = null;
			// Views are looked up on the stored activity. If an ID is missing, the lookup chain
			// fails and the exception reaches the caller.
			oLinearLayout = (LinearLayout) FActivity.findViewById( R.id.LayAttachImage );

			// Gridオブジェクトを取得
			oHorizontalScrollView = (HorizontalScrollView) oLinearLayout.findViewById(R.id.HscAttachImage);
			GridView oGridView = (GridView) oHorizontalScrollView.findViewById(R.id.GrdAttachImageList);
			// 横スクロールは使用しない
			oGridView.setHorizontalScrollBarEnabled( false );

			// リストアダプターのタップｴﾝﾄﾘ設定(画像表示画面へ)
			oGridView.setOnItemClickListener(this);

			// 画像タイトル変更へ長押しイベントを設定(作業員ユーザ以外かつ自ユーザの場合のみ)
			if ( ! this.getUserAuthority().equals("4") && this.getUserMode() == 0 ) {
				// Long-press title editing is attached only when the authority is not "4" and the
				// data belongs to the user. onItemLongClick checks the authority again.
				oGridView.setOnItemLongClickListener(this);
			}

			// 横スクロールで一列に並べる数を設定
			int CloCnt = ( AttachImageFileList.size() < SHOW_IAMGE_COUNT ) ? SHOW_IAMGE_COUNT : AttachImageFileList.size() ;
			// At least three columns are always set, so a short list still takes a row of three
			// cells: 2 items give 3 columns, and 7 items give 7.
			oGridView.setNumColumns(CloCnt);

			// Gridにアダプタをセット
			oGridView.setAdapter(oclsImageAdapter);

			// グリッドビューのサイズ変更
			int ImageHeight = (int) Math.floor( ( oHorizontalScrollView.getWidth() - 2 - 4 ) / SHOW_IAMGE_COUNT );
			// The cell side is the scroll view's width minus 6 pixels, divided by 3 with integer
			// division: 726 gives 240. getWidth is 0 before layout, which makes every cell 0. The
			// grid spans all columns, so it scrolls inside the view. This local shadows the
			// ImageHeight field.
			oGridView.setLayoutParams(new LinearLayout.LayoutParams(CloCnt * ImageHeight, ImageHeight));

			// 横スクロールビューのサイズ変更
			oHorizontalScrollView.setLayoutParams(new LinearLayout.LayoutParams(
					ImageHeight * SHOW_IAMGE_COUNT + 2  + 4,
					ImageHeight + 2 + 4 ));

			// 画像リストバック・ネクストボタンの制御
			ImageView img_back = (ImageView) oLinearLayout.findViewById(R.id.img_imagelist_back);
			ImageView img_next = (ImageView) oLinearLayout.findViewById(R.id.img_imagelist_next);
			// The arrows look active only when there are more cells than fit in a row of three.
			// DispImageCount counts the add cell, so 3 images plus an add cell gives 4 and turns
			// them on.
			if ( this.getDispImageCount() <= SHOW_IAMGE_COUNT ) {
				img_back.setImageResource(R.drawable.ic_imagelist_back_off);
				img_next.setImageResource(R.drawable.ic_imagelist_next_off);
			}
			else {
				img_back.setImageResource(R.drawable.ic_imagelist_back_on);
				img_next.setImageResource(R.drawable.ic_imagelist_next_on);
			}

		}
		catch ( Exception ex ) {
			throw ex;
		}
		return true;
	}

	/**
	 * 処理名	： 添付画像リスト取得
	 * 処理説明 ： 表示用の添付画像リストを作成
	 * @throws Exception
	 */
	private List<clsAttachImageFile> getAttachImageList() throws Exception {
		Bitmap oBitmap;
		clsAttachImageFile oclsAttachImage = null;
		List<clsAttachImageFile> oclsAttachImageList = null;
		int CanEntryImageCount = 0; // 登録可能数
		try {
			oclsAttachImageList = new ArrayList<clsAttachImageFile>();
			// Each loaded row becomes a 96x96 center-cropped thumbnail, made from the full-size
			// bitmap decoded from its stored path.
			if ( this.mImageList != null && this.mImageList.length >= 1 ) {
				// 添付画像表示リスト作成
				for (ImageList oImage : this.mImageList) {
					//----- 画像リスト要素枠作成 -----//
					oclsAttachImage = new clsAttachImageFile();
					// NO.
					oclsAttachImage.ImageNo = oImage.ImageNo;
					//----- 画像ファイルを取得 -----//
					oBitmap = BitmapFactory.decodeFile(oImage.AttachFilename, null);
					// 画像宣言
					oclsAttachImage.AttachImage = ThumbnailUtils.extractThumbnail( oBitmap, 96, 96 );
					//----- 画像ファイル名を保持 -----//
					oclsAttachImage.AttachFilename = oImage.AttachFilename;
					//----- 添付画像ありに設定 -----//
					oclsAttachImage.IsNoAttachImage = false;

					oclsAttachImageList.add(oclsAttachImage);
				}
			}

			CanEntryImageCount = this.getImageEntryAmount() - this.getImageCount();
			// The free slots are capacity minus loaded count, e.g. 5 - 2 = 3. The add cell is
			// appended only when editing is allowed, the data is the user's own, and the gap is
			// nonzero. Because it comes last, it maps to the final grid position in the click
			// handlers.
			if ( ! this.ReadOnly && CanEntryImageCount - 0 != 0 && this.getUserMode() == 0 ) {
				//----- 画像リスト要素枠作成 -----//
				oclsAttachImage = new clsAttachImageFile();
				// 画像無し
				oclsAttachImage.ImageNo = 0;
				//----- 添付画像未選択に設定 -----//
				oclsAttachImage.IsNoAttachImage = true;

				oclsAttachImageList.add(oclsAttachImage);
			}
			//----- 表示画像件数の自動再設定 -----//
			if ( CanEntryImageCount - 0 != 0 ) {
				this.setDispImageCount( this.getImageCount()+1 );
			}
			else {
				this.setDispImageCount( this.getImageEntryAmount() );
			}
			//----- ここまで -----//

			return oclsAttachImageList;
		}
		catch ( Exception ex ) {
			throw ex;
		}
	}

	/**
	 * クリックイベントを呼び出し元に委譲するためのリスナです。
	 */
	public void onClick(View v) {
		// The adapter wires only the add button inside the add cell to this listener. Other view
		// IDs fall through and do nothing.
		switch (v.getId()) {
			case R.id.BtnAddImage: {
				// 「撮影」画面を呼び出し元のActivityで起動させる
				mCallback.onClickSelectImage(v);
				break;
			}
		}
	}

	/**
	 * 長押しで画像タイトルの変更 ロングクリック
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// 作業員ユーザの場合は処理無し
		if ( this.getUserAuthority().equals("4")) {
			// Returns true even when nothing is done, which consumes the long press so no item
			// click follows it.
			return true;
		}

		// 呼び出し元Activityのロングクリックイベントを実行
		clsAttachImageFile tmp = this.AttachImageFileList.get( position );
		// The add cell ignores long presses; only real images pass their ImageNo on.
		if ( ! tmp.IsNoAttachImage ) {
			mCallback.onLongClickImage( view, tmp.ImageNo );
		}

		return true;
	}

	/**
	 * 画像詳細表示 ショートクリック
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 呼び出し元Activityのショートクリックイベントを実行
		clsAttachImageFile tmp = this.AttachImageFileList.get( position );
		// A tap on a real image passes its ImageNo on for the detail view. A tap on the add cell
		// opens image selection, the same action as its button.
		if ( ! tmp.IsNoAttachImage ) {
			mCallback.onClickImage( view, tmp.ImageNo );
		}
		else {
			mCallback.onClickSelectImage(view);
		}
	}

	//==================== 以下、画像リスト表示・スクロールイベント用 ========================

	/**
	 * リスト表示アダプター
	 */
	private class clsImageAdapter extends ArrayAdapter<clsAttachImageFile>{

		/** レイアウトインフレータ */
		private LayoutInflater Inflater;

		/** コンストラクタ
		 *
		 * @param context
		 * @param textViewResourceId
		 * @param objects
		 */
		public clsImageAdapter(Context context, int textViewResourceId, List<clsAttachImageFile> objects) {
			// Resource ID 0 is passed because getView inflates its own item layout and never uses
			// the ArrayAdapter default.
			super(context, textViewResourceId, objects);

			Inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * ビューを作成する
		 */
		// １件ずつ表示させるＩＴＥＭを作成
		public View getView(int position, View convertView, ViewGroup parent) {
			// Any exception while binding a cell is swallowed, and null is returned for that
			// position.
			try {
				clsAttachImageFile info;
				info = getItem( position );

				// Recycled views are reused, so each branch sets the visibility of both the image
				// and the button. Otherwise a reused cell could keep the other cell type's state.
				if (convertView == null) {
					convertView = Inflater.inflate( R.layout.com_attach_image_item, null);
				}
				final View view = convertView;
				// IsNoAttachImage chooses between the thumbnail layout and the add-button layout
				// of the same item view.
				if ( ! info.IsNoAttachImage ) {
					// 画像を表示する
					ImageView ImgPhoto = (ImageView) view.findViewById(R.id.ImgPhoto);
					ImgPhoto.setVisibility(View.VISIBLE);
					ImgPhoto.setImageBitmap(info.AttachImage);

					// ボタンを隠す
					Button iPhoto = (Button) view.findViewById(R.id.BtnAddImage);
					iPhoto.setVisibility(View.GONE);

					// 添付画像と未選択添付画像の大きさ設定
					HorizontalScrollView oHorizontalScrollView = (HorizontalScrollView) FActivity.findViewById(R.id.HscAttachImage);

					// The cell side is recomputed from the current scroll view width for each
					// cell, with the same formula as DrawImageList, and written into the shared
					// ImageWidth and ImageHeight fields.
					ImageWidth = (int) Math.floor( ( oHorizontalScrollView.getWidth() - 2 - 4 ) / SHOW_IAMGE_COUNT );
					ImageHeight = ImageWidth;
					ImgPhoto.setLayoutParams(new LinearLayout.LayoutParams(ImageWidth, ImageHeight));
					// CENTER_CROP fills the square cell and cuts off the thumbnail's edges where
					// needed.
					ImgPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				else {
					// 画像を隠す
					ImageView ImgPhoto = (ImageView) view.findViewById(R.id.ImgPhoto);
					ImgPhoto.setVisibility(View.GONE);

					// ボタンを表示する
					Button iPhoto = (Button) view.findViewById(R.id.BtnAddImage);
					iPhoto.setVisibility(View.VISIBLE);
					// 添付画像のクリックリスナー設定
					iPhoto.setOnClickListener(ComImage.this);

					// 添付画像と未選択添付画像の大きさ設定
					HorizontalScrollView oHorizontalScrollView = (HorizontalScrollView) FActivity.findViewById(R.id.HscAttachImage);

					ImageWidth = (int) Math.floor( ( oHorizontalScrollView.getWidth() - 2 - 4 ) / SHOW_IAMGE_COUNT );
					ImageHeight = ImageWidth;
					iPhoto.setLayoutParams(new LinearLayout.LayoutParams(ImageWidth, ImageHeight));
				}

				return view;
			}

			catch ( Exception ex ) {
				// 例外時は何もしない
				return null;
			}
		}
	}

	/**
	 * ﾀｯﾁﾀﾞｳﾝｲﾍﾞﾝﾄ用ﾘｽﾅｰ ﾀｯﾁｲﾍﾞﾝﾄ通知(ﾃﾞﾌｫﾙﾄｻｲｽﾞ）
	 */
	public boolean onTouch(View v, MotionEvent event) {
		// 作業員ユーザの場合は画像件数が1行の表示数以下なら無視
		// それ以外の場合は表示画像件数が1行の表示数以下なら無視
		if ( (this.getUserAuthority().equals("4") && this.getImageCount() <= SHOW_IAMGE_COUNT )
					|| (! this.getUserAuthority().equals("4") && this.getDispImageCount() <= SHOW_IAMGE_COUNT) ) {
			// Returning true consumes the touch, which blocks scrolling when everything fits in
			// one row. Authority "4" compares the real image count; other authorities compare the
			// display count, which includes the add cell.
			return true;
		}

		// ACTION_DOWN stores the x position. On ACTION_UP, a move of less than 20 pixels either
		// way returns false early, and a larger move also ends in false. Only the check above ever
		// consumes an event.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// タッチポイントを記録
			TouchDownPointX = event.getX();
			break;

		case MotionEvent.ACTION_UP:
			// 移動がわずかの場合は無視
			if ( -20 < ( TouchDownPointX - event.getX() ) && ( TouchDownPointX - event.getX() ) < 20 ) return false;

			break;
		}
		return false;
	}
}
