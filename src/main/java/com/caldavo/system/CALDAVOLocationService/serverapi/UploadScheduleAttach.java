/*
 * Uploads a schedule's attached photos to the server and keeps the local T_SCHEDULE_ATTACH table
 * in step with that upload. SelectUnSentKey finds the BusinessDate and ScheduleNo pairs that still
 * have rows waiting to be sent. SelectUnSent reads those rows for one pair and sets each
 * ImageList.Path to the photo folder. Execute then posts the metadata as JSON, plus every photo
 * found at Path/AttachFilename, in one multipart request. UpdateSent and Insert write RegistState
 * "0" and SendFlag "1" back, and Insert also stores the server's list and recounts
 * T_SCHEDULE.AttachEntryAmount. Each database method opens and closes its own connection.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.image.ComImage.ImageList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * 画像アップロードサービス（アップロード）
 *
 */
public class UploadScheduleAttach extends BaseWebService {
	private static final String TAG = UploadScheduleAttach.class.getSimpleName();

	////////////////////////////////////////////////////////////////////////////////////
	// 引数
	////////////////////////////////////////////////////////////////////////////////////
	public static class Request {
		public List<RequestData> JsonImageList;
	}

	/**
	 * Holds the metadata for one image, copied from ImageList without Path, so the server gets
	 * titles and file names but not device folders.
	 */
	public static class RequestData {
		public Integer ImageNo = null;
		public String ImageTitle = null;
		public String PhotographyDatetime = null;
		public String AttachFilename = null;
	}

	////////////////////////////////////////////////////////////////////////////////////
	// 戻り値
	////////////////////////////////////////////////////////////////////////////////////
	public static class Response {
		public String ResultCode;
		public String ResultMessage;
		public List<ImageList> list;
	}

	////////////////////////////////////////////////////////////////////////////////////
	// コンストラクタ
	////////////////////////////////////////////////////////////////////////////////////
	public UploadScheduleAttach(String apiUrl,  String key) {
		this.ApiUrl = apiUrl;
		this.PlsKey = key;
	}

	////////////////////////////////////////////////////////////////////////////////////
	// WEBサービス実行
	////////////////////////////////////////////////////////////////////////////////////
	public Response Execute(String iBusinessDate, String iScheduleNo, List<ImageList> ImageList) throws Exception {

		// Sends all images of one schedule in a single request. Returns null when _HttpPost yields
		// null, otherwise the parsed reply; any exception is logged and rethrown to the caller.
		try
		{
			LOG.ProcessLog(TAG, "WEBサービス アップロード（スケジュール情報（添付画像））", "", "PlsKey=" + PlsKey + ", iBusinessDate=" + iBusinessDate + ", iScheduleNo=" + iScheduleNo);

			MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

			List<RequestData> args = new ArrayList<RequestData>();

			// Every entry goes into the JSON list, whether or not its file exists on disk, so the
			// metadata can list more images than the files attached below.
			for (ImageList userImage : ImageList) {
				RequestData arg = new RequestData();
				arg.ImageNo = userImage.ImageNo;
				arg.ImageTitle = userImage.ImageTitle;
				arg.PhotographyDatetime = userImage.PhotographyDatetime;
				arg.AttachFilename = userImage.AttachFilename;
		       	args.add(arg);
			}

			Request request = new Request();
			request.JsonImageList = args;
			// Produces {"JsonImageList":[...]}; with Gson's default settings, null fields are left
			// out of each element.
			String bodyString = new Gson().toJson(request);

			// テキストパラメタをセット
            mpEntity.addPart("iIMAGE_LIST", new StringBody(bodyString, ContentType.create("application/json", Consts.UTF_8)));
            // PlsKey, iBusinessDate and iScheduleNo travel as plain UTF-8 text parts next to the
            // JSON part.
            mpEntity.addPart("iPlsKey"	   , new StringBody(PlsKey		, ContentType.create("text/plain", Consts.UTF_8)));
            mpEntity.addPart("iBusinessDate", new StringBody(iBusinessDate, ContentType.create("text/plain", Consts.UTF_8)));
            mpEntity.addPart("iScheduleNo" , new StringBody(iScheduleNo	, ContentType.create("text/plain", Consts.UTF_8)));

            // ファイルをセット
            int i=1;
            // File parts are numbered from 1 over the files that exist, so the numbers have no
            // gaps. For example, if the second of three files is missing, the third is sent as
            // iImage2.
            for (ImageList userImage : ImageList) {
            	//ファイルが存在しない場合は送信しない
        		File f = new File(userImage.Path, userImage.AttachFilename);
        		if (f.exists()) {
                    mpEntity.addPart("iImage"+String.valueOf(i), new FileBody(f));
                    i++;
        		}
            }


            // The page name is appended straight onto ApiUrl, and _HttpPost sends the multipart
            // body there.
            String result = _HttpPost(ApiUrl + "UploadScheduleAttach.aspx", mpEntity);
            if (result == null) {
            	return null;
            }

			// Gson throws on a body that is not valid JSON; the catch below logs that error and
			// rethrows it.
			return new Gson().fromJson(result, Response.class);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "message", ex);
			throw ex;
		}
	}


	////////////////////////////////////////////////////////////
	// T_SCHEDULE_ATTACH登録処理
	////////////////////////////////////////////////////////////
	public void Insert(
		Context			context,
		String 			iBusinessDate	// 売上計上日
	,	String			iScheduleNo		// スケジュール番号
	,	Response		response		// WEBサービス戻り値
	)
		throws Exception
	{
		// Stores the server's image list for one schedule and refreshes its attachment count in a
		// single transaction. A null response.list throws before any row is written, so nothing is
		// committed.
		SQLiteDatabase	db1 = null;

		try
		{
			db1 = new ComSQLite(context).getWritableDatabase();
			db1.beginTransaction();

			// WEBサービスの添付画像リスト分ループ
			for (ImageList UserImage : response.list) {

				// Rows from the server are stored as already sent (SendFlag "1") with RegistState
				// "0", so SelectUnSentKey and SelectUnSent skip them.
				String[] args = {
						  iBusinessDate
						, iScheduleNo
						, String.valueOf(UserImage.ImageNo)
						, UserImage.ImageTitle
						, UserImage.PhotographyDatetime
						, UserImage.AttachFilename
						, "0" 	// DB登録状態＝未登録
						, "1" 	// 送信フラグ＝送信済
				};

				// INSERT OR REPLACE replaces a row that clashes on a unique key, so storing the
				// same image again keeps one row instead of adding a second.
				String sql =
			" INSERT OR REPLACE INTO" + "\r\n" +
			"    T_SCHEDULE_ATTACH" + "\r\n" +
			"(" + "\r\n" +
			"    BusinessDate" + "\r\n" +
			",   ScheduleNo" + "\r\n" +
			",   ImageNo" + "\r\n" +
			",   ImageTitle" + "\r\n" +
			",   PhotographyDatetime" + "\r\n" +
			",   AttachFilename" + "\r\n" +
			",   RegistState" + "\r\n" +
			",   SendFlag" + "\r\n" +
			")" + "\r\n" +
			"VALUES" + "\r\n" +
			"(" + "\r\n" +
			"    ?" + "\r\n" +
			",   ?" + "\r\n" +
			",   ?" + "\r\n" +
			",   ?" + "\r\n" +
			",   ?" + "\r\n" +
			",   ?" + "\r\n" +
			",   ?" + "\r\n" +
			",   ?" + "\r\n" +
			")"
			;
				db1.execSQL(sql, args);
			}

			// 更新添付枚数
			String sql =
			"UPDATE T_SCHEDULE" + "\r\n" +
			"SET AttachEntryAmount = (" + "\r\n" +
			"    SELECT" + "\r\n" +
			"    	  COUNT(*)" + "\r\n" +
			"    FROM" + "\r\n" +
			"    	  T_SCHEDULE_ATTACH" + "\r\n" +
			"    WHERE" + "\r\n" +
			"    	  T_SCHEDULE_ATTACH.BusinessDate = T_SCHEDULE.BusinessDate" + "\r\n" +
			"    AND T_SCHEDULE_ATTACH.ScheduleNo   = T_SCHEDULE.ScheduleNo" + "\r\n" +
			")" + "\r\n" +
			"WHERE" + "\r\n" +
			"    T_SCHEDULE.BusinessDate = ?" + "\r\n" +
			"AND T_SCHEDULE.ScheduleNo   = ?" +  "\r\n"
			;
			// The count covers every T_SCHEDULE_ATTACH row of this schedule, not only the rows in
			// the response. For example, two rows already stored plus three returned rows with new
			// keys give AttachEntryAmount 5.
			db1.execSQL(sql, new String[]{iBusinessDate, iScheduleNo});

			// コミット
			db1.setTransactionSuccessful();

		}
		catch(Exception ex)
		{
			throw ex;
		}
		finally
		{
			// This block runs only when a connection was opened, so a failure inside
			// getWritableDatabase never reaches endTransaction.
			if(( db1 != null ) && ( db1.isOpen() ))
			{
				// トランザクション終了（コミットされていなければロールバック）
				db1.endTransaction();
				db1.close();
				db1 = null;
			}
		}
	}


	////////////////////////////////////////////////////////////
	// T_SCHEDUL_ATTACH 送信データが存在するユニークキー項目抽出
	////////////////////////////////////////////////////////////
	public static class SelectKey
	{
		public String BusinessDate = null; 			// 売上計上日
		public String ScheduleNo = null;				// スケジュール番号
	}

	/**
	 * Returns each distinct BusinessDate and ScheduleNo pair that has at least one image waiting
	 * to be sent, ordered by date and then schedule. GROUP BY collapses several images of one
	 * schedule into one key, and with no matching rows the list is empty.
	 */
	public List<SelectKey> SelectUnSentKey(
		Context	context
	)
		throws Exception
	{
		List<SelectKey> resultNoList = new ArrayList<SelectKey>();

		SQLiteDatabase	db1 = null;
		Cursor			cur = null;

		try
		{
			//送信可能なデータ検索 登録状態 <> 0 かつ 送信フラグ = 0

			db1 = new ComSQLite(context).getReadableDatabase();
			String sql =

			" SELECT" + "\r\n" +
			"    BusinessDate" + "\r\n" +
			",   ScheduleNo" + "\r\n" +
			"FROM" + "\r\n" +
			"    T_SCHEDULE_ATTACH" + "\r\n" +
			"WHERE" + "\r\n" +
			"    RegistState <> ?" + "\r\n" +
			"AND SendFlag = ?" + "\r\n" +
			"GROUP BY" + "\r\n" +
			"    BusinessDate" + "\r\n" +
			",   ScheduleNo" + "\r\n" +
			"ORDER BY" + "\r\n" +
			"    BusinessDate" + "\r\n" +
			",   ScheduleNo;"
			;

			String[] args = {
					  "0"
					, "0"
			};

			cur = db1.rawQuery(sql, args);

			// １レコードずつ値を読み込む
			while(cur.moveToNext() != false)
			{
				SelectKey businessDataNo = new SelectKey();

				businessDataNo.BusinessDate = cur.getString(cur.getColumnIndex("BusinessDate"));
				businessDataNo.ScheduleNo = cur.getString(cur.getColumnIndex("ScheduleNo"));

				// ユニークキーを追加
				resultNoList.add(businessDataNo);
			}
		}
		catch(Exception ex)
		{
			throw ex;
		}
		finally
		{
			// The cursor is closed before the database, so it never outlives the connection it
			// reads from.
			if(( cur != null ) && ( cur.isClosed() == false ))
			{
				cur.close();
				cur = null;
			}

			if(( db1 != null ) && ( db1.isOpen() ))
			{
				db1.close();
				db1 = null;
			}
		}

		return resultNoList;
	}

	////////////////////////////////////////////////////////////
	// T_SCHEDUL_ATTACH 送信データ抽出
	////////////////////////////////////////////////////////////
	public List<ImageList> SelectUnSent(
		Context	context
	,	String 	iBusinessDate
	,	String	iScheduleNo
	)
		throws Exception
	{
		// The lookup runs outside the try, so a failed package lookup throws before any database
		// is opened; dataDir is the app's data folder used for Path below.
		ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
		List<ImageList> resultArr = new ArrayList<ImageList>();

		SQLiteDatabase	db1 = null;
		Cursor			cur = null;

		try
		{
			// The keys are trimmed only for the query, while Path below is built from the values
			// exactly as they were passed.
			String[] args =
			{
					iBusinessDate.trim()
					, iScheduleNo.trim()
					, "0"
					, "0"
			};

			db1 = new ComSQLite(context).getReadableDatabase();
			// Ordering by ImageNo makes Execute number its file parts in image order.
			String sql =

			" SELECT *" + "\r\n" +
			"FROM" + "\r\n" +
			"    T_SCHEDULE_ATTACH" + "\r\n" +
			"WHERE" + "\r\n" +
			"    BusinessDate = ?" + "\r\n" +
			"AND ScheduleNo = ?" + "\r\n" +
			"AND RegistState <> ?" + "\r\n" +
			"AND SendFlag = ?" + "\r\n" +
			"ORDER BY" + "\r\n" +
			"    BusinessDate" + "\r\n" +
			" ,  ScheduleNo" + "\r\n" +
			" ,  ImageNo;"
			;

			cur = db1.rawQuery(sql, args);

			// １レコードずつ値を読み込む
			while(cur.moveToNext() != false)
			{
				ImageList item = new ImageList();

				item.ImageNo			= cur.getInt(cur.getColumnIndex("ImageNo"));
				item.ImageTitle			= cur.getString(cur.getColumnIndex("ImageTitle"));
				item.PhotographyDatetime= cur.getString(cur.getColumnIndex("PhotographyDatetime"));
				item.AttachFilename		= cur.getString(cur.getColumnIndex("AttachFilename"));
				// Builds dataDir/PHOTO/SCH/<date without slashes>/<ScheduleNo>, so a date written
				// as yyyy/MM/dd becomes a yyyyMMdd folder name.
				item.Path				= appInfo.dataDir + "/PHOTO/SCH/" + iBusinessDate.replace("/","") + "/" + iScheduleNo;

				resultArr.add(item);
			}
		}
		catch(Exception ex)
		{
			throw ex;
		}
		finally
		{
			if(( cur != null ) && ( cur.isClosed() == false ))
			{
				cur.close();
				cur = null;
			}

			if(( db1 != null ) && ( db1.isOpen() ))
			{
				db1.close();
				db1 = null;
			}
		}

		return resultArr;
	}

	////////////////////////////////////////////////////////////
	// T_SCHEDULE_ATTACH 送信済フラグ更新
	// 入力パラメタの　BusinessDate,ScheduleNo　単位で更新
	////////////////////////////////////////////////////////////
	public void UpdateSent(
		Context	context
	,	String 	iBusinessDate
	,	String	iScheduleNo
	,	List<ImageList> iImageList
	,	List<ImageList> response
	)
	throws Exception
	{
		// Rows are matched by BusinessDate, ScheduleNo and ImageNo. A list entry that matches no
		// row updates nothing and raises no error.
		SQLiteDatabase	db = null;
		SQLiteStatement	stmt = null;

		// Marks the images of iImageList as sent (RegistState 0, SendFlag 1) in one transaction.
		// A null ImageNo throws, and nothing is committed.
		try
		{
			db = new ComSQLite(context).getWritableDatabase();
			db.beginTransaction();

			String sql2 =
			"UPDATE T_SCHEDULE_ATTACH" + "\r\n" +
			" SET RegistState = ?" + "\r\n" +
			",	  SendFlag = ?" + "\r\n" +
			" WHERE BusinessDate = ?" + "\r\n" +
			" AND   ScheduleNo = ?" + "\r\n" +
			" AND   ImageNo = ?"
			;

			// 更新前の添付画像リスト分ループ
			stmt = db.compileStatement(sql2);
			// The statement is compiled once and rebound for each image; all five parameters are
			// set on every pass, so no value carries over from the previous image.
			for (int i = 0; i < iImageList.size(); i++) {
				ImageList res = iImageList.get(i);

				stmt.bindString(1, "0");
				stmt.bindString(2, "1");
				stmt.bindString(3, iBusinessDate);
				stmt.bindString(4, iScheduleNo);
				stmt.bindString(5, res.ImageNo.toString());
				stmt.execute();
			}

			db.setTransactionSuccessful();
		}
		catch(Exception ex)
		{
			throw ex;
		}
		finally
		{
			// The statement is closed before the transaction ends and the connection closes.
			if( stmt != null )
			{
				stmt.close();
			}
			if(( db != null ) && ( db.isOpen() ))
			{
				db.endTransaction();
				db.close();
				db = null;
			}
		}
	}
}
