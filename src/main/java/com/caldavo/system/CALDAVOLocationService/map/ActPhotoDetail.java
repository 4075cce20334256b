/*
 * Screen that shows the images attached to one photo record and lets the user add, view or delete
 * them. The photo id and coordinates come from the starting Intent. onCreate starts
 * asyncInitializing, which downloads attachment records from the web service, hands the id,
 * coordinates and user authority to the shared ComImage instance, fetches the image list and only
 * then wires the buttons and draws the list. A camera shot leads to the title dialog and then
 * asyncUploadImage. A long tap stores DeleteImageNo, and the confirmation OK runs
 * asyncDeleteImageList. Both tasks refetch and redraw the list through ComImage.
 */
package com.caldavo.system.CALDAVOLocationService.map;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ActivityTransition;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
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
import com.caldavo.system.CALDAVOLocationService.serverapi.DeletePhotoAttach;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadPhotoAttach;

import java.util.ArrayList;
import java.util.List;

/**
 * 画像添付画面
 */
public class ActPhotoDetail extends BaseActivity
		implements View.OnClickListener, OnDialogClickListener,
				ComImage.OnAttachImageListener, DlgInputImageTitle.OnInputImageTitleDialogClickListener {

	//写真ＩＤ
	private String PhotoId = null;
	//緯度
	private double Latitude = 0;
	//経度
	private double Longitude = 0;
	//削除用画像No
	private int DeleteImageNo = 0;

//＜画面イベント＞

	/**
	 * 画面作成時の処理
	 * @param savedInstanceState 前回起動時に保存したデータ
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// These are assigned before super.onCreate, so they already hold this screen's values
			// when the base class's onCreate runs.
			TAG = ActPhotoDetail.class.getSimpleName();
			SCREEN_ID = "PLSA08310";
			SCREEN_TYPE = "SUB";

			super.onCreate(savedInstanceState);
			//画面表示テンプレート
			setContentView(R.layout.act_photo_details);

			
		       //***** 引数から自分の表示に必要な情報を取得

			//写真IDの保持
			String iPhotoId = getIntent().getStringExtra("PhotoId");
			//緯度の保持
			double iLatitude = getIntent().getDoubleExtra("Latitude", 0);
			//経度の保持
			double iLongitude = getIntent().getDoubleExtra("Longitude", 0);
			// A missing "PhotoId" extra leaves the id null, and missing coordinates default to 0.
			// A null or empty id makes WebSvcDownloadPhotoAttach skip the download and report
			// success.
			PhotoId = iPhotoId;
			Latitude = iLatitude;
			Longitude = iLongitude;
			
	    	//ActionBar生成
			Actionbar = new ComActionbar(ActPhotoDetail.this, "0");

			//＜初期表示処置＞
	        asyncInitializing task = new asyncInitializing();
	        // The work runs off the UI thread. The shoot and close buttons get their listeners
	        // only in SetLayout, after initialization succeeds.
	        task.execute();

		} catch (Exception ex) {
			LOG.ErrorLog(TAG, "初期処理", ex);
        }
	}

	/**
	 * 画面再開時の処理
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 画面表示完了時の処理
	 */
	@Override
	public void onAttachedToWindow() {
	    super.onAttachedToWindow();
	}
	
	/**
	 * 画面一時停止時の処理
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * 画面破棄時の処理（テンプレート）
	 */
	@Override
	protected void onDestroy() {
		try {
			// The root layout is cleaned up after super.onDestroy. An exception from either step
			// is only logged.
			super.onDestroy();
			LOG.ProcessLog(TAG, "画面破棄", "", "Viewのクリンアップ");
			//画面表示のクリンアップ
			ComOther.cleanupView(findViewById(R.id.lay_photo_details));
			
		} catch (Exception ex) {
			LOG.ErrorLog(TAG, "画面破棄", ex);
		}
	}

	/**
	 * 遷移先Activityからのリターン
	 * - カメラ起動
	 * - 画像一覧選択画面
	 * - 画像詳細画面
	 * @param requestCode リクエストコード
	 * @param resultCode リターン処理からの結果コード
	 * @param data 遷移でセットされたデータ
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    try {
	    	LOG.FunctionLog(TAG, "遷移先Activityからのリターン", "", "start");

	    	// Only the camera case looks at resultCode. Returns from the select and show screens
	    	// are handled the same whatever the result.
	    	switch (requestCode) {
	    		case ComImage.REQUEST_CODE_SHOOT_IMAGE: //カメラ起動結果
	    		    //写真撮影されている場合
	    		    if (resultCode == RESULT_OK) {
	    		    	LOG.ProcessLog(TAG, "画像ファイルの登録", "", "");
	    		    	//Galleryで、写真の存在を参照するため
	    		    	ShootImage.MediaGalleryReflect(this);
	    		    	//画像タイトル入力ダイアログ表示
	    				DlgInputImageTitle dialog = new DlgInputImageTitle();
	    				// Nothing is uploaded yet. The upload starts only when the dialog's OK
	    				// reaches onInputImageTitleOKClick.
	    				dialog.showInputImageTitleDialog(ActPhotoDetail.this, this.getSupportFragmentManager(), "");
	    		    } else if (resultCode == RESULT_CANCELED) {
	    		    	LOG.ProcessLog(TAG, "空ファイルの削除", "", "");
	    		    	//カメラを起動してから撮影をキャンセルした場合は、
	    		        //空ファイルが保存されるので、そのファイルを削除する
	    		        ShootImage.deleteOutputImageFile();
	    		    }
					break;
				case ComImage.REQUEST_CODE_SELECT_IMAGE: //画像一覧選択画面からのリターン
					//再表示処理
			        LOG.ProcessLog(TAG, "添付画像リストの再表示", "", "");
					//画像リストの初期化
					ComImage.getInstance(this, SCREEN_ID);
	                //画像リストの表示
					AsyncDrawImageList taskDraw = new AsyncDrawImageList();
					// After the select screen returns, ComImage is given this activity and
					// SCREEN_ID again before the list is redrawn.
					taskDraw.execute();
					break;
				case ComImage.REQUEST_CODE_SHOW_IMAGE: //画像詳細画面からのリターン
					//画像詳細が起動されたことを参照するための初期化
			        LOG.ProcessLog(TAG, "ComImageを利用している画面が自身であることを再設定", "", "");
					//画像リストの初期化
					ComImage.getInstance(this, SCREEN_ID);
					break;
			} 
		    LOG.FunctionLog(TAG, "遷移先Activityからのリターン", "", "end");
	    } catch (Exception ex) {
	    	LOG.ErrorLog(TAG, "遷移先Activityからのリターン", ex);
	    }
	}

//＜ユーザアクション＞

	/**
	 * 画像タイトル入力ダイログ「OK」ボタン押下時処理
	 * @params strInputTitle 画像タイトル
	 */
	public void onInputImageTitleOKClick(String strInputTitle) {

		// This list holds at most one name, the camera output file, and is handed to ComImage as
		// the work file list.
		List<String> BufFileNameList = new ArrayList<String>();
		
		try {
			LOG.FunctionLog(TAG, "画像タイトル入力ダイアログ「OK」ボタン押下", "", "start");

			//画像の件数チェック
			if (!ShootImage.isPossibleImageCount(1)) {
    			//メッセージダイアログの表示
    			ComMessage.showAlertDialog(
        					ActPhotoDetail.this.getApplicationContext(), getSupportFragmentManager(), "PD00A08105W", "", "").show();
				return;
			}
			
			//カメラ画像のファイル名を退避
			if (ShootImage.getImageFilename() != null) {
				// When no camera filename is set, the method ends without uploading and without
				// any message.
				BufFileNameList.add(ShootImage.getImageFilename());
				//退避した一時画像ファイルリストの設定
				ComImage.getInstance().putWorkImagefiles(BufFileNameList);
				
		        asyncUploadImage task = new asyncUploadImage();
		        // The title is the task's only parameter and is read back as param[0] in
		        // doInBackground.
		        task.execute(strInputTitle);
			}
			
			LOG.FunctionLog(TAG, "画像タイトル入力ダイアログ「OK」ボタン押下", "", "end");
			
			
		} catch (Exception ex) {
			LOG.ErrorLog(TAG, "画像タイトル入力ダイアログ「OK」ボタン押下", ex);
		}
	}

	/**
	 * ボタン押下時処理
	 * @param v タッチされた要素
	 */
	public void onClick(View v) {
		try {
			int id;
			id = v.getId();
			switch (id) {
				//写真画像の撮影
				case R.id.btn_shoot_attach_image:
					
					LOG.ProcessLog(TAG, "ボタン押下", "", "「写真画像の撮影」ボタン");
					
					//カメラアプリケーションの起動
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					//画像の場所と名前を指定
					intent.putExtra(MediaStore.EXTRA_OUTPUT, ShootImage.getOutputImageFile(this));
					// The camera writes to the file given in EXTRA_OUTPUT. Its outcome arrives in
					// onActivityResult under REQUEST_CODE_SHOOT_IMAGE.
					startActivityForResult(intent, ComImage.REQUEST_CODE_SHOOT_IMAGE);
					break;

				//「閉じる」ボタン押下時
				case R.id.BtnClose:
					
					LOG.ProcessLog(TAG, "ボタン押下", "", "「閉じる」ボタン");
					
					// The activity finishes first, and then the transition is overridden. Closing
					// uses argument 0, while the screens opened from here use 1.
					finish();
					//Activityの独自アニメーション
					ActivityTransition.overridePendingTransition(this, 0);
					break;
			}

		} catch (Exception ex) {
			LOG.ErrorLog(TAG, "ボタン押下", ex);
		}
	}

	/**
	 * 画像タップ
	 * @param v タッチされた要素
	 * @param iImageNo タッチされた画像番号
	 */
	public void onClickImage(View v, Integer iImageNo) {
		try {

			LOG.ProcessLog(TAG, "画像タップ", "", "iImageNo=" + iImageNo);
			//画像詳細の起動
			Intent intent = new Intent(getApplicationContext(), ActImageView.class);
			// The tapped image number is passed to the viewer with UserMode 0. Returning lands in
			// the REQUEST_CODE_SHOW_IMAGE case.
			intent.putExtra("ImageNo", iImageNo);
			intent.putExtra("UserMode", 0);
			startActivityForResult(intent, ComImage.REQUEST_CODE_SHOW_IMAGE);
			//Activityの独自アニメーション
			ActivityTransition.overridePendingTransition(this, 1);

		} catch (Exception ex) {
			LOG.ErrorLog(TAG, "画像タップ", ex);
		}
	}

	/**
	 * 画像ロングタップ
	 * @param v タッチされた要素
	 * @param iImageNo タッチされた画像番号
	 */
	public void onLongClickImage(View v, Integer iImageNo) {
		try {

			//メッセージダイアログ表示
			ComMessage.showAlertDialog(
							this.getApplicationContext(), getSupportFragmentManager(), "PD00A08102Q", "", "").show();
			//削除対象の画像Noを保存
			DeleteImageNo = iImageNo;

		} catch (Exception ex) {
			LOG.ErrorLog(TAG, "画像ロングタップ", ex);
		}
	}

	/**
	 * 「画像選択」ボタン押下時処理
	 * @param v タッチされた要素
	 */
	public void onClickSelectImage(View v) {
		try {

			LOG.FunctionLog(TAG, "画像選択タップ", "", "start");

			LOG.ProcessLog(TAG, "「画像選択」画面へ遷移", "", "");

			//画像一覧選択画面へ遷移
			Intent intent = new Intent(getApplicationContext(), ActImageSelect.class);
			intent.setAction(android.content.Intent.ACTION_VIEW);
			startActivityForResult(intent, ComImage.REQUEST_CODE_SELECT_IMAGE);
			//Activityの独自アニメーション
			ActivityTransition.overridePendingTransition(this, 1);

			LOG.FunctionLog(TAG, "画像選択タップ", "", "end");

		} catch (Exception ex) {
			LOG.ErrorLog(TAG, "画像選択タップ", ex);
		}

	}

	@Override
	public void onOKClick(String messageCode) {
		try {
			// The base handling runs first for every message code. Only the delete confirmation
			// code starts extra work here, and its return skips the end log.
			super.onOKClick(messageCode);

			LOG.FunctionLog(TAG, "ダイアログ「OK」ボタン押下", "", "start");
			
			//画像削除確認ダイアログの「OK」
			if (messageCode.equals("PD00A08102Q")) {
				//画像削除スレッド処理
                asyncDeleteImageList taskDelete = new asyncDeleteImageList();
                taskDelete.execute();
                return;
			}
			LOG.FunctionLog(TAG, "ダイアログ「OK」ボタン押下", "", "end");
		} catch (Exception ex) {
			LOG.ErrorLog(TAG, "ダイアログ「OK」ボタン押下", ex);
		}
	}
	//キャンセルボタン押下時処理
	@Override
	public void onCancelClick(String messageCode) {
		super.onCancelClick(messageCode);
	}
	
	//リポート送信ボタン押下時処理
	@Override
	public void onSendReportClick(String messageCode) {
		super.onSendReportClick(messageCode);
	}

	//再起動ボタン押下時処理
	@Override
	public void onRebootClick(String messageCode) {
		super.onRebootClick(messageCode);
	}

	//画像タイトル変更完了時処理
	@Override
	public void onFinishChangeImageTitle() {

	}

	//キャンセルボタン押下時処理(画像タイトル入力ダイアログ用)
	@Override
	public void onInputImageTitleCancelClick() {

	}

	/**
	 * 【内部クラス】
	 * 画像アップロード実行処理
	 * - スレッド処理
	 */
	public class asyncUploadImage extends AsyncTask<String, Void, Boolean>
	{
	    private DlgProgress progressDialog = null;		//ダイアログ部品の変数作成
		/**
		 * Message code for the alert shown in onPostExecute when the upload or the refetch fails.
		 */
		private String MessageCode = "PD00A00010W";

		//非同期処理開始前に実行されるメソッド
	    @Override
	    protected void onPreExecute() {

	    	LOG.FunctionLog(TAG, "画像アップロードスレッド", "", "start");

			//プログレスダイアログ生成/表示
			progressDialog = DlgProgress.newInstance(
					ActPhotoDetail.this.getApplicationContext(), "", "PD00A08106I", "", "");
			// The progress dialog stays up until onPostExecute closes it.
			progressDialog.show(getSupportFragmentManager(), getLocalClassName());
	    }
	    //ＵＩから切り離して行う処理(後続処理)
		@Override
	    protected Boolean doInBackground(String... param) {
        	try {
				//画像アップロード
				LOG.ProcessLog(TAG, "アップロード（写真画像）", "", "");

            	//画像アップロード
        		if (!UploadImagefile.UploadPhotoImage(getApplicationContext(), param[0])) {
    				LOG.BusinessErrorLog(TAG, "アップロード（写真画像） ", "", "Error.");
    				//全一時画像の削除
					ComImage.getInstance().killWorkImagefiles();
        			return false;
        		}

        		//画像リストの再取得
				LOG.ProcessLog(TAG, "画像データ取得", "", "");
                // The list is fetched again so that the new image is included when it is drawn on
                // the main thread.
                if (ComImage.getInstance().GetImageList() == false) {
                	return false;
                }

        		return true;
        	} catch (Exception ex) {
        		LOG.ErrorLog(TAG, "画像アップロードスレッド", ex);
        		return false;
        	}
	    }

		//mainスレッド処理（doInBackground の後に実行される）
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				//トレース
				LOG.ProcessLog(TAG, "画像リスト表示", "", "");
                // The list is redrawn before the result is checked, so it refreshes after a
                // failure as well.
                ComImage.getInstance().DrawImageList();
                
				//結果
				if (result == true) {
			    	LOG.FunctionLog(TAG, "画像アップロードスレッド", "", "end");
					return;
				}
				//　エラー
				progressDialog.close();
				//エラーを返却する
    			ComMessage.showAlertDialog(
    					getApplicationContext(), getSupportFragmentManager(), 
    					MessageCode, null).show();
				return;
			} catch (Exception ex) {
				LOG.ErrorLog(TAG, "画像アップロードスレッド", ex);
			} finally {
				// Runs on every path, including after the explicit close in the error branch.
				progressDialog.close();
			}
		}
	}
	
	/**
	 * 【内部クラス】
	 * 添付画像ファイル削除実処理
	 * - スレッド処理
	 * 
	 */
	public class asyncDeleteImageList extends AsyncTask<Integer, Void, Boolean>
	{
	    private DlgProgress progressDialog = null;		//ダイアログ部品の変数作成

		//非同期処理開始前に実行されるメソッド
	    @Override
	    protected void onPreExecute() {
	        try {
		    	LOG.FunctionLog(TAG, "添付画像ファイル削除スレッド", "", "start");

				//プログレスダイアログ生成/表示
				progressDialog = DlgProgress.newInstance(
						ActPhotoDetail.this.getApplicationContext(), "", "PD00A08103I", "", "");
				progressDialog.show(getSupportFragmentManager(), getLocalClassName());

			} catch (Exception ex) {
				LOG.ErrorLog(TAG, "添付画像ファイル削除スレッド", ex);
			}
	    }
	    //ＵＩから切り離して行う処理(後続処理)
		@Override
	    protected Boolean doInBackground(Integer... params) {
        	try {
				LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");

				// The delete is keyed by the photo id held in ComImage, which asyncInitializing
				// set from PhotoId, together with DeleteImageNo from the last long tap.
				DeletePhotoAttach WebDeletePhotoAttach =
					new DeletePhotoAttach(AppSettings.WebServiceUrl(),AppSettings.PlsKey());
				//添付画像の削除
				DeletePhotoAttach.Response response =
					WebDeletePhotoAttach.Execute(ComImage.getInstance().getPhotoId(),DeleteImageNo);

				// Only a non-null response whose ResultCode equals "0" counts as success. A null
				// response, a null ResultCode or any other code returns false, and onPostExecute
				// then shows the error alert.
				if (response != null && response.ResultCode != null) {
					//削除対象は添付した画像
					if(response.ResultCode.equals("0")) {
						// The local delete runs only after the server reports success. The list is
						// then refetched so the removed image is no longer drawn.
						WebDeletePhotoAttach.Delete(getApplicationContext(),
								 ComImage.getInstance().getPhotoId(), DeleteImageNo);

			            if (ComImage.getInstance().GetImageList() == false) {
		                	return false;
		                }
					} else {
						return false;
					}
				} else {
					return  false;
				}
        		return true;
        	} catch (Exception ex) {
        		LOG.ErrorLog(TAG, "添付画像ファイル削除スレッド", ex);
        		return false;
        	}
	    }

		//mainスレッド処理（doInBackground の後に実行される）
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// Only on success is the list redrawn and DeleteImageNo reset to 0. A failure
				// leaves the old number in place.
				if (result == true) {
                    ComImage.getInstance().DrawImageList();
					//削除用画像Noの初期化
					DeleteImageNo = 0;
					LOG.FunctionLog(TAG, "添付画像ファイル削除スレッド", "", "end");
					return;
				}
				progressDialog.close();
				//エラーを返却する
    			ComMessage.showAlertDialog(
    					getApplicationContext(), getSupportFragmentManager(), 
    					"PD00A00010W", null).show();
				return;
	    	} catch (Exception ex) {
				LOG.ErrorLog(TAG, "添付画像ファイル削除スレッド", ex);
			} finally {
				// The progress dialog is closed on success, failure and exception alike.
				progressDialog.close();
			}
		}
	}

	/** 
	 * 【内部クラス】 
	 * 非同期処理を実行するためのクラス
	 */
	private class asyncInitializing extends AsyncTask<Void, Void, Boolean>
	{
		//進捗ダイアログ
	    private DlgProgress progressDialog = null;

		/**
		 * 非同期処理開始前の処理
		 */
	    @Override
	    protected void onPreExecute() {
	        try {
				LOG.FunctionLog(TAG, "初期表示スレッド", "", "start");

				//プログレスダイアログを表示
		    	progressDialog = DlgProgress.newInstance(
									getApplicationContext(), "", "PD00A00002I", "", "");
		    	progressDialog.show(getSupportFragmentManager(), getLocalClassName());

			} catch (Exception ex) {
				LOG.ErrorLog(TAG, "初期表示スレッド", ex);
			}
	    }

		/**
		 * 非同期処理を行う(後続処理)
		 */
		@Override
	    protected Boolean doInBackground(Void... params) {

        	try {

				//WEBサービスダウンロード（結果は参照しない）
				LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
				// The boolean result is discarded, so a download that returns false still lets
				// initialization go on. Only an exception from it ends this method with false.
				WebSvcDownloadPhotoAttach();

				//画像リストの初期化
				LOG.ProcessLog(TAG, "添付画像リストの取得", "", "");
				// Initialize runs first, then the authority, photo id and coordinates are set.
				// GetImageList below therefore runs with this screen's values, and each call
				// passes this activity and SCREEN_ID.
				ComImage.getInstance(ActPhotoDetail.this, SCREEN_ID)
						.Initialize("3", ActPhotoDetail.this);

				//自身の画面の「ユーザ権限」を保存
				ComImage.getInstance(ActPhotoDetail.this, SCREEN_ID).setUserAuthority(AppSettings.UserAuthority());

				//写真Idの設定
				ComImage.getInstance(ActPhotoDetail.this, SCREEN_ID).setPhotoId(PhotoId);
				//緯度の設定
				ComImage.getInstance(ActPhotoDetail.this, SCREEN_ID).setLatitude(Latitude);
				//経度の設定
				ComImage.getInstance(ActPhotoDetail.this, SCREEN_ID).setLongitude(Longitude);

				//写真Idをキーに添付した画像を取得
				if (ComImage.getInstance().GetImageList() == false) {
                	return false;
                }

				return true;

			} catch (Exception ex) {
				LOG.ErrorLog(TAG, "初期表示スレッド", ex);
				return false;
			}
		}
		/**
		 * WEBサービスダウンロード
		 * @return 結果
		 * @throws Exception
		 */
		private boolean WebSvcDownloadPhotoAttach() throws Exception{
			try {
				//PHOTO_ATTACHの取得
				if (PhotoId != null && PhotoId.length() > 0) {
					DownloadPhotoAttach WebDownloadPhotoAttach =
					new DownloadPhotoAttach(AppSettings.WebServiceUrl(),AppSettings.PlsKey());

					//前回ダウンロード日時の取得
					String downloadDate = WebDownloadPhotoAttach.getDownloadDate(getApplicationContext(),PhotoId);

					DownloadPhotoAttach.Response response =
							WebDownloadPhotoAttach.Execute(PhotoId, downloadDate);

					// A null ResultCode counts as failure. A thrown exception, unlike a false
					// return, goes up through the rethrow to doInBackground, which then ends
					// initialization with false.
					if (response != null && "0".equals(response.ResultCode)) {
						// A successful response with no records still returns true, and nothing is
						// inserted or downloaded.
						if (response.PHOTO_ATTACH != null && response.PHOTO_ATTACH.size() > 0) {

							//登録処理
							WebDownloadPhotoAttach.Insert(getApplicationContext(), response.PHOTO_ATTACH);
							//ファイルのダウンロード
							WebDownloadPhotoAttach.FileDownload(getApplicationContext(), response.PHOTO_ATTACH);
							return true;

						} else {
							return true;
						}
					} else {
						return false;
					}
				}
				return true;
			}
			catch (Exception ex) {
				// Rethrown so that doInBackground's catch logs it and ends initialization with
				// false.
				throw ex;
			}
		}

		/**
		 * mainスレッド処理
		 * - doInBackground の後に実行される
		 * @param result doInBackgroundの処理結果
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				//初期表示処理が正常に終了した場合
				if (result == true) {
					//レイアウトの設定
					LOG.ProcessLog(TAG, "レイアウトの設定", "", "");
					SetLayout();
					return;
				}
				//「PD00A00010W」の表示
				progressDialog.close();

				//エラーを返却する
    			ComMessage.showAlertDialog(
    					getApplicationContext(), getSupportFragmentManager(), "PD00A00010W", null).show();
				return;

			} catch (Exception ex) {
				LOG.ErrorLog(TAG, "初期表示スレッド", ex);
			} finally {

				//プログレスダイアログを閉じる
				progressDialog.close();
			}
		}

		/**
		 * レイアウトの設定
		 * @throws Exception
		 */
		private void SetLayout() throws Exception {
			try {
				//「写真画像の撮影」ボタン
				Button btn_shootAttachImage = (Button) findViewById(R.id.btn_shoot_attach_image);
				// The activity itself is the listener, so taps go to onClick, which switches on
				// the view id.
				btn_shootAttachImage.setOnClickListener(ActPhotoDetail.this);

				 //画像リストの表示
				ComImage.getInstance().DrawImageList();

				//「閉じる」ボタン
				Button btnClose = (Button) findViewById(R.id.BtnClose);
				// The close button shares onClick with the shoot button and is handled by its own
				// case there.
				btnClose.setOnClickListener(ActPhotoDetail.this);

			} catch(Exception ex) {
        		throw ex;
        	}
		}
		
	}

}
