/*
 * Shows the details of one location and lets the user work with its attached files and images. On
 * creation the activity reads a location id and name from its launch intent and starts a
 * background task. That task downloads the location, its attached files and its attached images,
 * then reads them back from the local SQLite tables and fills the screen. The attached-file list
 * is paged three rows at a time; tapping a title starts a task that fetches the file and hands it
 * to a viewer app. Images are shot with the camera and uploaded, or deleted after a long press,
 * each through its own AsyncTask that then redraws the image list held by ComImage.
 */
package com.caldavo.system.CALDAVOLocationService.location;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ActivityTransition;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComLog;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.ComMessage;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress;
import com.caldavo.system.CALDAVOLocationService.common.message.OnDialogClickListener;
import com.caldavo.system.CALDAVOLocationService.image.ActImageSelect;
import com.caldavo.system.CALDAVOLocationService.image.ActImageView;
import com.caldavo.system.CALDAVOLocationService.image.AsyncDrawImageList;
import com.caldavo.system.CALDAVOLocationService.image.ComImage;
import com.caldavo.system.CALDAVOLocationService.image.DlgInputImageTitle;
import com.caldavo.system.CALDAVOLocationService.image.ShootImage;
import com.caldavo.system.CALDAVOLocationService.image.UploadImagefile;
import com.caldavo.system.CALDAVOLocationService.serverapi.DeleteLocationAttach;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadFileAttach;
import com.caldavo.system.CALDAVOLocationService.settings.ConstFontSize;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own click listener for the screen's buttons and the callback target for the
 * message dialogs, the action bar, the image list and the image-title dialog. Its inner AsyncTask
 * classes read and write its fields directly, so the order in which those tasks run decides what
 * the fields hold.
 */
public class ActLocationDetails extends BaseActivity implements View.OnClickListener, OnDialogClickListener, ComActionbar.OnActionbarClickListener, ComImage.OnAttachImageListener, DlgInputImageTitle.OnInputImageTitleDialogClickListener{

	// インテント
	private String mLocationId = null;			// 地点情報ID
	/**
	 * The name from the intent is only a fallback. getLocationDetailData keeps it when M_LOCATION
	 * has no matching row and replaces it with the stored name when a row exists.
	 */
	private String mLocationName = null;		// 地点情報名称

	// 表示データ
	private final int LOCATION_FILEATTACH_DISP_COUNT	= 3;	// 添付ファイルエリア表示件数

	/**
	 * Replaced as a whole by the initializing task's background step and read afterwards by
	 * setLayout and the contact-label click. Until then all its fields are null or zero.
	 */
	clsLocationDetails LocationDetails = new clsLocationDetails();
	/**
	 * The field is static, so a single list is held by the class and any instance of this screen
	 * sees it. The initializing task replaces it, and the paging code reads it by index.
	 */
	public static ArrayList<LocationFileAttachItemData> mLocationFileAttachItem = new ArrayList<LocationFileAttachItemData>();
	/**
	 * Zero-based page index; page p covers list indices 3p through 3p+2. Only
	 * setFileAttachItemData changes it, by one step per prev or next press.
	 */
	private int FileAttachPage = 0;
	/**
	 * Tracks whether the attachment list area is open. The BtnFileAttach click toggles it, and
	 * setFileAttachItemData forces it to true along with the close icon.
	 */
	private boolean FileAttachItemListVisible = false;
	/**
	 * Records whether the attachment download in the initializing task succeeded.
	 * setFileAttachItemData reads it to decide whether to show the download error text under an
	 * empty list.
	 */
	public void setFileAttachDownLoadFlag(Boolean mFlg) {
		this.mFileAttachDLFlag = mFlg;
	}

	public boolean getFileAttachDownLoadFlag() {
		return this.mFileAttachDLFlag;
	}
	/**
	 * Starts false, which is read as a failed download if the empty-list branch ran before the
	 * initializing task set it.
	 */
	private boolean mFileAttachDLFlag = false;

	// その他
	private int DeleteImageNo = 0;				// 削除する画像№

    /**
     * The log identifiers are assigned before super.onCreate, so they already hold this screen's
     * values while the base class runs. All loading is left to asyncInitializing, and the layout
     * stays unfilled until that task's onPostExecute. Any exception is logged, not rethrown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

    	try{
	        // ログ用画面ID設定
	        TAG = ActLocationDetails.class.getSimpleName();
	        // The same SCREEN_ID is later passed to ComLog.AccessLog and to every
	        // ComImage.getInstance call on this screen.
	        SCREEN_ID = "PLSA08210";
	        SCREEN_TYPE = "SUB";

	        // 基底クラスの呼び出し
	        super.onCreate(savedInstanceState);

	        // レイアウト設定
	        setContentView(R.layout.act_location_details);
	    	
	        // インテント
	        mLocationId = getIntent().getStringExtra("LocationId");
	        // Either extra may be null. getLocationDetailData calls trim on the id, so a missing
	        // LocationId makes the initializing task fail and show its error dialog.
	        mLocationName = getIntent().getStringExtra("LocationName");

	        // アクションバー設定
	        Actionbar = new ComActionbar(this, "1");

	        // 非同期処理（初期表示）
	        asyncInitializing scheduleRegistationData = new asyncInitializing();
	        // onPreExecute shows the progress dialog on the UI thread before the background step
	        // starts; onPostExecute closes it.
	        scheduleRegistationData.execute();

    	}catch (Exception ex) {
    		LOG.ErrorLog(TAG, "初期処理", ex);
    	}
    }

	/**
	 * 再開処理
	 */
    @Override
    protected void onResume(){
        super.onResume();

    }

    /**
     * アクティビティのウィンドウ、タイトルが、自スレッドにアタッチされた時
     */
    @Override
    public void onAttachedToWindow(){
    	super.onAttachedToWindow();
    }

    /**
     * フォーカスが変更された場合の処理
     * @param hasFocus
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
    	super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        try{
        	// The base class is destroyed first, then the root layout is cleaned up. The try block
        	// keeps a failure here from leaving this lifecycle call.
        	super.onDestroy();

            // 画面破棄ログ
            LOG.ProcessLog(TAG, "画面破棄", "", "Viewのクリンアップ");
            // このActivityのルートViewを取得してクリンアップ実行
            ComOther.cleanupView(findViewById(R.id.lay_location_details));
        }catch (Exception ex) {
        	LOG.ErrorLog(TAG, "画面破棄", ex);
        }
    }

    /**
     * ボタンクリック処理
     */
    @Override
    public void onClick(View v) {
        try{

        	// Dispatches on the view id. setLayout registers this activity as the listener for the
        	// shoot-image button, contact label, prev/next buttons and attachment button, so ids
        	// not listed here do nothing.
        	switch(v.getId())
        	{
	           case R.id.btn_shoot_attach_image:
	        	   LOG.ProcessLog(TAG, "ボタン押下","", "「地点画像を撮影」ボタン");
	   		    	// Asks a camera app to write the picture to the file given by
	   		    	// ShootImage.getOutputImageFile. The "output" key is the standard extra the
	   		    	// capture intent reads as its target, and the result returns in
	   		    	// onActivityResult under REQUEST_CODE_SHOOT_IMAGE.
	   		    	Intent intentCamera = new Intent("android.media.action.IMAGE_CAPTURE");
	   		    	intentCamera.putExtra("output", ShootImage.getOutputImageFile(this));
	   		    	startActivityForResult(intentCamera, ComImage.REQUEST_CODE_SHOOT_IMAGE);
	 	    	   break;
	           case R.id.txt_contact:
	        	   LOG.ProcessLog(TAG, "ボタン押下","", "「連絡先」ラベル");
	        	   // The label only gets this listener in setLayout, after the details are loaded,
	        	   // so TelNo holds the stored value. That value may still be null when the column
	        	   // is empty.
	        	   ComOther.callTelephone(this, LocationDetails.TelNo);
		    		break;
	           case R.id.BtnFileAttachPrev:
	       	        LOG.ProcessLog(TAG, "ボタン押下","", "添付ファイル一覧「前へ」ボタン押下");
	       	        // Mode "0" steps one page back and "1" one page forward. Any other string,
	       	        // such as the empty one used at first display, redraws the current page.
	       	        setFileAttachItemData("0");
	    		    break;
	           case R.id.BtnFileAttachNext:
	   	        	LOG.ProcessLog(TAG, "ボタン押下","", "添付ファイル一覧「次へ」ボタン押下");
	        	   	setFileAttachItemData("1");
	    		    break;
        	case R.id.BtnFileAttach:
        		// Opening shows either the list or the no-data panel, depending on the list size,
        		// and swaps the right-hand icon to the close image. Closing hides the same panel
        		// and restores the open image.
        		if (!FileAttachItemListVisible) {
        			LOG.ProcessLog(TAG, "ボタン押下","", "「添付ファイル」ボタン（オープン）");
        			// 添付ファイル一覧エリアを表示する。
        			if(mLocationFileAttachItem.size() == 0) {
        				((LinearLayout)findViewById(R.id.lly_FileAttachItem_NoData)).setVisibility(View.VISIBLE);
        			} else {
        				((LinearLayout)findViewById(R.id.lly_FileAttachItem)).setVisibility(View.VISIBLE);
        			}
        			Button btnFileAttach = (Button)findViewById(R.id.BtnFileAttach);
        			btnFileAttach.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_attachment, 0 ,R.drawable.ic_list_close, 0);
        			FileAttachItemListVisible = true;
					final ScrollView scrollView = (ScrollView)findViewById(R.id.scrollView);
					// The scroll is posted so it runs after the newly visible panel has been laid
					// out. Scrolling at once would measure the old content height and stop short
					// of the panel.
					scrollView.post(new Runnable() {
					        @Override
					        public void run() {
					            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					        }
					});
        		} else {
        			LOG.ProcessLog(TAG, "ボタン押下","", "「添付ファイル」ボタン（クローズ）");
        			// 添付ファイル一覧エリアを非表示にする。
        			if(mLocationFileAttachItem.size() == 0) {
        				((LinearLayout)findViewById(R.id.lly_FileAttachItem_NoData)).setVisibility(View.GONE);
        			} else {
        				((LinearLayout)findViewById(R.id.lly_FileAttachItem)).setVisibility(View.GONE);
        			}
        			Button btnFileAttach = (Button)findViewById(R.id.BtnFileAttach);
        			btnFileAttach.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_attachment, 0 ,R.drawable.ic_list_open, 0);
        			FileAttachItemListVisible = false;
        		}
        		break;
        	}

        }catch (Exception ex) {
        	LOG.ErrorLog(TAG, "ボタン押下", ex);
        }
    }

    @Override
    public void onActionbarBackClick() {
        super.onActionbarBackClick();
    }

    /**
     * 遷移先Form復帰（リターン）処理
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// Handles the three request codes this screen starts; any other code passes through the
    	// switch without effect.
    	try{
    		LOG.FunctionLog(TAG, "遷移先Activityからのリターン", "", "start");

            // リクエストコードをもとにリターン
            switch (requestCode) {
                case ComImage.REQUEST_CODE_SHOOT_IMAGE:
                	// カメラ機能から復帰
                	if (resultCode == RESULT_OK){

        				// On success the shot is added to the media gallery and the title dialog
        				// opens. The upload itself only starts from onInputImageTitleOKClick.
        				LOG.ProcessLog(TAG, "画像ファイルの登録","", "カメラ機能から復帰");
                		// メディアギャラリーに登録
                		ShootImage.MediaGalleryReflect(this);
        				// 画像タイトル入力OKで画像登録
        				new DlgInputImageTitle().showInputImageTitleDialog(this, getSupportFragmentManager(), "");

					// カメラ機能をキャンセル
                	} else if (resultCode == RESULT_CANCELED){

                		LOG.ProcessLog(TAG, "空ファイルの削除","", "カメラ機能から復帰");
                		// On cancel, the output file prepared before the camera was launched is
                		// removed, so no empty file is left behind.
                		ShootImage.deleteOutputImageFile();

                	}
                    break;

                case ComImage.REQUEST_CODE_SELECT_IMAGE:
                	// 添付画像リストの再表示
    				LOG.ProcessLog(TAG, "添付画像リストの再表示","", "「画像選択」画面から復帰");
                    // ComImage.getInstance is called again with this activity and SCREEN_ID, the
                    // same form the initializing task uses, before AsyncDrawImageList redraws the
                    // list.
                    ComImage.getInstance(this, SCREEN_ID);
                	new AsyncDrawImageList().execute();

                	break;

				case ComImage.REQUEST_CODE_SHOW_IMAGE:
					// Returning from the image viewer only re-obtains ComImage; the image list is
					// not redrawn here.
					ComImage.getInstance(this, SCREEN_ID);
					break;
            }

    		LOG.FunctionLog(TAG, "遷移先Activityからのリターン", "", "end");
    	}catch (Exception ex) {
    		LOG.ErrorLog(TAG, "遷移先Activityからのリターン", ex);
		}

    }

	/**
	 * Does nothing. Cancelling any dialog, including the delete confirmation, leaves DeleteImageNo
	 * as it was.
	 */
	@Override
	public void onCancelClick(String messageCode) {
		// ダイアログの「Cancel」ボタン押下
	}

	@Override
	public void onSendReportClick(String messageCode) {
		super.onSendReportClick(messageCode);
	}

	@Override
	public void onRebootClick(String messageCode) {
		super.onRebootClick(messageCode);
	}

	/**
	 * ダイアログの「OK」ボタン押下
	 */
	@Override
	public void onOKClick(String messageCode) {
		try{
			// Only the delete-confirmation code raised by onLongClickImage leads to work here;
			// handling of other codes stays with the base class.
			super.onOKClick(messageCode);

			// 添付画像削除の確認
			if(messageCode.equals("PD00A08102Q")) {
				LOG.ProcessLog(TAG, "添付画像削除スレッドの呼び出し", "", "");
				asyncDeleteImageList deleteImageList = new asyncDeleteImageList();
				// execute receives the value itself, so clearing the field right afterwards does
				// not change the image number the running task deletes.
				deleteImageList.execute(DeleteImageNo);
				DeleteImageNo = 0;
				return;
			}
		}catch (Exception ex) {
			LOG.ErrorLog(TAG, "ダイアログ「OK」ボタン押下", ex);
		}
	}

    /**
     * タイトル入力済ファイルのアップロード
     */
	@Override
	public void onInputImageTitleOKClick(String ImageTitle) {
    	// Checks that one more image fits under ShootImage's limit, then hands the shot file to
    	// ComImage as the work file and starts asyncUploadImage with the typed title. When
    	// getImageFilename returns null, nothing is uploaded and no message is shown.
    	try{
			LOG.FunctionLog(TAG, "画像タイトル入力ダイアログ「OK」ボタン押下", "", "start");

			// 作業用画像ファイル数の確認
			if(!ShootImage.isPossibleImageCount(1))	// 上限枚数を超えた場合
			{
				// Shows the limit warning and returns without uploading or queueing the file.
				ComMessage.showAlertDialog(getApplicationContext(), getSupportFragmentManager(), "PD00A08105W", "", "").show();
				return;
			}

			// 撮影画像ファイルの確認
			if(ShootImage.getImageFilename() != null)
			{
				// 撮影した画像ファイル
				List<String> imagefiles = new ArrayList<String>();
				imagefiles.add(ShootImage.getImageFilename());
				// A one-element list is passed to ComImage as the work files for this upload.
				ComImage.getInstance().putWorkImagefiles(imagefiles);

				// アップロードスレッドの呼び出し
				asyncUploadImage uploadImage = new asyncUploadImage();
				uploadImage.execute(ImageTitle);
			}
			LOG.FunctionLog(TAG, "画像タイトル入力ダイアログ「OK」ボタン押下", "", "end");

    	}catch (Exception ex) {
    		LOG.ErrorLog(TAG, "画像タイトル入力ダイアログ「OK」ボタン押下", ex);
		}
	}

	@Override
	public void onInputImageTitleCancelClick() {
		// 画像タイトル入力ダイアログの「Cancel」ボタン押下
	}

	@Override
	public void onFinishChangeImageTitle() {
		// 画像タイトル変更時の処理
	}

	/**
	 * 添付画像タップ
	 */
	@Override
	public void onClickImage(View v, Integer ImageNo) {
    	// Opens the image viewer for the tapped image number with UserMode 0. Its return is
    	// handled under REQUEST_CODE_SHOW_IMAGE.
    	try{
			LOG.FunctionLog(TAG, "画像タップ", "", "start");

			LOG.ProcessLog(TAG, "「画像表示」画面へ遷移", "", "");

			// Intentインスタンスを生成
			Intent intent = new Intent(getApplicationContext(), ActImageView.class);
			intent.putExtra("ImageNo", ImageNo);
			intent.putExtra("UserMode", 0);
			// 自分の画面から「画像表示」画面に遷移
			startActivityForResult(intent, ComImage.REQUEST_CODE_SHOW_IMAGE);
			// 画面遷移アニメーション
			ActivityTransition.overridePendingTransition(this, 1);

			LOG.FunctionLog(TAG, "画像タップ", "", "end");
    	}catch (Exception ex) {
    		LOG.ErrorLog(TAG, "画像タップ", ex);
		}
	}

	@Override
	public void onLongClickImage(View v, Integer ImageNo){
		try{

			// The dialog is shown before the number is stored. Both steps run on the UI thread
			// within this method, so the number is set before any dialog button can be pressed.
			// The deletion waits for onOKClick with the same message code.
			ComMessage.showAlertDialog(getApplicationContext(), getSupportFragmentManager(), "PD00A08102Q", "", "").show();
			DeleteImageNo = ImageNo;

		}catch (Exception ex){
			LOG.ErrorLog(TAG, "画像ロングタップ", ex);
		}
	}

	@Override
	public void onClickSelectImage(View view) {
    	// Starts the image-select screen. On return, onActivityResult redraws the image list
    	// through AsyncDrawImageList.
    	try{
			LOG.FunctionLog(TAG, "画像選択タップ", "", "start");

			LOG.ProcessLog(TAG, "「画像選択」画面へ遷移", "", "");

			// Intentインスタンスを生成
			Intent intent = new Intent(getApplicationContext(), ActImageSelect.class);
			intent.setAction(Intent.ACTION_VIEW);
			// 自分の画面から「画像選択」画面に遷移
			startActivityForResult(intent, ComImage.REQUEST_CODE_SELECT_IMAGE);
			// 画面遷移アニメーション
			ActivityTransition.overridePendingTransition(this, 1);

			LOG.FunctionLog(TAG, "画像選択タップ", "", "end");
    	}catch (Exception ex) {
    		LOG.ErrorLog(TAG, "画像選択タップ", ex);
		}
	}

    // 画像アップロードスレッド
    public class asyncUploadImage extends AsyncTask<String, Void, Boolean> {
        /**
         * Created in onPreExecute and closed in onPostExecute.
         */
        private DlgProgress progressDialog;

        /**
         * Message shown on any failure. Unlike the file download task, nothing in this task
         * changes it.
         */
        private String MessageCode = "PD00A00010W";

        @Override
        protected void onPreExecute() {
            LOG.FunctionLog(TAG, "画像アップロードスレッド", "", "start");
            // 処理中ダイアログの表示
            progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A08106I", "", "");
            progressDialog.show(getSupportFragmentManager(), getLocalClassName());
        }

        @Override
        protected Boolean doInBackground(String... args) {
            // Returns true only if the upload succeeds and the refreshed image list loads. A
            // failed upload also discards ComImage's work files, while a failed list reload leaves
            // them in place.
            try{
                // 画像のアップロード
            	LOG.ProcessLog(TAG, "アップロード（地点画像）", "", "");
            	if(UploadImagefile.UploadLocationImage(getApplicationContext(), args[0]))
            	{
            		// 画像データの取得
            		LOG.ProcessLog(TAG, "画像データ取得", "", "");
            		if(!ComImage.getInstance().GetImageList()) {
            			return false;
            		}
             	}else{

            		LOG.BusinessErrorLog(TAG, "アップロード（地点画像） ", "", "Error.");
            		// 作業用画像ファイルの削除
            		ComImage.getInstance().killWorkImagefiles();
            		return false;
            	}
            }catch (Exception ex){

            	LOG.ErrorLog(TAG, "画像アップロードスレッド", ex);
            	return false;

            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws the image list whatever the result. On failure the progress dialog is closed
            // before the alert shows, and the finally block runs its close as well.
            try{
                // 画像リスト表示
        		LOG.ProcessLog(TAG, "画像リスト表示", "", "");
        		ComImage.getInstance().DrawImageList();

            	if(result) {

        			// 正常終了
                	LOG.FunctionLog(TAG, "画像アップロードスレッド", "", "end");

                }else{

                	progressDialog.close();
                	ComMessage.showAlertDialog(getApplicationContext(), getSupportFragmentManager(), MessageCode, null).show();
                	return;

                }

            } catch (Exception ex) {

        		LOG.ErrorLog(TAG, "画像アップロードスレッド", ex);

            } finally {

            	progressDialog.close();

            }
        }

    }
    /**
     * Deletes one attached image on the server, then removes it from local data and reloads the
     * image list. The image number comes in as the single execute argument.
     */
    private class asyncDeleteImageList extends AsyncTask<Integer, Void, Boolean> {
    	private DlgProgress progressDialog;
    	private String MessageCode = "PD00A00010W";

		@Override
		protected void onPreExecute() {

			try{
				LOG.FunctionLog(TAG, "添付画像削除スレッド", "", "start");
				// 処理中ダイアログの表示
				progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A08103I", "", "");
				progressDialog.show(getSupportFragmentManager(), getLocalClassName());

			}catch(Exception ex){
				LOG.ErrorLog(TAG, "添付画像削除スレッド", ex);
			}
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
	        try{
				// 画像番号の設定
				int imageNo = params[0];

		    	LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
				DeleteLocationAttach webapi = new DeleteLocationAttach(AppSettings.WebServiceUrl(), AppSettings.PlsKey());
				// The location id is read from ComImage, where the initializing task stored it,
				// not from this activity's own field.
				DeleteLocationAttach.Response wsres = webapi.Execute(ComImage.getInstance().getLocationId(), imageNo);
	    		// Only ResultCode "0" counts as success. A null response or null code takes the
	    		// failure branch without touching local data, so the local copy is removed only
	    		// after the server has accepted the deletion.
	    		if(wsres != null && wsres.ResultCode != null && wsres.ResultCode.equals("0"))
	    		{
	            	// 内部データの削除
		    		LOG.ProcessLog(TAG, "内部データの削除", "", "");
	        		webapi.Delete(getApplicationContext(), ComImage.getInstance().getLocationId(), imageNo);
	        	}else{

	        		return false;
	        	}

	    		// 画像データの取得
        		LOG.ProcessLog(TAG, "画像データの取得", "", "");
        		if(!ComImage.getInstance().GetImageList()) {
        			return false;
        		}
        	}catch (Exception ex){

            	LOG.ErrorLog(TAG, "添付画像削除スレッド", ex);
            	return false;

            }
	        return true;
		}

        @Override
        protected void onPostExecute(Boolean result) {
        	try{
        		// 画像リスト表示
        		LOG.ProcessLog(TAG, "画像リスト表示", "", "");
        		// The list is redrawn even on failure, so it shows whatever GetImageList last
        		// loaded.
        		ComImage.getInstance().DrawImageList();

                if(result)
                {
                	// 正常終了
                    LOG.FunctionLog(TAG, "添付画像削除スレッド", "", "end");

                }else{

                	progressDialog.close();
                	ComMessage.showAlertDialog(getApplicationContext(), getSupportFragmentManager(), MessageCode, null).show();
                	return;
                }

            } catch (Exception ex) {
        		LOG.ErrorLog(TAG, "添付画像削除スレッド", ex);
        	} finally {
        		progressDialog.close();
        	}
        }

    }
    /**
     * 非同期処理（初期処理）
     */
	private class asyncInitializing extends AsyncTask<Void, Void, Boolean> {
    	/**
    	 * Created in onPreExecute and closed in onPostExecute, on both the success and failure
    	 * paths.
    	 */
    	private DlgProgress progressDialog;

        @Override
        protected void onPreExecute() {

            try{
                LOG.FunctionLog(TAG, "初期表示スレッド" , "", "start");

    			// 処理中ダイアログの表示
                progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I", "", "");
                progressDialog.show(getSupportFragmentManager(), getLocalClassName());
                
            } catch (Exception ex) {

            	LOG.ErrorLog(TAG, "初期設定スレッド", ex);

            }
        }

        @Override
        protected Boolean doInBackground(Void... args) {

        	// Steps run in a fixed order. getOptionUsedOnOff runs before OptionValidOnOff5 is
        	// tested below and in onPostExecute, and the three downloads fill the local tables
        	// before they are queried. The results of DownloadLocation and DownloadLocationAttach
        	// are not checked, so the tables are read even after a failed download.
        	try{
				// アクセスログ出力
				LOG.ProcessLog(TAG, "アクセスログの出力", "", "");
				ComLog.AccessLog(getApplicationContext(), SCREEN_ID);
                // オプション機能利用可否の取得
                LOG.ProcessLog(TAG, "オプション機能利用可否の取得", "", "");
                ComOther.getOptionUsedOnOff(getApplicationContext());
                
            	// ダウンロード（地点情報）
           	    LOG.ProcessLog(TAG, "ダウンロード（地点情報）", "", "");
                LocationApi.DownloadLocation(getApplicationContext(),mLocationId);
                
               	// ダウンロード（地点情報（添付ファイル））
                LOG.ProcessLog(TAG, "ダウンロード（地点情報（添付ファイル））", "", "");
                // Only this download's result is kept; it decides whether an empty attachment list
                // shows the download error text.
                boolean mDownloadFlg= LocationApi.DownloadLocationFileAttachItem(getApplicationContext(),mLocationId);
                //添付ファイルのダウンロード結果を記憶
                setFileAttachDownLoadFlag(mDownloadFlg);
                
                // ダウンロード（地点情報（添付画像））
                LOG.ProcessLog(TAG, "ダウンロード（地点情報（添付画像））", "", "");
                LocationApi.DownloadLocationAttach(getApplicationContext(),mLocationId);
                
                // 内部データの検索
                LOG.ProcessLog(TAG, "内部データの検索", "", "");
                // These assignments replace shared fields from the background thread. The UI reads
                // them in onPostExecute, which AsyncTask runs after doInBackground has returned.
                LocationDetails = getLocationDetailData(mLocationId);
                // The file list is queried with the id held in LocationDetails. That is the
                // trimmed id when a row exists and the raw intent id otherwise.
                mLocationFileAttachItem = getLocationFileAttachItemData(LocationDetails.LocationId);
                if (ComOther.OptionValidOnOff5.equals("1")) {
                    // 添付画像リスト
                    LOG.ProcessLog(TAG, "添付画像リストの表示", "", "");
                    // ComImage is set up before its list is fetched: it is initialized with "1"
                    // and this activity, then given the user authority, this location id and zero
                    // coordinates.
                    ComImage.getInstance(ActLocationDetails.this, SCREEN_ID).Initialize("1", ActLocationDetails.this);
                    ComImage.getInstance(ActLocationDetails.this, SCREEN_ID).setUserAuthority(AppSettings.UserAuthority());
                    ComImage.getInstance(ActLocationDetails.this, SCREEN_ID).setLocationId(LocationDetails.LocationId);
                    ComImage.getInstance(ActLocationDetails.this, SCREEN_ID).setLatitude(0.0);
                    ComImage.getInstance(ActLocationDetails.this, SCREEN_ID).setLongitude(0.0);

                    // 画像データの取得
                    LOG.ProcessLog(TAG, "添付画像データの取得", "", "");
                    // When this load fails the whole initializing task reports failure, even
                    // though the location details were already read.
                    if (!ComImage.getInstance().GetImageList()) {
                        return false;
                    }
                }

            } catch (Exception ex) {

            	LOG.ErrorLog(TAG, "初期設定スレッド", ex);
            	return false;

            } 

            return true;

        }

        /**
		 * 地点情報詳細
		 * @param locationId
		 * @return
         */
    	public clsLocationDetails getLocationDetailData(String locationId) throws Exception {
			// When the query finds no row, the method still returns an object carrying the intent
			// id and name, with the other fields null or zero. The screen can then show the name
			// with empty details instead of failing.
			clsLocationDetails rtnLocation = new clsLocationDetails();
	        SQLiteDatabase db = null;
	        Cursor c = null;
	        try{

	            //データベース取得
	            db = new ComSQLite(getApplicationContext()).getReadableDatabase();

	            //SQL文
	            StringBuilder sbSql = new StringBuilder();
	            sbSql.append("SELECT\n");
				sbSql.append("    M_LOCATION.LocationName\n");
	            sbSql.append(",   M_LOCATION.TelNo\n");
	            sbSql.append(",   M_LOCATION.UserName\n");
	            // Address joins the two columns with no separator. For example, Address1 "1-2" and
	            // Address2 "Bldg" give "1-2Bldg", and a NULL Address2 gives just "1-2".
	            sbSql.append(",   IFNULL(M_LOCATION.Address1, '')\n");
	            // In SQLite, || yields NULL when either operand is NULL, so each address column is
	            // read through IFNULL and a missing part is treated as empty.
	            sbSql.append("		|| IFNULL(M_LOCATION.Address2, '') AS Address\n");
	            sbSql.append(",   M_LOCATION.Note\n");
	            sbSql.append(",   M_LOCATION.Latitude\n");
	            sbSql.append(",   M_LOCATION.Longitude\n");
	            sbSql.append(",   M_LOCATION.ParkLatitude\n");
	            sbSql.append(",   M_LOCATION.ParkLongitude\n");
	            sbSql.append("FROM\n");
	            sbSql.append("    M_LOCATION\n");
	            sbSql.append("WHERE\n");
	            sbSql.append("    M_LOCATION.LocationId = ?;");

	            // The id is trimmed before binding, so spaces around the intent extra do not
	            // prevent a match.
	            c = db.rawQuery(sbSql.toString(), new String[] {locationId.trim()});

	            rtnLocation.LocationId = mLocationId;
	            rtnLocation.LocationName = mLocationName;

	            // Only the first row is read; any further rows with the same id are ignored.
	            if (c.moveToFirst()) {


		            rtnLocation.LocationId = locationId.trim();
		            rtnLocation.LocationName = c.getString(c.getColumnIndex("LocationName"));
		            rtnLocation.TelNo = c.getString(c.getColumnIndex("TelNo"));
		            rtnLocation.UserName = c.getString(c.getColumnIndex("UserName"));
		            rtnLocation.Address = c.getString(c.getColumnIndex("Address"));
		            rtnLocation.Note = c.getString(c.getColumnIndex("Note"));
		            rtnLocation.LocationLat = c.getDouble(c.getColumnIndex("Latitude"));
		            rtnLocation.LocationLon = c.getDouble(c.getColumnIndex("Longitude"));
		            rtnLocation.ParkingLat = c.getDouble(c.getColumnIndex("ParkLatitude"));
		            rtnLocation.ParkingLon = c.getDouble(c.getColumnIndex("ParkLongitude"));


	                return rtnLocation;
	            }



	        }catch(Exception ex){

	            throw ex;

	        }finally{

	            // The cursor is closed before the database, and both closes run whether the query
	            // returned, found nothing or threw.
	            if(c!=null && !c.isClosed()) {
	                c.close();
	            }
	            if(db!=null && db.isOpen()) {
	                db.close();
	            }
	        }

	        return rtnLocation;
	    }
        /**
    	 * 地点情報（添付ファイル）
    	 * @param locationId
    	 * @return
         */
        public ArrayList<LocationFileAttachItemData> getLocationFileAttachItemData(String locationId) throws Exception {

            // Returns every M_LOCATION_FILE_ATTACH row for the id in Sort order, or an empty list
            // when there are none. Here the id is bound as given, without the trim used in
            // getLocationDetailData.
            SQLiteDatabase db = null;
            Cursor c = null;

            try {

                //ＳＱＬＩＴＥヘルパークラスの呼び出し
                ComSQLite csq = new ComSQLite(getApplicationContext());
                //データベース取得
                db = csq.getReadableDatabase();

                // ＳＱＬ文の実行
                StringBuilder sbSql = new StringBuilder();
                sbSql.append("SELECT\n");
                sbSql.append("    LocationId\n");
                sbSql.append(",   FileNo\n");
                sbSql.append(",   FileTypeName\n");
                sbSql.append(",   FileTitle\n");
                sbSql.append(",   FileAttachname\n");
                sbSql.append(",   MimeType\n");
                sbSql.append(",   SourceFolder\n");
                sbSql.append(",   TargetFolder\n");
                sbSql.append(",   Url\n");
                sbSql.append("FROM\n");
                sbSql.append("	  M_LOCATION_FILE_ATTACH\n");
                sbSql.append("WHERE\n");
                sbSql.append("    LocationId = ?\n");
                sbSql.append("ORDER BY\n");
                sbSql.append("	  Sort");

                // 添付ファイル情報を取得
                c = db.rawQuery(sbSql.toString(), new String[]{ locationId });

                // カーソル処理
                ArrayList<LocationFileAttachItemData> rtnType = new ArrayList<LocationFileAttachItemData>();
                // isEof is true while the cursor sits on a row. moveToFirst gives false for an
                // empty result, so the loop never runs and an empty list is returned.
                boolean isEof = c.moveToFirst();
                while(isEof){
                	LocationFileAttachItemData data = new LocationFileAttachItemData();

                	data.LocationId = c.getString(c.getColumnIndex("LocationId"));
                	data.FileNo = c.getString(c.getColumnIndex("FileNo"));
                	data.FileTypeName = c.getString(c.getColumnIndex("FileTypeName"));
                	data.FileTitle = c.getString(c.getColumnIndex("FileTitle"));
                	data.FileAttachname = c.getString(c.getColumnIndex("FileAttachname"));
                	data.MimeType = c.getString(c.getColumnIndex("MimeType"));
                	data.SourceFolder = c.getString(c.getColumnIndex("SourceFolder"));
                	data.TargetFolder = c.getString(c.getColumnIndex("TargetFolder"));
                	data.Url = c.getString(c.getColumnIndex("Url"));

                	rtnType.add(data);
                	isEof = c.moveToNext();
                }

                return rtnType;

            } catch (Exception ex) {
                throw ex;

            } finally {

                // カーソルとデータベースのクローズ
                if(c!=null && !c.isClosed()){
                    c.close();
                }
                if(db!=null && db.isOpen()){
                    db.close();
                }
            }//try
        }
        /**
         * 非同期処理後
         */
        @Override
        protected void onPostExecute(Boolean result) {
            try{
                // On success the task fills the layout, then the paged attachment list when the
                // option is on, then the action bar. On failure it shows the generic error
                // instead, and the detail fields stay as the layout defines them.
                if(result)
                {
                    // レイアウト設定
                	LOG.ProcessLog(TAG, "レイアウトの設定", "", "");
                	// setLayout must run first, because it sets up the buttons and list views that
                	// setFileAttachItemData then fills.
                	setLayout();
                	if (ComOther.OptionValidOnOff5.equals("1")) {
                		//添付ファイル一覧の表示
                		LOG.ProcessLog(TAG, "添付ファイル一覧の表示", "", "");
                		// The empty mode string draws the page held in FileAttachPage, 0 on first
                		// display, without moving it.
                		setFileAttachItemData("");
                    }
                    // アクションバーの表示
                    LOG.ProcessLog(TAG, "アクションバーの表示", "", "");
                    Actionbar.showActionbar(getResources().getString(R.string.LocationDetails), "1", "0", "0");
                    LOG.FunctionLog(TAG, "初期表示スレッド", "", "end");

                }else{

                	progressDialog.close();
                	ComMessage.showAlertDialog(getApplicationContext(), getSupportFragmentManager(), "PD00A00010W", null).show();
                	return;
                }

            } catch (Exception ex) {
            	LOG.ErrorLog(TAG, "初期設定スレッド", ex);

            } finally {
            	progressDialog.close();
            }
        }

        /**
         * Fills the text fields from LocationDetails and shows or hides the attachment and image
         * areas according to the option flag. The contact, owner, address and note sections are
         * made visible even when their values are null.
         */
        private void setLayout() throws Exception
        {
            try{


                // 地点情報名
                TextView txtLocationName = (TextView)findViewById(R.id.TxtLocationName);
                txtLocationName.setText(LocationDetails.LocationName);

    			TextView txt_contact_title;
    			TextView txt_contact;
    			txt_contact_title = (TextView)findViewById(R.id.txt_contact_title);
    			txt_contact_title.setVisibility(View.VISIBLE);
    			txt_contact = (TextView)findViewById(R.id.txt_contact);
    			txt_contact.setText(LocationDetails.TelNo);
    			// Each detail field gets the font size that ConstFontSize maps from the user's
    			// FontSize setting.
    			txt_contact.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));

    			// 下線
    	        txt_contact.getPaint().setUnderlineText(true);
    			// タップイベント
    			txt_contact.setOnClickListener(ActLocationDetails.this);


                TextView txt_owner_title;
    			TextView txt_owner;
    			txt_owner_title = (TextView)findViewById(R.id.txt_owner_title);
    			txt_owner_title.setVisibility(View.VISIBLE);
    			txt_owner = (TextView)findViewById(R.id.txt_owner);
    			txt_owner.setText(LocationDetails.UserName);
    			txt_owner.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));

                TextView txt_address_title;
    			TextView txt_address;
    			txt_address_title = (TextView)findViewById(R.id.txt_address_title);
    			txt_address_title.setVisibility(View.VISIBLE);
    			txt_address = (TextView)findViewById(R.id.txt_address);
    			txt_address.setText(LocationDetails.Address);
    			txt_address.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));

    			LinearLayout grp_note;
                TextView txt_note;
                grp_note = (LinearLayout)findViewById(R.id.grp_note);
                grp_note.setVisibility(View.VISIBLE);
    			txt_note = (TextView)findViewById(R.id.txt_note);
                txt_note.setText(LocationDetails.Note);
    			txt_note.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));
                // 添付ファイル

    			if (ComOther.OptionValidOnOff5.equals("1")) {
    				// オプション機能利用有り
    				// "添付ファイル"ボタンを表示する。
    				Button btnFileAttach;
    				btnFileAttach = (Button)findViewById(R.id.BtnFileAttach);
    				btnFileAttach.setVisibility(View.VISIBLE);
    				// The list and the prev/next buttons are made visible here;
    				// setFileAttachItemData then decides which rows appear and which buttons are
    				// enabled.
    				btnFileAttach.setOnClickListener(ActLocationDetails.this);
    				// 一覧の表示
    				((LinearLayout)findViewById(R.id.lly_FileAttachItem)).setVisibility(View.VISIBLE);
    				// 前へ進むボタン
    				Button btnPrev;
    				btnPrev = (Button)findViewById(R.id.BtnFileAttachPrev);
    				btnPrev.setVisibility(View.VISIBLE);
    				btnPrev.setOnClickListener(ActLocationDetails.this);
    				// 次へ進むボタン
    				Button btnNext;
    				btnNext = (Button)findViewById(R.id.BtnFileAttachNext);
    				btnNext.setVisibility(View.VISIBLE);
    				btnNext.setOnClickListener(ActLocationDetails.this);


    			}else {
    				// オプション機能利用無し
    				// "添付ファイル"ボタンを表示しない。
    				((Button)findViewById(R.id.BtnFileAttach)).setVisibility(View.GONE);
    				// 添付ファイル一覧を表示しない
    				((LinearLayout)findViewById(R.id.lly_FileAttachItem)).setVisibility(View.GONE);
    				((LinearLayout)findViewById(R.id.lly_FileAttachItem_NoData)).setVisibility(View.GONE);
    				// 前へ・次へを表示しない
    				((Button)findViewById(R.id.BtnFileAttachPrev)).setVisibility(View.GONE);
    				((Button)findViewById(R.id.BtnFileAttachNext)).setVisibility(View.GONE);


    			}

				// The image area uses the same option flag. When it is on, DrawImageList shows
				// what GetImageList loaded in the background step.
				if (ComOther.OptionValidOnOff5.equals("1")) {
					// オプション機能利用有り
					// "地点画像を撮影"ボタン表示
					Button btnAttachShootImage;
					btnAttachShootImage = (Button) findViewById(R.id.btn_shoot_attach_image);
					btnAttachShootImage.setVisibility(View.VISIBLE);
					btnAttachShootImage.setOnClickListener(ActLocationDetails.this);

					// 添付画像リスト
					((LinearLayout) findViewById(R.id.LayAttachImage)).setVisibility(View.VISIBLE);

					// 画像リストの表示
					ComImage.getInstance().DrawImageList();
				} else {
					// オプション機能利用無し
					// "地点画像を撮影"ボタンを表示しない。
					((Button) findViewById(R.id.btn_shoot_attach_image)).setVisibility(View.GONE);
					// 添付画像リストを表示しない。
					((LinearLayout) findViewById(R.id.LayAttachImage)).setVisibility(View.GONE);
				}

            } catch (Exception ex){ 
                throw ex;
            }
        }

    }
    /**
     * 非同期処理（添付ファイル取得スレッド）
     */
    private class asyncDownloadFileAttach extends AsyncTask<LocationFileAttachItemData, Void, Boolean> {
        private DlgProgress progressDialog;
        /**
         * Default failure message. WebSvcDownloadFileAttach overwrites it with a more specific
         * code for each failure it detects.
         */
        private String MessageCode = "PD00A00010W";

        @Override
        protected void onPreExecute() {

        	try{
                LOG.FunctionLog(TAG, "添付ファイル取得スレッド" , "", "start");
    			// 処理中ダイアログの表示
                progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A10001I", "", "");
                progressDialog.show(getSupportFragmentManager(), getLocalClassName());

            } catch (Exception ex) {
	            LOG.ErrorLog(TAG, "添付ファイル取得スレッド", ex);
	        }
        }

        @Override
        protected Boolean doInBackground(LocationFileAttachItemData... args) {

        	// Only the first argument is used. An exception is logged and turned into false, which
        	// leaves the default message code.
        	try{

               //添付ファイル取得
               LOG.ProcessLog(TAG, "添付ファイル取得", "", "");
               if(!WebSvcDownloadFileAttach(args[0]))
               {
            	   	return false;
               }

            } catch (Exception ex) {

            	LOG.ErrorLog(TAG, "添付ファイル取得スレッド", ex);
            	return false;

            }
    		return true;

        }

        /**
         * Asks the server to stage the file, downloads it into a fixed folder under the log
         * storage path, checks that the file exists and opens it in a viewer app through a content
         * URI. It returns false with MessageCode set when staging fails, the file is missing or no
         * viewer is found.
         */
        private boolean WebSvcDownloadFileAttach(LocationFileAttachItemData data) throws Exception
        {
            try{

				// WebAPIオブジェクトの作成
				DownloadFileAttach webapi = new DownloadFileAttach(AppSettings.WebServiceUrl(), AppSettings.PlsKey());

				// WebAPIの呼び出し
				DownloadFileAttach.Response wsres = null;
				// An exception from Execute is logged and leaves wsres null. That case is then
				// reported as a transfer failure with PD00A10002W.
				try
				{
					wsres = webapi.Execute(data.SourceFolder, data.TargetFolder, data.FileAttachname);
				}
				catch(Exception ex)
				{
					LOG.ErrorLog(TAG, "添付ファイル取得スレッド", ex);
				}
				// Only ResultCode "0" moves on to the download; any other outcome, including a
				// null response, takes the else branch.
				if (wsres != null && wsres.ResultCode.equals("0")) {
					//添付ファイルダウンロード
					String file_dir = LOG.getStoragePath() + "/pls/FILE/LOC";
					// The file is saved as <storage path>/pls/FILE/LOC/<FileAttachname>, the same
					// path built next. The existence check is the only test of whether
					// FileDownload worked.
					webapi.FileDownload(getBaseContext(), data.FileAttachname, data.Url, file_dir);
					File mFile = new File(file_dir + "/" + data.FileAttachname);
					//添付ファイルがあるか確認する。
					if (mFile.exists() == false) {
						MessageCode = "PD00A10002W";
						LOG.BusinessErrorLog(TAG, "添付ファイル取得（公開WEBからローカルストレージへ添付ファイル転送）", "PD00A10002W", "失敗");
						return false;
					}

					// ★添付ファイルを表示
					//インテントを作成する。
					Intent intent = null;
					intent = new Intent(Intent.ACTION_VIEW);
					// The MIME type stored with the row decides which apps can open the file.
					// FLAG_GRANT_READ_URI_PERMISSION gives the receiving app read access to this
					// content URI.
					intent.setDataAndType( FileProvider.getUriForFile(getBaseContext(), "com.caldavo.system.CALDAVOLocationService.havi.fileprovider", mFile), data.MimeType);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_GRANT_READ_URI_PERMISSION);

					try {
						//表示アプリケーションへ遷移
						startActivity(intent);
					} catch (Exception ex) {
						// startActivity throws ActivityNotFoundException when no installed app
						// handles the type; this catch turns that into its own message code.
						MessageCode = "PD00A10003I";
						LOG.BusinessErrorLog(TAG, "添付ファイル取得（表示アプリケーション未検出）", "PD00A10003I", "失敗");
						return false;
					}
				} else {
					MessageCode = "PD00A10002W";
					LOG.BusinessErrorLog(TAG, "添付ファイル取得（APから公開WEBへ添付ファイル転送）", "PD00A10002W", "失敗");
					return false;
				}
            } catch (Exception ex) {
                throw ex;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On failure it shows the MessageCode chosen by the background step, then closes the
            // progress dialog.
            try{
                // 画像リスト表示
        		LOG.ProcessLog(TAG, "添付ファイル取得", "", "");
        		ComImage.getInstance().DrawImageList();
                if(result)
                {
        			// 正常終了
                	LOG.FunctionLog(TAG, "添付ファイル取得スレッド", "", "end");

                }else{

                	progressDialog.close();
                	ComMessage.showAlertDialog(getApplicationContext(), getSupportFragmentManager(), MessageCode, null).show();
                	return;

                }

            } catch (Exception ex) {

        		LOG.ErrorLog(TAG, "添付ファイル取得スレッド", ex);

            } finally {

            	progressDialog.close();

            }
        }

    }
    /**
     * Draws one page of up to three attachment rows into the fixed row views, after applying the
     * page step given by DispMode. It also refreshes the count on the attachment button, the page
     * label and the enabled state of prev/next, and opens the list area. With an empty list it
     * shows the no-data panel instead, plus the error text when the download failed.
     */
    private void setFileAttachItemData(String DispMode) throws Exception
    {
        try{

			//添付ファイルボタンの表示
			TextView txtButton;
			txtButton = (TextView)findViewById(R.id.BtnFileAttach);
			// The caption and the count are separated by an ideographic space; five files give the
			// caption, that space, then "5件".
			String btnString = getString(R.string.LocationDetailsFileAttachDetail) + "\u3000" + mLocationFileAttachItem.size() + "件";
			txtButton.setText(btnString);
        	if(mLocationFileAttachItem.size()==0){
				// 添付ファイルなし
				((LinearLayout)findViewById(R.id.lly_FileAttachItem)).setVisibility(View.GONE);
				Button btnFileAttach = (Button)findViewById(R.id.BtnFileAttach);
				btnFileAttach.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_attachment, 0 ,R.drawable.ic_list_close, 0);
				FileAttachItemListVisible = true;
				((LinearLayout)findViewById(R.id.lly_FileAttachItem_NoData)).setVisibility(View.VISIBLE);
				//エラーメッセージの表示
				if(!getFileAttachDownLoadFlag())
					((TextView)findViewById(R.id.txt_FileAttachMessage)).setText(getString(R.string.ScheduleDetails_DlError));
        		// Returns before FileAttachPage is touched, so prev and next have no effect on an
        		// empty list.
        		return;
        	}

        	if (DispMode.equals("0")) {
        		FileAttachPage--;
        	}else if (DispMode.equals("1")) {
        		FileAttachPage++;
        	}

            // 一覧の表示
            LinearLayout lineFileAttachItem = null;
            TextView txtText;
            int iDispCount = 1;

            // The loop visits three indices, 3p to 3p+2 for page p, and iDispCount picks row view
            // 1, 2 or 3 in the same order. For example, page 1 of a 5-item list covers indices 3,
            // 4 and 5: rows 1 and 2 show items 3 and 4, and row 3 is hidden because 5 is not below
            // the size.
            for(int i = FileAttachPage * LOCATION_FILEATTACH_DISP_COUNT; i < (FileAttachPage * LOCATION_FILEATTACH_DISP_COUNT)+ LOCATION_FILEATTACH_DISP_COUNT; i++ ) {
     			switch(iDispCount) {
        			case 1:
        				 lineFileAttachItem = (LinearLayout)findViewById(R.id.LocationFileAttachItem1);
        				 break;
        			case 2:
           				lineFileAttachItem = (LinearLayout)findViewById(R.id.LocationFileAttachItem2);
        				break;
        			case 3:
           				lineFileAttachItem = (LinearLayout)findViewById(R.id.LocationFileAttachItem3);
        				break;
     			}
                //アイテムが添付ファイルの件数以上でないかの判定
     			if (i >= mLocationFileAttachItem.size()) {
        			 // Rows past the end are hidden, but iDispCount still advances so each index
        			 // keeps its own row view.
        			 lineFileAttachItem.setVisibility(View.GONE);
        			 iDispCount++;
        			 continue;
        		}



        		final LocationFileAttachItemData data = mLocationFileAttachItem.get(i);

        		lineFileAttachItem.setVisibility(View.VISIBLE);

    			// ファイル種別名
    			TextView aitemFileTypeName = (TextView)lineFileAttachItem.findViewById(R.id.TxtFileTypeName);
    			aitemFileTypeName.setText(data.FileTypeName);
    			aitemFileTypeName.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));
        		// ファイルタイトル
        		TextView aitemFileTitle = (TextView)lineFileAttachItem.findViewById(R.id.TxtFileTitle);
                //下線
        		Spannable text = Spannable.Factory.getInstance().newSpannable(data.FileTitle);
                UnderlineSpan us = new UnderlineSpan();
                // The underline and the blue colour both cover the whole title. getSpanFlags
                // returns 0 for a span not yet attached, so both spans are set with flag 0.
                text.setSpan(us, 0, data.FileTitle.length(), text.getSpanFlags(us));
                //色
                text.setSpan(new ForegroundColorSpan(Color.BLUE), 0, data.FileTitle.length(), 0);
        		aitemFileTitle.setText(text, TextView.BufferType.SPANNABLE);
        		aitemFileTitle.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));
                // タップイベント
        		aitemFileTitle.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v){

                    // The handler reads the file fields back from the hidden text views of the
                    // tapped row instead of from the list. It therefore uses whatever that row
                    // currently displays, even after paging has reused the row view for another
                    // item.
                    LocationFileAttachItemData data = new LocationFileAttachItemData();
                      LinearLayout v2 = (LinearLayout) v.getParent();

                      data.SourceFolder = ((TextView) v2.findViewById(R.id.TxtSourceFolder)).getText().toString();
                      data.TargetFolder = ((TextView) v2.findViewById(R.id.TxtTargetFolder)).getText().toString();
                      data.Url = ((TextView) v2.findViewById(R.id.TxtUrl)).getText().toString();
                      data.MimeType = ((TextView) v2.findViewById(R.id.TxtMimeType)).getText().toString();
                      data.FileAttachname = ((TextView) v2.findViewById(R.id.TxtFileAttachname)).getText().toString();

                  LOG.ProcessLog(TAG, "添付ファイル取得スレッドの呼び出し","", "");
                  // 処理を実行
                  asyncDownloadFileAttach scheduleRegistationData = new asyncDownloadFileAttach();
                  // Each tap starts a new download task with its own progress dialog.
                  scheduleRegistationData.execute(data);
           		}
        		});
        		// 発信フォルダ
        		TextView aitemSourceFolder = (TextView)lineFileAttachItem.findViewById(R.id.TxtSourceFolder);
        		aitemSourceFolder.setText(data.SourceFolder);
    			aitemSourceFolder.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));
        		// 着信フォルダ
        		TextView aitemTargetFolder = (TextView)lineFileAttachItem.findViewById(R.id.TxtTargetFolder);
        		aitemTargetFolder.setText(data.TargetFolder);
    			aitemTargetFolder.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));
        		// URL
        		TextView aitemUrl = (TextView)lineFileAttachItem.findViewById(R.id.TxtUrl);
        		aitemUrl.setText(data.Url);
    			aitemUrl.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));
        		// MIME Type
        		TextView aitemMimeType = (TextView)lineFileAttachItem.findViewById(R.id.TxtMimeType);
        		aitemMimeType.setText(data.MimeType);
    			aitemMimeType.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));
        		// 添付ファイル名
        		TextView aitemFileAttachname = (TextView)lineFileAttachItem.findViewById(R.id.TxtFileAttachname);
        		aitemFileAttachname.setText(data.FileAttachname);
    			aitemFileAttachname.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));
    			//次のアイテムへ
        		iDispCount++;
            }

            //総添付ファイルの数ページを設定する。
            int TotalPage = mLocationFileAttachItem.size() / LOCATION_FILEATTACH_DISP_COUNT;
            // Ceiling division: 7 items give 7/3 = 2, and the remainder 1 raises it to 3 pages.
            if((mLocationFileAttachItem.size() % LOCATION_FILEATTACH_DISP_COUNT) > 0){
                TotalPage++;
            }
            //添付ファイルの現在のページと総添付ファイルの数ページを表示する。
            txtText = (TextView)findViewById(R.id.txt_FileAttachPage);
            // Shown one-based, so page index 0 of 3 pages reads "1/3".
            txtText.setText((FileAttachPage + 1) + "/" + TotalPage + "ページ");

            //次へ
            if (((FileAttachPage + 1) * LOCATION_FILEATTACH_DISP_COUNT + 1) <= mLocationFileAttachItem.size()) {
            	 // Next is enabled while the next page's first index, 3(p+1), is inside the list,
            	 // tested as 3(p+1)+1 <= size. For 7 items, p=1 gives 7 <= 7 and stays enabled,
            	 // while p=2 gives 10 <= 7 and is disabled.
            	 findViewById(R.id.BtnFileAttachNext).setEnabled(true);
            }else {
					findViewById(R.id.BtnFileAttachNext).setEnabled(false);
            }

        	//前へ
        	if ( (FileAttachPage < 0) || (((FileAttachPage - 1) * LOCATION_FILEATTACH_DISP_COUNT + 1) < 0) || (((FileAttachPage - 1) * LOCATION_FILEATTACH_DISP_COUNT + 1) > mLocationFileAttachItem.size() )) {
				// 無効にする。
				findViewById(R.id.BtnFileAttachPrev).setEnabled(false);
        	}else {
        		// 有効にする。
        		findViewById(R.id.BtnFileAttachPrev).setEnabled(true);
        	}

        	//一覧表示状態
        	((LinearLayout)findViewById(R.id.lly_FileAttachItem)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.lly_FileAttachItem_NoData)).setVisibility(View.GONE);
			// Drawing a page always leaves the list open, so the toggle flag is set to match the
			// close icon shown.
			Button btnFileAttach = (Button) findViewById(R.id.BtnFileAttach);
			btnFileAttach.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_attachment, 0, R.drawable.ic_list_close, 0);
			FileAttachItemListVisible = true;

        } catch (Exception ex) {
            throw ex;
        }

    }

    /**
     * 地点情報詳細クラス
     */
    private class clsLocationDetails{
		/**
		 * Filled by getLocationDetailData. When no row is found, TelNo, UserName, Address and Note
		 * stay null and the four coordinates stay 0.
		 */
		public String LocationId = null;				// 地点情報ID
		public String LocationName	= null;				// 地点情報名称
		public String TelNo = null;						// 連絡先
		public String UserName = null;					// ご担当者様
		public String Address = null;					// 連絡先住所
		public String Note = null;						// 特記事項
	    public double LocationLat = 0;					// 緯度
	    public double LocationLon = 0;					// 経度
	    public double ParkingLat = 0;					// 駐車場緯度
	    public double ParkingLon = 0;					// 駐車場経度
    }
    /**
     * One M_LOCATION_FILE_ATTACH row. Items in the list carry every column, while the copy built
     * in the title click handler fills only the five fields the download needs.
     */
    public class LocationFileAttachItemData {
            public LocationFileAttachItemData() {
                LocationId = null;
                FileNo = null;
                FileTypeName = null;
                FileTitle = null;
                FileAttachname = null;
                MimeType = null;
                SourceFolder = null;
                TargetFolder = null;
                Url = null;
            }
        public String LocationId;
        public String FileNo;
        public String FileTypeName;
        public String FileTitle;
        public String FileAttachname;
        public String MimeType;
        public String SourceFolder;
        public String TargetFolder;
        public String Url;
    }

}
