/*
 * Shows the attached images held by the ComImage singleton, one at a time, in a three-view
 * ViewFlipper. onCreate starts asyncInitializing, which copies the image list off the UI thread;
 * its onPostExecute then calls showData to draw the requested image and its two neighbours. Swipes
 * move CurrentAttachImageDataIndex around the list with wrap-around and rotate the three
 * ImageViews as a ring, reloading only the view that becomes the new far neighbour. In user mode 0
 * a button opens the title dialog, whose OK runs asyncChangeImageTitle to call the server API for
 * the current image type and refresh the list. For schedule images, result code 12 re-downloads
 * schedules and shows a message whose OK in onOKClick returns to the schedule list.
 */
package com.caldavo.system.CALDAVOLocationService.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ActivityTransition;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.Const;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.ComMessage;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress;
import com.caldavo.system.CALDAVOLocationService.common.message.OnDialogClickListener;
import com.caldavo.system.CALDAVOLocationService.schedule.ComSchedule;
import com.caldavo.system.CALDAVOLocationService.serverapi.TitleModifyLocationAttach;
import com.caldavo.system.CALDAVOLocationService.serverapi.TitleModifyPhotoAttach;
import com.caldavo.system.CALDAVOLocationService.serverapi.TitleModifyScheduleAttach;

import java.util.ArrayList;
import java.util.List;

/**
 * 添付画像表示画面
 *
 */
public class ActImageView extends BaseActivity 
									implements
									View.OnClickListener,
									OnDialogClickListener,
									DlgInputImageTitle.OnInputImageTitleDialogClickListener,
									ComActionbar.OnActionbarClickListener,
									ComImage.OnAttachImageListener,
									ScaleImageView.OnScaleImageViewListener {

	/**
	 * Image number passed in the "ImageNo" extra; showData and getImageNoList look it up by
	 * ImageNo value, not by array position.
	 */
	private int mImageNo = 0;
	/**
	 * From the "UserMode" extra; only 0 makes the title-change button visible in showData.
	 */
	private int mUserMode = 0;
	/**
	 * Image count read from ComImage during initialization.
	 */
	private int MaxImageNo = 0;
	/**
	 * Snapshot of ComImage's list, null until asyncInitializing's background step finishes and
	 * replaced after a successful title change; all index arithmetic below wraps within its
	 * length.
	 */
	private ComImage.ImageList[] ImageList = null;
	/**
	 * Array position of the shown image; first set by getImageNoList, then kept in 0..length-1 by
	 * setCurrentAttachImageDataIndex on each swipe.
	 */
	private int CurrentAttachImageDataIndex = 0;
	/**
	 * Which of the three flipper ImageViews currently shows the image at
	 * CurrentAttachImageDataIndex; the swipe methods read its id to choose which view to refill
	 * and which becomes current.
	 */
	private ImageView CurrentAttachImageView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// Assigned before super.onCreate so these fields already hold this screen's values
			// while the base-class onCreate runs.
			TAG = ActImageView.class.getSimpleName();
			SCREEN_ID = "PLSA08120";
			SCREEN_TYPE = "SUB";
			super.onCreate(savedInstanceState);
			setContentView(R.layout.act_image_view);

			// Both extras default to 0 when the starting intent omits them.
			mImageNo = this.getIntent().getIntExtra("ImageNo", 0);
			mUserMode = this.getIntent().getIntExtra("UserMode", 0);
			// Only constructed here; it is shown later in asyncInitializing.onPostExecute, after
			// the background step.
			Actionbar = new ComActionbar(this, "1");

			// Loading runs off the UI thread; image views and texts stay empty until onPostExecute
			// calls showData.
			new asyncInitializing().execute();

		} catch (Exception e) {
			LOG.ErrorLog(TAG, "初期処理", e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		try {
			// Base teardown runs first, then the view tree under the root layout is handed to
			// ComOther.cleanupView.
			super.onDestroy();
			LOG.ProcessLog(TAG, "画面破棄", "", "Viewのクリンアップ");
			ComOther.cleanupView(findViewById(R.id.lay_image_view));
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "画面破棄", e);
		}
		
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.BtnModImageTitle:
				LOG.ProcessLog(TAG, "ボタン押下", "", "「画像タイトル変更」ボタン");
				// The dialog is prefilled with the title of the image now shown; the edited value
				// comes back through onInputImageTitleOKClick.
				String title = ImageList[CurrentAttachImageDataIndex].ImageTitle;
				LOG.ProcessLog(TAG, "画像タイトル入力ダイアログの表示", "", "");
				new DlgInputImageTitle().showInputImageTitleDialog(
													getApplicationContext(),
													getSupportFragmentManager(),
													title
													);
				break;
			}
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "ボタン押下", e);
		}
	}
	
	@Override
	public void onOKClick(String messageCode) {
		super.onOKClick(messageCode);
		LOG.FunctionLog(TAG, "ダイアログ「OK」ボタン押下", "", "start");
		// Only this code, which asyncChangeImageTitle shows after re-downloading schedules, closes
		// the screen; other codes are handled by the base class alone.
		if( messageCode.equals("PD00A05001I") == true ){
			LOG.ProcessLog(TAG, "「スケジュール一覧」画面に遷移", "", "");
			Intent intent = new Intent();
			// The caller receives RESULT_OK with BackRequestCode set to the schedule-list request
			// code.
			intent.putExtra("BackRequestCode", Const.REQUESTCODE_SCHEDULE_LIST);
			this.setResult(Activity.RESULT_OK, intent);
			this.finish();
			ActivityTransition.overridePendingTransition(this, 3);
		}
		LOG.FunctionLog(TAG, "ダイアログ「OK」ボタン押下", "", "end");
	}


	@Override
	public void onCancelClick(String messageCode) {
		super.onCancelClick(messageCode);
	}


	@Override
	public void onSendReportClick(String messageCode) {
		super.onSendReportClick(messageCode);
	}


	@Override
	public void onRebootClick(String messageCode) {
		super.onRebootClick(messageCode);
	}


	@Override
	public void onTouchImage() {
		try {
			LOG.FunctionLog(TAG, "画像タップ", "", "start");

			LOG.ProcessLog(TAG, "画像情報の表示切替", "", "");
			this.ChangeVisibleAttachImageInfo();

			LOG.FunctionLog(TAG, "画像タップ", "", "end");
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "画像タップ", e);
		}
	}

	@Override
	public void onSwipeImage(MotionEvent e1, float vx) {
		try {
			LOG.FunctionLog(TAG, "画像フリック", "", "start");

			ViewFlipper vfl = (ViewFlipper)findViewById(R.id.VflImage);
			// A negative velocity (for example -800) steps to the previous image; zero or positive
			// steps to the next. The index must move before changePrev/NextAttachImage, because
			// those compute the neighbour to preload from the updated index.
			if(vx < 0){
				this.setCurrentAttachImageDataIndex(-1);
				this.changePrevAttachImage();
				vfl.setInAnimation(AnimationUtils.loadAnimation(ActImageView.this,R.anim.move_in_left));
			    vfl.setOutAnimation(AnimationUtils.loadAnimation(ActImageView.this,R.anim.move_out_right));

			    vfl.showPrevious();
			}else{
				this.setCurrentAttachImageDataIndex(1);
				this.changeNextAttachImage();
				vfl.setInAnimation(AnimationUtils.loadAnimation(ActImageView.this,R.anim.move_in_right));
			    vfl.setOutAnimation(AnimationUtils.loadAnimation(ActImageView.this,R.anim.move_out_left));

			    vfl.showNext();
			}
			// The title and date texts sit outside the flipped views, so they are refreshed from
			// the new index after the flip.
			TextView txt = (TextView)findViewById(R.id.TxtImageTitle);
			txt.setText(ImageList[CurrentAttachImageDataIndex].ImageTitle);
			txt = (TextView)findViewById(R.id.TxtPhotographyDatetime);
			txt.setText(ImageList[CurrentAttachImageDataIndex].PhotographyDatetime);

			LOG.FunctionLog(TAG, "画像フリック", "", "end");
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "画像フリック", e);
		}
	}

	@Override
	public void onLongClickImage(View v, Integer index) {
	}

	@Override
	public void onClickSelectImage(View v) {
	}


	@Override
	public void onClickImage(View v, Integer index) {
	}

	/**
	 * 画像情報表示／非表示を切行う．
	 */
	private void ChangeVisibleAttachImageInfo() 
	throws Exception{
		try{

			LinearLayout llyImageInfo = (LinearLayout)findViewById(R.id.LlyImageInfo);

			// Only INVISIBLE becomes VISIBLE; VISIBLE or GONE both end up INVISIBLE, so this
			// toggle never sets GONE.
			if( llyImageInfo.getVisibility() == LinearLayout.INVISIBLE ){
				llyImageInfo.setVisibility(LinearLayout.VISIBLE);
			}else{
				llyImageInfo.setVisibility(LinearLayout.INVISIBLE);
			}

		}catch(Exception e){
			throw e;
		}finally{

		}
	}

	/**
	 * 画像リスト検索の添字を設定する．
	 * @param index 添字の加算値
	 */
	private void setCurrentAttachImageDataIndex(int index) 
	throws Exception{
		try{

			// Wraps steps of ±1: with 4 images, 3 + 1 = 4 exceeds 3 and becomes 0, and 0 - 1 = -1
			// becomes 3. Larger steps snap to the opposite end instead of wrapping modulo the
			// length.
			int intTmp = this.CurrentAttachImageDataIndex + index;
			int maxIndex = this.ImageList.length - 1;

			if( intTmp > maxIndex ){
				intTmp = 0;
			}else if(intTmp < 0 ){
				intTmp = maxIndex;
			}
			this.CurrentAttachImageDataIndex = intTmp;
		}catch(Exception e){
			throw e;
		}finally{

		}
	}

	/**
	 * 前画像のロードを行う．
	 */
	private void changePrevAttachImage()
	throws Exception{
		try{

			// The three views form a ring: going forward the current view passes 1st→2nd→3rd→1st,
			// going back the reverse. Here the view that held the old next image is refilled,
			// because it turns into the new previous one.
			int intId = this.CurrentAttachImageView.getId();

			ImageView imgNew = null;
			switch(intId){
			case R.id.ImgImage1st:
				imgNew = (ImageView)findViewById(R.id.ImgImage2nd);
				break;
			case R.id.ImgImage2nd:
				imgNew = (ImageView)findViewById(R.id.ImgImage3rd);
				break;
			case R.id.ImgImage3rd:
				imgNew = (ImageView)findViewById(R.id.ImgImage1st);
				break;
			}

			// The index already points at the new current image, so newIndex is the one before it:
			// with 5 images and the index moved from 2 to 1, entry 0 is loaded.
			int imageCount = ImageList.length - 1;
			int newIndex = this.CurrentAttachImageDataIndex - 1;
			if( newIndex > imageCount){
				newIndex = 0;
			}else if(newIndex < 0 ){
				newIndex = imageCount;
			}
			String filePath = ImageList[newIndex].AttachFilename;

			imgNew.setImageDrawable(null);
			// BitmapFactory.decodeFile returns null for a missing or undecodable file, which
			// leaves this view blank.
			imgNew.setImageBitmap(BitmapFactory.decodeFile(filePath));

			imgNew.invalidate();

			// The view that already held the previous image becomes current: if 1st showed index
			// 2, 3rd (holding index 1) is now current and 2nd holds index 0.
			switch(intId){
			case R.id.ImgImage1st:
				this.CurrentAttachImageView = (ImageView)findViewById(R.id.ImgImage3rd);
				break;
			case R.id.ImgImage2nd:
				this.CurrentAttachImageView = (ImageView)findViewById(R.id.ImgImage1st);
				break;
			case R.id.ImgImage3rd:
				this.CurrentAttachImageView = (ImageView)findViewById(R.id.ImgImage2nd);
				break;
			}



		}catch(Exception e){
			throw e;
		}finally{

		}
	}

	/**
	 * 後画像のロードを行う．
	 */
	private void changeNextAttachImage()
	throws Exception{
		try{
			// Mirror of changePrevAttachImage: the view that held the old previous image is
			// refilled with the image after the new current one, then the view holding the next
			// image becomes current.
			int intId = this.CurrentAttachImageView.getId();

			ImageView imgNew = null;
			switch(intId){
			case R.id.ImgImage1st:
				imgNew = (ImageView)findViewById(R.id.ImgImage3rd);
				break;
			case R.id.ImgImage2nd:
				imgNew = (ImageView)findViewById(R.id.ImgImage1st);
				break;
			case R.id.ImgImage3rd:
				imgNew = (ImageView)findViewById(R.id.ImgImage2nd);
				break;
			}

			int imageCount = ImageList.length - 1;
			// With 5 images and the index wrapped from 4 to 0, newIndex is 1, the image to preload
			// after the new current one.
			int newIndex = this.CurrentAttachImageDataIndex + 1;
			if( newIndex > imageCount){
				newIndex = 0;
			}else if(newIndex < 0 ){
				newIndex = imageCount;
			}
			String filePath = ImageList[newIndex].AttachFilename;

			imgNew.setImageDrawable(null);
			imgNew.setImageBitmap(BitmapFactory.decodeFile(filePath));

			imgNew.invalidate();

			switch(intId){
			case R.id.ImgImage1st:
				this.CurrentAttachImageView = (ImageView)findViewById(R.id.ImgImage2nd);
				break;
			case R.id.ImgImage2nd:
				this.CurrentAttachImageView = (ImageView)findViewById(R.id.ImgImage3rd);
				break;
			case R.id.ImgImage3rd:
				this.CurrentAttachImageView = (ImageView)findViewById(R.id.ImgImage1st);
				break;
			}

		}catch(Exception e){
			throw e;
		}finally{

		}
	}


	
	@Override
	public void onInputImageTitleOKClick(String result) {
		try {

			LOG.FunctionLog(TAG, "画像タイトル入力ダイアログ「OK」ボタン押下", "", "start");

			// The parameters travel as strings: element 0 is the image number, element 1 the new
			// title; doInBackground parses them back in that order.
			List<String> parm = new ArrayList<String>();
			parm.add(String.valueOf(ImageList[CurrentAttachImageDataIndex].ImageNo));	//画像NO格納
			parm.add(result);	//画像タイトル格納

			LOG.ProcessLog(TAG, "画像タイトル変更スレッドの呼び出し", "", "");
			new asyncChangeImageTitle().execute(parm.toArray(new String[parm.size()]));

			LOG.FunctionLog(TAG, "画像タイトル入力ダイアログ「OK」ボタン押下", "", "end");
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "画像タイトル入力ダイアログ「OK」ボタン押下", e);
		}
	}

	@Override
	public void onInputImageTitleCancelClick() {
	}

	@Override
	public void onActionbarBackClick() {
		super.onActionbarBackClick();
	}

	public class asyncChangeImageTitle extends AsyncTask<String, Void, Boolean>{
		/**
		 * Message shown on failure; doInBackground replaces it only on the schedule path with
		 * result code 12.
		 */
		private String MessageCode = "PD00A00010W";
		private DlgProgress progressDialog 
				= null;

		@Override
		protected void onPreExecute() {
			try{
				LOG.FunctionLog(TAG, "画像タイトル変更スレッド", "", "start");
				progressDialog = DlgProgress.newInstance(
						getApplicationContext()
						, ""
						, "PD00A08107I"
						, ""
						, "");
				progressDialog.show(getSupportFragmentManager(), getLocalClassName());

			}catch(Exception e){
				LOG.ErrorLog(TAG, "画像タイトル変更スレッド", e);
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try{
				// 画像NO取得
				int imageNo = Integer.parseInt(params[0]);
				// 画像タイトル取得
				String imageTitle = params[1];

				// Type "1", "2" and "3" select the TitleModifyLocationAttach,
				// TitleModifyScheduleAttach and TitleModifyPhotoAttach APIs; any other type calls
				// no API and goes straight to refreshing the list.
				if( ComImage.getInstance().getImageType().equals("1")){
					// ****************************************************************
					// （添付画像種別＝1：個体情報）
					// ****************************************************************
					LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
					// 個体添付画像に対するタイトル変更API
					TitleModifyLocationAttach titleModifyLocationAttach 
					= new TitleModifyLocationAttach(AppSettings.WebServiceUrl(),
							AppSettings.PlsKey());

					TitleModifyLocationAttach.Response res 
					= titleModifyLocationAttach.Execute(
							imageNo,
							imageTitle);

					// A null response or null result code counts as failure; only "0" leads to
					// UpdateSent, which stores the new title locally.
					if( res != null && res.ResultCode != null ){
						if( res.ResultCode.equals("0") ){
							// 内部データ更新
							LOG.ProcessLog(TAG, "内部データ更新", "", "");
							titleModifyLocationAttach.UpdateSent(getApplicationContext(), 
									ComImage.getInstance().getLocationId(),
									imageNo,
									imageTitle);
						}else{
							return false;
						}
					}else{
						return false;
					}
				}else if( ComImage.getInstance().getImageType().equals("2")){
					// ****************************************************************
					// （添付画像種別＝2：ルートスケジュール情報）
					// ****************************************************************
					LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
					// ルートスケジュール情報添付画像に対するタイトル変更API
					TitleModifyScheduleAttach titleModifyScheduleAttach 
					= new TitleModifyScheduleAttach(AppSettings.WebServiceUrl(),
							AppSettings.PlsKey());

					TitleModifyScheduleAttach.Response res 
					= titleModifyScheduleAttach.Execute(
							ComImage.getInstance().getBusinessDate(),
							ComImage.getInstance().getScheduleNo(),
							imageNo,
							imageTitle);

					if( res != null && res.ResultCode != null ){
						if( res.ResultCode.equals("0") ){
							// 内部データ更新
							LOG.ProcessLog(TAG, "内部データ更新", "", "");
							titleModifyScheduleAttach.UpdateSent(getApplicationContext(), 
									ComImage.getInstance().getBusinessDate(),
									ComImage.getInstance().getScheduleNo(),
									imageNo,
									imageTitle);
						}else if(res.ResultCode.equals("12")){
							// ****************************************************************
							// ダウンロード（スケジュール情報）
							// ****************************************************************
							LOG.ProcessLog(TAG, "ダウンロード（スケジュール情報）", "", "");
							// Result code 12 re-downloads schedules for ComImage's business date;
							// only if that succeeds is MessageCode switched, and the task still
							// returns false so onPostExecute shows that message, whose OK leads
							// back to the schedule list.
							if( ComSchedule.downloadSchedule(getApplicationContext(),
									ComImage.getInstance().getBusinessDate()) == false ){
								return false;
							}
							
							this.MessageCode = "PD00A05001I";
							
							return false;
						}else{
							return false;
						}
					}else{
						return false;
					}
				}else if( ComImage.getInstance().getImageType().equals("3")){
					// ****************************************************************
					// （添付画像種別＝3：写真）
					// ****************************************************************
					LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
					// 写真添付画像に対するタイトル変更API
					TitleModifyPhotoAttach titleModifyPhotoAttach 
					= new TitleModifyPhotoAttach(AppSettings.WebServiceUrl(),
							AppSettings.PlsKey());

					TitleModifyPhotoAttach.Response res 
					= titleModifyPhotoAttach.Execute(
							imageNo,
							imageTitle);

					if( res != null && res.ResultCode != null ){
						if( res.ResultCode.equals("0") ){
							// 内部データ更新
							LOG.ProcessLog(TAG, "内部データ更新", "", "");
							titleModifyPhotoAttach.UpdateSent(getApplicationContext(),
									ComImage.getInstance().getPhotoId(),
									imageNo,
									imageTitle);
						}else{
							return false;
						}
					}else{
						return false;
					}
				}
				// Reached after a successful update or an unknown type; ComImage reloads its list,
				// which onFinishChangeImageTitle then copies into ImageList.
				LOG.ProcessLog(TAG, "画像リストの更新", "", "");
				if( ComImage.getInstance().GetImageList() == false ){
					return false;
				}
				return true;
			}catch(Exception e){
				LOG.ErrorLog(TAG, "画像タイトル変更スレッド", e);
			}catch(Throwable e){
				throw e;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try{
				if( result == true){
					onFinishChangeImageTitle();
					LOG.FunctionLog(TAG, "画像タイトル変更スレッド", "", "end");

				}else{
					// The progress dialog is closed before the alert appears; the finally block
					// closes it again on every path.
					progressDialog.close();
					if( MessageCode.equals("PD00A05001I") ){
						ComMessage.showAlertDialog(
								getApplicationContext(),
								getSupportFragmentManager(),
								MessageCode, null, "").show();
					}else{
						ComMessage.showAlertDialog(
								getApplicationContext(),
								getSupportFragmentManager(),
								"PD00A00010W", null).show();
					}
				}

			}catch(Exception e){
				LOG.ErrorLog(TAG, "画像タイトル変更スレッド", e);
			}finally{
				progressDialog.close();
			}
		}
	}

	/**
	 * 画像タイトル変更後の後処理を行う．
	 */
	@Override
	public void onFinishChangeImageTitle(){
		try{
			LOG.FunctionLog(TAG, "画像タイトル変更完了", "", "start");
			// 画像リスト再取得
			LOG.ProcessLog(TAG, "画像リストの更新", "", "");
			// The title is taken from the same array position in the reloaded list; only the title
			// text is refreshed, while the bitmaps and the date text are left as they are.
			ImageList = ComImage.getInstance().getImageList();
			ComImage.ImageList targetImage = ImageList[CurrentAttachImageDataIndex];
			LOG.ProcessLog(TAG, "画像タイトルの格納", "", "");
			TextView txt = (TextView)findViewById(R.id.TxtImageTitle);
			txt.setText(targetImage.ImageTitle);

			LOG.FunctionLog(TAG, "画像タイトル変更完了", "", "end");
		}catch(Exception e){
			LOG.ErrorLog(TAG, "画像タイトル変更完了", e);
		}
	}

	/**
	 * データ表示を行う．
	 *
	 * @throws Exception
	 */
	private void showData() 
	throws Exception{
		try{
			ComImage.ImageList targetImage = null;


			// The scan has no break, so when several entries share mImageNo the last one wins.
			for( ComImage.ImageList image : this.ImageList ){
				if( image.ImageNo == this.mImageNo ){
					targetImage = image;
				}
			}

			// 画像タイトル設定
			TextView txt = (TextView)findViewById(R.id.TxtImageTitle);
			txt.setText(targetImage.ImageTitle);

			// 撮影日時設定
			txt = (TextView)findViewById(R.id.TxtPhotographyDatetime);
			txt.setText(targetImage.PhotographyDatetime);

			// 画像設定
			List<String> imagePathList = this.getAttachImageFilePathList();

			// 第1添付画像描画
			ImageView img = (ImageView)findViewById(R.id.ImgImage1st);
			img.setImageBitmap(BitmapFactory.decodeFile(imagePathList.get(0)));

			// getImageNoList returns three numbers once the requested one is found; with a single
			// image all three are the same number, so each view shows that image.
			if( imagePathList.size() > 1 ){
				ImageView img2nd = (ImageView)findViewById(R.id.ImgImage2nd);
				img2nd.setImageBitmap(BitmapFactory.decodeFile(imagePathList.get(1)));
			}
			
			if( imagePathList.size() > 2 ){
				ImageView img3rd = (ImageView)findViewById(R.id.ImgImage3rd);
				img3rd.setImageBitmap(BitmapFactory.decodeFile(imagePathList.get(2)));
			}
			
			// The 1st view always starts as current, matching the ring order set up above.
			this.CurrentAttachImageView = img;

			// 画像情報表示
			LinearLayout lly = (LinearLayout)findViewById(R.id.LlyImageInfo);
			lly.setVisibility(LinearLayout.VISIBLE);

			// ユーザーモードにより画像タイトル変更ボタンの
			// 表示／非表示を切り替える．
			Button btn = (Button)findViewById(R.id.BtnModImageTitle);
			// Mode 0 shows the button; any other value uses GONE, so the button takes no layout
			// space.
			if( this.mUserMode == 0 ){
				btn.setVisibility(Button.VISIBLE);
			}else{
				btn.setVisibility(Button.GONE);
			}
			btn.setOnClickListener(this);
		}catch(Exception e){
			throw e;
		}finally{

		}
	}
	
	/**
	 * 画像ファイルパスの文字列リストを取得する．
	 *
	 * @return 画像ファイルパスの文字列リスト
	 * @throws Exception
	 */
	private List<String> getAttachImageFilePathList()
	throws Exception{
		try{
			List<String> resultList = new ArrayList<String>();
			// 画像ナンバーリスト取得
			List<Integer> imageNoList = this.getImageNoList();

			// 画像ナンバーリストから画像ファイルパスを検索
			for( Integer imageNo : imageNoList ){
				// An entry can be null when no list item has that number.
				resultList.add(this.getAttachImageFilePath(imageNo));
			}


			return resultList;
		}catch(Exception e){
			throw e;
		}finally{

		}
	}

	/**
	 * 画像ナンバーリストを取得する．
	 *
	 * @return 画像ナンバーリスト
	 * @throws Exception
	 */
	private List<Integer> getImageNoList()
	throws Exception{
		try{
			List<Integer> resultList = new ArrayList<Integer>();
			// The requested number goes first even if no entry matches it; then the list holds
			// only that number and CurrentAttachImageDataIndex keeps its previous value.
			resultList.add(this.mImageNo);

			int arrMax = this.ImageList.length - 1;

			for( int i = 0 ; i <= arrMax ; i++ ){
				if( this.ImageList[i].ImageNo == this.mImageNo ){
					CurrentAttachImageDataIndex = i;

					// Example with 5 entries and a match at i = 4: next wraps to 0 and previous is
					// 3, giving [requested, ImageNo of entry 0, ImageNo of entry 3]. With one
					// entry both neighbours are entry 0.
					int iWk = i + 1;
					if( iWk > arrMax ){
						iWk = 0;
					}
					int iNextWk = iWk;

					iWk = i - 1;
					if( iWk < 0 ){
						iWk = arrMax;
					}
					int iPrevWk = iWk;

					resultList.add(this.ImageList[iNextWk].ImageNo);
					resultList.add(this.ImageList[iPrevWk].ImageNo);

					break;
				}
			}
			return resultList;
		}catch(Exception e){
			throw e;
		}finally{

		}
	}

	/**
	 * 画像ファイルパスの文字列を取得する．
	 * 第1引数に添付画像ナンバーに該当する画像リストの中から，
	 * 該当する画像ファイルのファイルパスを取得する．
	 *
	 * @param imageNo 添付画像ナンバー
	 * @return 画像ファイルパスの文字列以外はnull
	 * @throws Exception
	 */
	private String getAttachImageFilePath(Integer imageNo)
	throws Exception{
		try{
			// 個体の添付画像リストから該当画像NOを走査
			for( ComImage.ImageList data : this.ImageList ){
				// 画像NO＝添付画像NOと判断する
				if( data.ImageNo == imageNo
						|| (data.ImageNo != null && data.ImageNo.equals(imageNo)) ){
					return data.AttachFilename;
				}
			}
		}catch(Exception e){
			throw e;
		}finally{

		}
		// Returned when no entry carries this image number.
		return null;
	}



	/**
	 * 初期表示スレッド
	 */
	private class asyncInitializing extends AsyncTask<Void, Void, Boolean>{
		private DlgProgress progressDialog 
				= null;

		@Override
		protected void onPreExecute() {
			try{
				LOG.FunctionLog(TAG, "初期表示スレッド", "", "start");
				progressDialog = DlgProgress.newInstance(
						getApplicationContext()
						, ""
						, "PD00A00002I"
						, ""
						, "");
				progressDialog.show(getSupportFragmentManager(), getLocalClassName());
			}catch(Exception e){
				LOG.ErrorLog(TAG, "初期設定スレッド", e);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try{
				// オプション利用可否
				LOG.ProcessLog(TAG, "オプション機能利用可否の取得", "", "");
				// Option availability is fetched before the image data is read.
				ComOther.getOptionUsedOnOff(getApplicationContext());

				// データの検索
				LOG.ProcessLog(TAG, "データ検索", "", "");
				// Count and list are copied from the ComImage singleton; any exception here makes
				// the task return false.
				MaxImageNo = ComImage.getInstance().getImageCount();
				ImageList =  ComImage.getInstance().getImageList();

			}catch(Exception e){
				LOG.ErrorLog(TAG, "初期設定スレッド", e);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try{
				LOG.ProcessLog(TAG, "アクションバーの表示", "", "");
				// The action bar is shown before the result check, so it appears even when loading
				// failed.
				Actionbar.showActionbar(getResources().getString(R.string.ImageView), "1", "0", "0");
				LOG.ProcessLog(TAG, "画像表示", "", "");
				// Runs only when the background load succeeded; otherwise a message is shown.
				if( result == false ){
					progressDialog.close();
					ComMessage.showAlertDialog(
							getApplicationContext(),
							getSupportFragmentManager(),
							"PD00A00010W", null).show();
					return;
				}
				// Exceptions from showData are caught and logged below, and the finally block
				// closes the progress dialog on every path, including the early return.
				showData();

				LOG.FunctionLog(TAG, "初期表示スレッド", "", "end");

			}catch(Exception e){
				LOG.ErrorLog(TAG, "初期設定スレッド", e);
			}finally{
				progressDialog.close();
			}
		}
	}

}
