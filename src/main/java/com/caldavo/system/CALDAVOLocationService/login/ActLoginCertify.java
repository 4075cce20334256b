/*
 * Runs the login screen: it shows company, user and password fields, fills the company and
 * password fields from AppSettings when the auto-login flag is "1", and on the login button runs a
 * background task. That task checks the input, calls the login web service, saves the returned
 * profile into AppSettings, registers the device with the LBS service, then uploads the terminal
 * settings and the app version. Each stage that fails sets a message code that onPostExecute shows
 * in an alert. When every stage succeeds, the business-date selection screen opens, unless the
 * server sent a day count from 1 to 7; then a notice dialog comes first and can lead to a
 * password-change dialog and its own background task. mLimitDays is the state the login task
 * shares with those dialog callbacks.
 */
package com.caldavo.system.CALDAVOLocationService.login;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ActivityTransition;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.lbs.LbsPostDevice;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.ComMessage;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgAlertMessage;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress;
import com.caldavo.system.CALDAVOLocationService.common.message.OnDialogClickListener;
import com.caldavo.system.CALDAVOLocationService.serverapi.LoginCertify;
import com.caldavo.system.CALDAVOLocationService.serverapi.ModifyPassword;
import com.caldavo.system.CALDAVOLocationService.serverapi.UploadApplicationVersion;
import com.caldavo.system.CALDAVOLocationService.serverapi.UploadTerminalSetting;

public class ActLoginCertify extends BaseActivity implements View.OnClickListener, OnDialogClickListener, ComActionbar.OnActionbarClickListener
{

	/**
	 * Day count from the last login response, set to 0 when the response has none; read by the
	 * login task's onPostExecute and by the password dialog's cancel path, which reopens the
	 * notice with the same number.
	 */
	private Integer				mLimitDays				= 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			// These fields are set before super.onCreate, so they already hold this screen's
			// values when the base class's onCreate runs.
			TAG = ActLoginCertify.class.getSimpleName();
			SCREEN_ID = "PLSA01010";
			SCREEN_TYPE = "MAIN";

			super.onCreate(savedInstanceState);
			Actionbar = new ComActionbar(this, "0");
			new asyncInitializing().execute();
		}
		catch (Exception e)
		{
			LOG.ErrorLog(TAG, "初期処理", e);
		}
	}

	/**
	 * Shows a progress dialog and does no real background work, because doInBackground only
	 * returns true; onPostExecute then builds the layout and action bar on the UI thread. The
	 * dialog is closed in finally, so it is dismissed even when the layout step throws.
	 */
	private class asyncInitializing extends AsyncTask<Void, Void, Boolean>
	{
		private DlgProgress	progressDialog	= null;

		@Override
		protected void onPreExecute()
		{
			try
			{
				LOG.FunctionLog(TAG, "初期表示スレッド", "", "start");
				progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I", "", "");
				progressDialog.show(getSupportFragmentManager(), getLocalClassName());
			}
			catch (Exception e)
			{
				LOG.ErrorLog(TAG, "初期表示スレッド", e);
			}
		}

		@Override
		protected Boolean doInBackground(Void... aParam)
		{
			try
			{
				return true;
			}
			catch (Exception e)
			{
				LOG.ErrorLog(TAG, "初期表示スレッド", e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean aResult)
		{
			try
			{
				LOG.ProcessLog(TAG, "レイアウトの設定", "", "");
				setLayout();

				LOG.ProcessLog(TAG, "アクションバーの表示", "", "");
				Actionbar.showActionbar(null, "0", "0", "1");
			}
			catch (Exception e)
			{
				LOG.ErrorLog(TAG, "初期表示スレッド", e);
			}
			finally
			{
				LOG.ProcessLog(TAG, "プログレスダイアログの消去", "", "");
				progressDialog.close();
			}
		}

		/**
		 * Every field is cleared first, then the company ID and password are filled from
		 * AppSettings only when AutoLoginOnOff is exactly "1"; the user ID is always left empty.
		 * The checkbox is unchecked only for "0", so any other value, including "1", shows it
		 * checked.
		 */
		private void setLayout() throws Exception
		{
			try
			{
				setContentView(R.layout.act_login_certify);
				EditText ExtCompanyId = (EditText) findViewById(R.id.ExtCompanyId);
				ExtCompanyId.setText("");
				if (AppSettings.AutoLoginOnOff().equals("1"))
				{
					ExtCompanyId.setText(AppSettings.CompanyId());
				}

				EditText ExtUserId = (EditText) findViewById(R.id.ExtUserId);
				ExtUserId.setText("");

				EditText ExtPassword = (EditText) findViewById(R.id.ExtPassword);
				ExtPassword.setText("");
				if (AppSettings.AutoLoginOnOff().equals("1"))
				{
					ExtPassword.setText(AppSettings.Password());
				}

				Button btnAddComment = (Button) findViewById(R.id.BtnLogin);
				btnAddComment.setOnClickListener(ActLoginCertify.this);

				CheckBox chkAutoLogin = (CheckBox) findViewById(R.id.ChkAutoLogin);
				chkAutoLogin.setOnClickListener(ActLoginCertify.this);
				if (AppSettings.AutoLoginOnOff().equals("0"))
				{
					chkAutoLogin.setChecked(false);
				}
				else
				{
					chkAutoLogin.setChecked(true);
				}
			}
			catch (Exception e)
			{
				throw e;
			}
		}

	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			View _View = findViewById(R.id.lay_login_certify);
			ComOther.cleanupView(_View);
			LOG.ProcessLog(TAG, "画面破棄", "", "Viewのクリンアップ");

			super.onDestroy();
		}
		catch (Exception e)
		{
			LOG.ErrorLog(TAG, "画面破棄", e);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		// The back key sends the whole task to the background instead of finishing this activity;
		// returning true consumes the event so the default back handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			moveTaskToBack(true);
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View argView)
	{
		try
		{
			switch (argView.getId())
			{
				case R.id.BtnLogin:
					LOG.ProcessLog(TAG, "ボタン押下", "", "「ログイン」ボタン");
					// Hides the soft keyboard, through the password field, before the login task
					// starts and shows its progress dialog.
					ComOther.setKeybordOff(this, (EditText) findViewById(R.id.ExtPassword));
					new asyncLoginCertify().execute();
					break;
				case R.id.ChkAutoLogin:
					LOG.ProcessLog(TAG, "ボタン押下", "", "「自動ログイン」チェック");
					ComOther.setKeybordOff(this, (EditText) findViewById(R.id.ExtPassword));
					break;
			}
		}
		catch (Exception e)
		{
			LOG.ErrorLog(TAG, "ボタン押下", e);
		}
	}

	private class asyncLoginCertify extends AsyncTask<Void, Void, Boolean>
	{
		private String		MessageCode		= null;
		private String		mCompanyId		= null;
		private String		mUserId			= null;
		private String		mPasswordInput	= null;
		private boolean		mAutoLogin		= false;
		private DlgProgress	progressDialog	= null;

		@Override
		protected void onPreExecute()
		{
			try
			{
				LOG.FunctionLog(TAG, "ログイン認証スレッド", "", "start");
				// Inputs are copied here on the UI thread because doInBackground runs off it and
				// must not touch views; the background steps use only these copies.
				mCompanyId = ((EditText) findViewById(R.id.ExtCompanyId)).getText().toString();
				mUserId = ((EditText) findViewById(R.id.ExtUserId)).getText().toString();
				mPasswordInput = ((EditText) findViewById(R.id.ExtPassword)).getText().toString();
				mAutoLogin = ((CheckBox) findViewById(R.id.ChkAutoLogin)).isChecked();
				progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I", "", "");
				progressDialog.show(getSupportFragmentManager(), getLocalClassName());
			}
			catch (Exception e)
			{
				LOG.ErrorLog(TAG, "ログイン認証スレッド", e);
			}
		}

		@Override
		protected Boolean doInBackground(Void... aParam)
		{
			try
			{
				LOG.ProcessLog(TAG, "画面入力チェック", "", "");

				String aCompanyId = mCompanyId;
				// Company, user and password are checked in that order, and the first empty one
				// sets its own message code and stops. With all three empty, only the company
				// message is shown.
				if (aCompanyId == null || aCompanyId.length() <= 0)
				{
					MessageCode = "PD00A01004W";
					return false;
				}
				String aUserId = mUserId;
				if (aUserId == null || aUserId.length() <= 0)
				{
					MessageCode = "PD00A01005W";
					return false;
				}
				String aPassword = mPasswordInput;
				if (aPassword == null || aPassword.length() <= 0)
				{
					MessageCode = "PD00A01002W";
					return false;
				}

				LOG.ProcessLog(TAG, "WEBサービス呼び出し（ログイン認証）", "", "");
				LoginCertify.Response LoginCertifyRes = new LoginCertify(AppSettings.WebServiceUrl(), AppSettings.ConnectFlag())
						.Execute(aCompanyId, aUserId, aPassword);
				// A null response or any result code other than "0" fails, except "22": that
				// branch sets a message code but does not return, so the task carries on as for
				// "0". "21" and every other code end the task.
				if (LoginCertifyRes == null || !LoginCertifyRes.ResultCode.equals("0"))
				{
					if (LoginCertifyRes != null && LoginCertifyRes.ResultCode.equals("21"))
					{
						MessageCode = "PD00A01019W";
						LOG.BusinessErrorLog(TAG, "WEBサービス呼び出し（ログイン認証）", MessageCode, "パスワード有効期限切れ");
						return false;
					}
					else if (LoginCertifyRes != null && LoginCertifyRes.ResultCode.equals("22"))
					{
						MessageCode = "PD00A01020Q";
						LOG.BusinessErrorLog(TAG, "WEBサービス呼び出し（ログイン認証）", MessageCode, "パスワード有効期限切れ間近");
					}
					else
					{
						MessageCode = "PD00A01003W";
						LOG.BusinessErrorLog(TAG, "WEBサービス呼び出し（ログイン認証）", MessageCode, "失敗");
						return false;
					}

				}

				// Stores the response profile. Integer.valueOf throws NumberFormatException when
				// PointSendInterval is not numeric, and the outer catch turns that into the
				// generic message code. Values stored before the throw stay stored.
				LOG.ProcessLog(TAG, "アプリケーション設定ファイルの保存", "", "");
				AppSettings.CompanyId(aCompanyId);
				AppSettings.UserId(aUserId);
				AppSettings.UserName(LoginCertifyRes.UserName);
				AppSettings.Password(aPassword);
				AppSettings.PlsKey(LoginCertifyRes.PLSKey);
				AppSettings.LbsRegistrationId(LoginCertifyRes.LbsRegistrationId);
				AppSettings.LbsAuthKey(LoginCertifyRes.LbsAuthKey);
				AppSettings.UserAuthority(LoginCertifyRes.UserAuthority);
				AppSettings.CompanyLat(LoginCertifyRes.CompanyLatitude);
				AppSettings.CompanyLon(LoginCertifyRes.CompanyLongitude);
				AppSettings.StatusNo(LoginCertifyRes.StatusNo);
				AppSettings.CarId(LoginCertifyRes.CarId);
				AppSettings.CarName(LoginCertifyRes.CarName);
				AppSettings.CarNo(LoginCertifyRes.CarNo);
				AppSettings.PointSendInterval(Integer.valueOf(LoginCertifyRes.PointSendInterval));
				AppSettings.MobileId(ComOther.createMobileId(aCompanyId, aUserId));
				AppSettings.UserAuthorityId(LoginCertifyRes.AuthorityId);
				// mLimitDays is written here on the worker thread and read in onPostExecute, which
				// AsyncTask runs after doInBackground returns. A null value becomes 0, so the
				// later range check never unboxes null.
				mLimitDays = LoginCertifyRes.LimitDays;
				if(mLimitDays == null) mLimitDays = 0;
				
				
				LOG.ProcessLog(TAG, "内部データ登録", "", "");
				CarSelectHistory carSelectHistory = new CarSelectHistory();
				carSelectHistory.Insert(getApplicationContext(), LoginCertifyRes.CarId, LoginCertifyRes.CarName, LoginCertifyRes.CarNo);

				// Registration uses the LBS ID just saved from the login response. LbsPostDevice
				// returns a message code, and an empty or whitespace-only result counts as
				// success; any other value stays in MessageCode and is shown to the user.
				if (TextUtils.isEmpty(AppSettings.LbsRegistrationId()))
				{
					MessageCode = "PD00A00012W";
					LOG.BusinessErrorLog(TAG, "WEBサービス呼び出し（LBS端末利用開始登録）", MessageCode, "LbsRegistrationId is null.");
					return false;
				}
				else
				{
					LOG.ProcessLog(TAG, "WEBサービス呼び出し（LBS端末利用開始登録）", "", "");
					MessageCode = new LbsPostDevice(AppSettings.LbsApiUrl()).Execute(getApplicationContext(),AppSettings.LbsRegistrationId(), AppSettings.MobileId());
					if (!TextUtils.isEmpty(MessageCode.trim()))
					{
						LOG.BusinessErrorLog(TAG, "WEBサービス呼び出し（LBS端末利用開始登録）", MessageCode, "失敗");
						return false;
					}
				}

				// The auto-login choice is saved only after login and LBS registration succeed, so
				// a failed attempt keeps the previous setting.
				if (!mAutoLogin)
				{
					AppSettings.AutoLoginOnOff("0");
				}
				else
				{
					AppSettings.AutoLoginOnOff("1");
				}

				// BootFlag changes only from "0" to "1"; any other value is left as it is.
				if (AppSettings.BootFlag().equals("0"))
				{
					AppSettings.BootFlag("1");
				}

				// From here, settings are read through an AppSettings instance built from the
				// application context, while the earlier steps use the static accessors. The
				// request carries only the auto-login value; the other three fields are empty
				// strings.
				AppSettings appSetting = new AppSettings(getApplicationContext());
				UploadTerminalSetting.RequestData uploadTerminalSetteingReq = new UploadTerminalSetting.RequestData();
				uploadTerminalSetteingReq.AutoLoginType = appSetting.AutoLoginOnOff();
				uploadTerminalSetteingReq.StartUpType = "";
				uploadTerminalSetteingReq.InitialDisplayType = "";
				uploadTerminalSetteingReq.ResultCommentInputType = "";

				LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
				UploadTerminalSetting.Response uploadTerminalSetteingRes = new UploadTerminalSetting(appSetting.WebServiceUrl(), appSetting.PlsKey())
						.Execute(uploadTerminalSetteingReq);
				// The version upload runs only after the terminal-setting upload returns "0". A
				// failure in either step sets the same message code, and the task returns true
				// only when both return "0".
				if (uploadTerminalSetteingRes != null && uploadTerminalSetteingRes.ResultCode.equals("0"))
				{
					UploadApplicationVersion.RequestData uploadApplicationVersionReq = new UploadApplicationVersion.RequestData();
					uploadApplicationVersionReq.InstallVersion = appSetting.ApplicationVersion();

					LOG.ProcessLog(TAG, "WEBサービス呼び出し（APPバージョン送信）", "", "");
					UploadApplicationVersion.Response uploadApplicationVersionRes = new UploadApplicationVersion(appSetting.WebServiceUrl(), 
							appSetting.PlsKey()).Execute(uploadApplicationVersionReq);
					if (uploadApplicationVersionRes != null && uploadApplicationVersionRes.ResultCode.equals("0"))
					{
						return true;
					}
					else
					{
						MessageCode = "PD00A01003W";
						LOG.BusinessErrorLog(TAG, "WEBサービス呼び出し（APPバージョン送信）", MessageCode, "失敗");
						return false;
					}
				}
				else
				{
					MessageCode = "PD00A01003W";
					LOG.BusinessErrorLog(TAG, "WEBサービス呼び出し（端末設定情報送信）", MessageCode, "失敗");
					return false;
				}
			}
			catch (Exception e)
			{
				// Any exception from the steps above ends the task with the generic message code.
				// Settings saved before the exception are not rolled back.
				LOG.ErrorLog(TAG, "ログイン認証スレッド", e);
				MessageCode = "PD00A00090W";
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean aResult)
		{
			try
			{
				// On success the progress dialog closes first. A day count from 1 to 7, for
				// example 3, shows the notice, and navigation waits for its callbacks. A count of
				// 0 (which includes a missing value) or 8 goes straight to nextActivity.
				if (aResult)
				{
					progressDialog.close();
					if (mLimitDays >= 1 && mLimitDays <= 7)
					{
						DlgPasswordExpiredNotice   dialog = DlgPasswordExpiredNotice.get(mLimitDays);
						dialog.setOnClickListener(mPasswordExpiredNoticeCallBack);
						dialog.show(getSupportFragmentManager(), "");
						return;
					}
					
					nextActivity();
					LOG.FunctionLog(TAG, "ログイン認証スレッド", "", "end");
				}
				else
				{
					LOG.ProcessLog(TAG, "プログレスダイアログの消去", "", "");
					progressDialog.close();
					// The alert shows whichever message code the failing stage set, including one
					// returned by LbsPostDevice.
					ComMessage.showAlertDialog(getApplicationContext(), getSupportFragmentManager(), MessageCode, null, "").show();
				}
			}
			catch (Exception e)
			{
				LOG.ErrorLog(TAG, "ログイン認証スレッド", e);
			}
		}
	}

	@Override
	public void onActionbarBackClick()
	{
		super.onActionbarBackClick();
	}

	@Override
	public void onOKClick(String argFunction)
	{
		super.onOKClick(argFunction);
	}

	@Override
	public void onCancelClick(String argFunction)
	{
		super.onCancelClick(argFunction);
	}

	@Override
	public void onSendReportClick(String argFunction)
	{
		super.onSendReportClick(argFunction);
	}
	@Override
	public void onRebootClick(String argFunction)
	{
		super.onRebootClick(argFunction);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Finishes this activity so it leaves the back stack, then starts the business-date screen and
	 * applies transition style 1. Exceptions are only printed, so a failure here leaves the user
	 * on no new screen.
	 */
	private void nextActivity()
	{
		try
		{
			LOG.ProcessLog(TAG, "「営業日選択」画面へ遷移", "", "");
			Intent intent = ActBusinessDateSelect.createIntent(ActLoginCertify.this);
			finish();
			startActivity(intent);
			ActivityTransition.overridePendingTransition(this, 1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	
	/**
	 * "Modify password" opens an empty password dialog; OK goes on to the next screen without
	 * changing the password.
	 */
	private DlgPasswordExpiredNotice.OnClickListener		mPasswordExpiredNoticeCallBack	= new DlgPasswordExpiredNotice.OnClickListener()
	{
		@Override
		public void onModifyPasswordClick()
		{
			try
			{
				DlgModifyPassword dialog = DlgModifyPassword.get("", "");
				dialog.setOnClickListener(mModifyPasswordCallBack);
				dialog.show(getSupportFragmentManager(), "");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onOkClick()
		{
			try
			{
				nextActivity();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Register passes the stored user ID and both entries to asyncModifyPassword. Cancel reopens
	 * the notice with the same mLimitDays, so the user moves between the two dialogs until
	 * proceeding or changing the password.
	 */
	private DlgModifyPassword.OnClickListener mModifyPasswordCallBack = new DlgModifyPassword.OnClickListener()
	{
		@Override
		public void onRegistClick(String password, String confirmPassword)
		{
			try
			{
				new asyncModifyPassword().execute(AppSettings.UserId(), password, confirmPassword);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onCancelClick()
		{
			try
			{
				DlgPasswordExpiredNotice dialog = DlgPasswordExpiredNotice.get(mLimitDays);
				dialog.setOnClickListener(mPasswordExpiredNoticeCallBack);
				dialog.show(getSupportFragmentManager(), "");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
	};
	
	/**
	 * Takes its params in the order user ID, new password, confirmation. It checks for an empty
	 * password, then an empty confirmation, then a mismatch, and only then calls the server. The
	 * stored password changes only when the server returns "0".
	 */
	private class asyncModifyPassword extends AsyncTask<String, Void, Boolean>
	{
		private String    mMessageCode  = null;
		private String[]  mReplaceString= null;
		private DlgProgress mProgressDialog = null;
		private String		mPassword =  null;
		private String		mConfirm_password = null;
		
		@Override
		protected void onPreExecute(){
			try{
				LOG.FunctionLog(TAG, "パスワード変更スレッド", "", "start");

				mProgressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I", "", "");
				mProgressDialog.show(getSupportFragmentManager(),getLocalClassName());
			}
			catch(Exception e){
				LOG.ErrorLog(TAG, "パスワード変更スレッド", e);
			}
		}
		
		@Override
		protected Boolean doInBackground(String... aParam){
			try{
				String userId  = aParam[0];
				mPassword = aParam[1];
				mConfirm_password = aParam[2];
				// Both empty checks use one message code plus a replacement string naming the
				// field; the mismatch and server-failure codes leave mReplaceString null.
				if(TextUtils.isEmpty(mPassword)){
					mMessageCode = "PD00A00003W";
			        mReplaceString = new String[]{"パスワード"};
					return false;
				}
				if (TextUtils.isEmpty(mConfirm_password))
				{
					mMessageCode = "PD00A00003W";
					mReplaceString = new String[] { "パスワード（確認）" };
					return false;
				}
				if(!mPassword.equals(mConfirm_password)){
                    mMessageCode="PD00A01021W";
					return false;
				}
				LOG.ProcessLog(TAG, "WEBサービス呼び出し（パスワード変更）", "", "");
				ModifyPassword.Response  modifyPasswordRes = new ModifyPassword(AppSettings.WebServiceUrl(),AppSettings.PlsKey()).Execute(userId, mPassword);
				if(modifyPasswordRes == null || !modifyPasswordRes.ResultCode.equals("0")){
                      mMessageCode ="PD00A00010W";
					LOG.BusinessErrorLog(TAG, "WEBサービス呼び出し（パスワード変更）", mMessageCode, "失敗");
					return false;
				}
				LOG.ProcessLog(TAG, "パスワード保存", "" ,"");
				// Updating the stored password keeps it the same as the server copy, so the next
				// auto-login prefill uses the new password.
				AppSettings.Password(mPassword);

				return true;
			}
			catch(Exception e){
				LOG.ErrorLog(TAG, "パスワード変更スレッド", e);
            	mMessageCode = "PD00A00090W";
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean aResult){
			try{
				// On success the next screen opens. On failure, the alert's OK reopens the
				// password dialog filled with the entries just tried, so the user can correct
				// them; cancel simply closes the alert.
				mProgressDialog.close();
				if(aResult){
					nextActivity();
				}
				else
				{
					DlgAlertMessage alertDialog = DlgAlertMessage.get(mMessageCode, null, mReplaceString);
					alertDialog.setOnClickListener(new DlgAlertMessage.OnClickListener()
					{
						@Override
						public void onOkClick(String argFunction)
						{
							DlgModifyPassword dialog = DlgModifyPassword.get(mPassword, mConfirm_password);
							dialog.setOnClickListener(mModifyPasswordCallBack);
							dialog.show(getSupportFragmentManager(), "");
						}

						@Override
						public void onCancelClick(String argFunction)
						{
						}
					});
					alertDialog.show(getSupportFragmentManager(), "");
				}
			}
			catch(Exception e){
				LOG.ErrorLog(TAG, "パスワード変更スレッド", e);
			}finally{
				LOG.FunctionLog(TAG, "パスワード変更スレッド", "", "end");
			}
		}
	}	
}
