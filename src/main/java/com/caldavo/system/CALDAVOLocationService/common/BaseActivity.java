/*
 * Serves as the base screen for the app's activities. It sets the window to show over the lock
 * screen, builds the option menu from the login state, maps the back key by SCREEN_TYPE and
 * SCREEN_ID, and handles center pushes and notice taps. onResume registers the activity in front
 * as the listener for both, so onCenterpush reaches whichever screen was resumed last.
 * onCenterpush dispatches on the first three characters of the payload to AsyncTasks. Each task
 * cuts a fixed-width string into fields and does its downloads or storage in doInBackground. It
 * then shows dialogs or notices, mostly in onPostExecute, and setScreenLock keeps the display
 * awake around each notice.
 */
package com.caldavo.system.CALDAVOLocationService.common;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.ELTEVAN.tracking.App;
import com.ELTEVAN.tracking.lib.DeviceLocation;
import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.DlgInputStatusComment;
import com.caldavo.system.CALDAVOLocationService.common.lbs.ComLBSOperator;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.ComMessage;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgReceiveMessage;
import com.caldavo.system.CALDAVOLocationService.common.message.OnDialogClickListener;
import com.caldavo.system.CALDAVOLocationService.location.TerminalLocation;
import com.caldavo.system.CALDAVOLocationService.login.CarSelectHistory;
import com.caldavo.system.CALDAVOLocationService.login.VersionUp;
import com.caldavo.system.CALDAVOLocationService.logout.ComLogout;
import com.caldavo.system.CALDAVOLocationService.logout.OnLogoutClickListener;
import com.caldavo.system.CALDAVOLocationService.message.ActMessageList;
import com.caldavo.system.CALDAVOLocationService.receiver.RecNotificationTap;
import com.caldavo.system.CALDAVOLocationService.schedule.ActScheduleDetails;
import com.caldavo.system.CALDAVOLocationService.schedule.ActScheduleList;
import com.caldavo.system.CALDAVOLocationService.schedule.ComSchedule;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadSchedule;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadTerminalSetting;
import com.caldavo.system.CALDAVOLocationService.serverapi.SendWarningRelease;
import com.caldavo.system.CALDAVOLocationService.serverapi.UploadForcedLogfile;
import com.caldavo.system.CALDAVOLocationService.tempsensor.ActTempSensor;
import com.caldavo.system.CALDAVOLocationService.tempsensor.TempSensor;
import com.caldavo.system.CALDAVOLocationService.tempsensor.TempSensorType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/*****************************************************************************
 * 基底Activityクラス
 ****************************************************************************/
public class BaseActivity
        extends FragmentActivity
        implements View.OnClickListener, OnDialogClickListener, ComActionbar.OnActionbarClickListener, ComLBSOperator.OnCenterPushListener, RecNotificationTap.OnTapNotificationListener, DlgInputStatusComment.OnStatusCommentClickListener, OnLogoutClickListener, OnNotificationClickListener
{
	/**
	 * An instance field set to BaseActivity's simple name, so log lines written from a subclass
	 * carry this name unless the subclass assigns TAG again.
	 */
	protected  String     TAG             = BaseActivity.class.getSimpleName();         // TAG名
	/**
	 * Empty by default, which matches none of the IDs tested in onKeyDown, so the back key on a
	 * MAIN screen with this default moves the task to the background.
	 */
	protected  String     SCREEN_ID       = "";                                         // 画面ID
	/**
	 * Only the value "MAIN" is ever tested. Any other value means the option menu gets no items
	 * inflated and the back key finishes the activity.
	 */
	protected  String     SCREEN_TYPE     = "MAIN";                                     // 画面タイプ
	/**
	 * Created in onCreate and read by onResume, the option menu and several push tasks. It stays
	 * null if anything before or inside its construction throws in onCreate.
	 */
	protected  AppSettings     AppSettings     = null;                                       // アプリケーション設定
	/**
	 * Only read in this class: by the S03 push path and by onStatusCommentOkClick. If it is still
	 * null there, the call ends in that method's catch and is only logged.
	 */
	protected  ComActionbar    Actionbar       = null;                                       // アクションバー

	protected boolean WarningStartup = false;
	int RingerMode = AudioManager.RINGER_MODE_NORMAL;
	/** 画面点灯用ウェイクロック (held from setScreenLock(false) until setScreenLock(true)) */
	private PowerManager.WakeLock ScreenWakeLock = null;

	public ComActionbar getActionbar() { return (Actionbar); }
	
    /*****************************************************************************
	 * 初期処理
	 * 
	 * @param  savedInstanceState = 
	 ****************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		// Any exception from super.onCreate, the window flags or the settings object is only
		// logged. The activity carries on, possibly with AppSettings still null.
		try
		{
			// The window flags below are added in onCreate, before any content is shown. This lets
			// the activity dismiss the keyguard, appear over the lock screen and switch the
			// display on when it is started while the device is locked.
			super.onCreate(savedInstanceState);

			//---------------------------------------------------------------------------------
			// ウィンドウフラグの設定（ロック画面上での表示・画面点灯）
			//---------------------------------------------------------------------------------
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

			//---------------------------------------------------------------------------------
			// アプリケーション設定
			//---------------------------------------------------------------------------------
			AppSettings = new AppSettings(this);


		}
		catch (Exception e)
		{
			LOG.ErrorLog(TAG, "初期処理", e);
		}
    }

	@Override
	protected void onResume()
	{
		Log.v(TAG, "onResume");
		super.onResume();
		// Set on every resume, so the screen in front gets the pushes and notice taps, also after
		// going back to it.
		//---------------------------------------------------------------------------------
		// 位置情報操作共通処理のイベントを接続（PUSH通知用）
		//---------------------------------------------------------------------------------
		ComLBSOperator.getInstance().setCenterpushListener(this);

		//---------------------------------------------------------------------------------
		// 通知バーのイベントを接続
		//---------------------------------------------------------------------------------
		RecNotificationTap.listener = this;
		// Checked on every resume. When AppSettings reports that the overlay settings screen
		// should be opened, that screen is started on top of this activity. A null intent skips
		// the move.
		if(AppSettings.shouldMoveToOverlaySettingsScreen()) {
			Intent intent = AppSettings.getOverlayIntent();
			if (intent != null) {
				LOG.ProcessLog(TAG, "Overlay設定", "", "Overlay設定画面へ遷移");
				startActivity(intent);
			}

		}
	}

	/**
	 * onPause, onStop and onDestroy only log and call super. The push and tap listeners set in
	 * onResume are not cleared, so they keep pointing at the last resumed activity.
	 */
	@Override
	protected void onPause()
	{
		Log.v(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		Log.v(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		Log.v(TAG, "onDestroy");
		super.onDestroy();
	}

	/*****************************************************************************
	 * オプションメニューの作成
	 * 
	 * @param menu = 
	 * @return ユーザ操作あり
	 ****************************************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true so the menu can show. Screens whose SCREEN_TYPE is not MAIN get an empty
		// menu. false is returned only after an exception, for example a null LogInOut value.
		try
		{
			//---------------------------------------------------------------------------------
			// 基底処理
			//---------------------------------------------------------------------------------
			super.onCreateOptionsMenu(menu);
		
			//---------------------------------------------------------------------------------
			// メニューリソースをメニューに流し込み
			//---------------------------------------------------------------------------------
			if (SCREEN_TYPE.equals("MAIN"))
			{
				//---------------------------------------------------------------------------------
				// オプションメニューの作成
				//---------------------------------------------------------------------------------
				LOG.ProcessLog(TAG, "オプションメニューの作成", "", "オプションメニュー表示");
				// The items below are shown or hidden after inflation. Items not named in the
				// following code keep the visibility set in the menu resource.
				getMenuInflater().inflate(R.menu.optionmenu_normal, menu);
				
				//---------------------------------------------------------------------------------
				// 各種メニュー制御
				//---------------------------------------------------------------------------------
				String strLogInOut = AppSettings.LogInOut();
				// A login value of "0" hides the six screen items at once. Any other value,
				// including an unexpected one, counts as logged in.
				if(strLogInOut.equals("0")) {
					//未ログイン
					menu.findItem(R.id.item_optionmenu_schedule).setVisible(false);
					menu.findItem(R.id.item_optionmenu_map).setVisible(false);
					menu.findItem(R.id.item_optionmenu_message).setVisible(false);
					menu.findItem(R.id.item_optionmenu_temperature_sensor).setVisible(false);
					menu.findItem(R.id.item_optionmenu_application_settings).setVisible(false);
					menu.findItem(R.id.item_optionmenu_topmenu).setVisible(false);
				} else {
					// When logged in, only the schedule item depends on the shared
					// ComOther.OptionValidOnOff2 flag. The value "0" hides it and anything else
					// leaves it as inflated.
					if(ComOther.OptionValidOnOff2.equals("0")) {
						menu.findItem(R.id.item_optionmenu_schedule).setVisible(false);
					}
				}
			}
		
			return (true);
		
		}
		catch (Exception e)
		{
			//---------------------------------------------------------------------------------
			// ログに出力
			//---------------------------------------------------------------------------------
			LOG.ErrorLog(TAG, "オプションメニューの作成", e);
		
			return (false);
		}
	}

	/*****************************************************************************
	 * オプションメニューの選択
	 * 
	 * @param item = メニューアイテム
	 * @return ユーザ操作あり
	 ****************************************************************************/
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		try
		{
			//---------------------------------------------------------------------------------
			// メニューアイテム毎の分岐
			//---------------------------------------------------------------------------------
			switch (item.getItemId())
			{
				// Every menu transition passes 2 as its second argument, while the back key paths
				// pass 3 and action bar back also passes 3. What each value does is decided inside
				// ActivityTransition.
				case R.id.item_optionmenu_topmenu:
					ActivityTransition.showTopMenu(this, 2);
					return (true);

				case R.id.item_optionmenu_schedule:
					ActivityTransition.showSchedule(this, 2);
					return (true);

				case R.id.item_optionmenu_map:
					ActivityTransition.showMap(this, 2);
					return (true);

				case R.id.item_optionmenu_message:
					ActivityTransition.showMessage(this, 2);
					return (true);

				case R.id.item_optionmenu_temperature_sensor:
					ActivityTransition.showTempSensor(this, 2);
					return (true);

				case R.id.item_optionmenu_application_settings:
					ActivityTransition.showApplicationSettings(this, 2);
					return (true);

				case R.id.item_optionmenu_logout:
					ActivityTransition.showLogout(this, 2);
					return (true);

				// Unknown item ids return false so the framework or an overriding subclass can
				// still handle them.
				default:
					return (false);
			}
		
		}
		catch (Exception e)
		{
			LOG.ErrorLog(TAG, "オプションメニューの選択", e);
			return (false);
		}
	}

	/*****************************************************************************
	 * ハードウェアキー押下
	 * 
	 * @param keyCode = キーコード
	 * @param event = キーイベント
	 * @return ユーザ操作あり
	 ****************************************************************************/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		try
		{
			//---------------------------------------------------------------------------------
			// ボタン毎の分岐
			//---------------------------------------------------------------------------------
			switch (keyCode)
			{
				// Back on a MAIN screen is always consumed here. Each of the seven listed screen
				// IDs goes to the top menu. Every other ID, including the empty default, moves the
				// whole task to the background and does not finish the activity.
				case	KeyEvent.KEYCODE_BACK:
					//---------------------------------------------------------------------------------
					// ログ出力
					//---------------------------------------------------------------------------------
					LOG.ProcessLog(TAG, "ハードウェアキー押下", "", "バックボタン");
					
					//---------------------------------------------------------------------------------
					// 画面種別による分岐
					//---------------------------------------------------------------------------------
					if (SCREEN_TYPE.equals("MAIN"))
					{
						//---------------------------------------------------------------------------------
						// 画面IDによる分岐
						//---------------------------------------------------------------------------------
						if (SCREEN_ID.equals("PLSA05010"))
						{
							ActivityTransition.showTopMenu(this, 3);
						}
						else if (SCREEN_ID.equals("PLSA01070"))
						{
							ActivityTransition.showTopMenu(this, 3);
						}
						else if (SCREEN_ID.equals("PLSA04010"))
						{
							ActivityTransition.showTopMenu(this, 3);
						}
						else if (SCREEN_ID.equals("PLSA02010"))
						{
							ActivityTransition.showTopMenu(this, 3);
						}
						else if (SCREEN_ID.equals("PLSA08410"))
						{
							ActivityTransition.showTopMenu(this, 3);
						}
						else if (SCREEN_ID.equals("PLSA00610"))
						{
							ActivityTransition.showTopMenu(this, 3);
						}
						else if (SCREEN_ID.equals("PLSA05060"))
						{
							ActivityTransition.showTopMenu(this, 3);
						}
						else
						{
							moveTaskToBack(true);    // 最小化
						}
						
						//---------------------------------------------------------------------------------
						// イベント処理終了
						//---------------------------------------------------------------------------------
						return (true);
					}
					else
					{
						//---------------------------------------------------------------------------------
						// 前画面を表示
						//---------------------------------------------------------------------------------
						finish();
						// Non-MAIN screens finish. PLSA08310 alone uses transition type 0 and
						// every other ID uses 3. There is no return on this path, so it falls out
						// of the switch, writes the "other key" log below and then calls
						// super.onKeyDown as well.
						if (SCREEN_ID.equals("PLSA08310"))
						{
							ActivityTransition.overridePendingTransition(this, 0);
						}
						else
						{
							ActivityTransition.overridePendingTransition(this, 3);
						}
					}
			}
			
			//---------------------------------------------------------------------------------
			// ログ出力
			//---------------------------------------------------------------------------------
			LOG.ProcessLog(TAG, "ハードウェアキー押下", "", "バックボタン以外");
		
		}
		catch (Exception e)
		{
			LOG.ErrorLog(TAG, "ハードウェアキー押下", e);
			return (false);
		}

		// Reached for every key other than back, and for back on non-MAIN screens. The framework's
		// default handling applies in both cases.
		return super.onKeyDown(keyCode, event);
	}

	/*****************************************************************************
	 * アクションバー(戻るボタン)押下：OnActionbarClickListener
	 ****************************************************************************/
	@Override
	public void onActionbarBackClick()
	{
		// Action bar back always finishes with transition 3, whatever SCREEN_TYPE and SCREEN_ID
		// hold. This differs from the hardware back key, which depends on both.
		try
		{
			//---------------------------------------------------------------------------------
			// ログ出力
			//---------------------------------------------------------------------------------
			LOG.ProcessLog(TAG, "画面消去", "", "");
		
			//---------------------------------------------------------------------------------
			// 画面消去
			//---------------------------------------------------------------------------------
			finish();
			ActivityTransition.overridePendingTransition(this, 3);
		}
		catch (Exception e)
		{
			LOG.ErrorLog(TAG, "アクションバー(戻るボタン)押下", e);
		}
	}

	/*****************************************************************************
	 * リターン受信
	 ****************************************************************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try
		{
			// Forwarding to super lets FragmentActivity pass results on to its fragments. An
			// exception is only logged.
			super.onActivityResult(requestCode, resultCode, data);
		}
		catch (Exception e) {
			LOG.ErrorLog(TAG, "遷移先Activityからのリターン", e);
		}
	}
	

    /*****************************************************************************
	 * ステータスNoの取得
	 * 
	 * @param ResultStatusNo = 報告値ステータス
	 ****************************************************************************/
	public String getStatusNo(String ResultStatusNo) throws Exception 
	{
		// Looks up the StatusNo that M_STATUS maps to the given reported status value. It returns
		// the first matching row's StatusNo, or null when no row matches. StatusName is selected
		// but not read. Unlike most methods here, exceptions propagate to the caller.
		SQLiteDatabase objDatabase = null;
		Cursor cur = null; 
		try
		{
			//InnerDB接続処理
			SQLiteOpenHelper helper = null ;
			helper = new ComSQLite(getApplicationContext());
			objDatabase = helper.getReadableDatabase();
			// The reported value is bound through the ? placeholder, so its text never becomes
			// part of the SQL statement.
			String strSql =  "SELECT" + "\n" +
								"    StatusNo" + "\n" +
								",   StatusName" + "\n" +
								"FROM" + "\n" +
						        "    M_STATUS" + "\n" +
						        "WHERE" + "\n" +
						        "    ResultStatusNo = ?";
			cur = objDatabase.rawQuery(strSql, new String[]{ResultStatusNo} );
			String rtnStatusNo = null;
			if (cur.moveToFirst()) 
			{ 
				rtnStatusNo = cur.getString(cur.getColumnIndex("StatusNo"));           	
			}
			return rtnStatusNo;
		}
	    finally
	    {
	    	// The finally block releases the database and the cursor whether the lookup returns
	    	// normally or throws.
	    	if (objDatabase != null && objDatabase.isOpen()) {
	    		objDatabase.close();
	    	}
	    	if (cur != null && !cur.isClosed()) {
	    		cur.close();
	    	}
	    }
	}

	/*****************************************************************************
	 * ステータスの受信
	 ****************************************************************************/
	public interface ReceiveStatus
	{
		void onReceiveStatus(String contents);
	}
	/**
	 * Static, so one listener is shared by every BaseActivity instance. The last
	 * setReceiveStatusListener call wins, and the listener remains set after the screen that set
	 * it is gone.
	 */
	private static ReceiveStatus ReceiveStatusListener;

	public void setReceiveStatusListener(ReceiveStatus l) {
		ReceiveStatusListener = l;
	}

	/*****************************************************************************
	 * 通知バー表示（警報用）
	 ****************************************************************************/
	private void setNotificationForWarning(int WarningNo, String Title, String Message, String GroupId) 
	{
		// Wakes the screen, posts one notice whose type string and icon come from the warning
		// number, then releases the wake lock. A number that matches no constant still posts a
		// notice, with an empty type and icon 0.
		try
		{
			setScreenLock(false);
			String strType = "";
			boolean blnOnGoing = false;
			int iconId = 0;
			// Collision, fall and overturn share type "Warning" with the danger icon. Sudden
			// braking, overspeed, delay, position and delay forecast also use "Warning" but with
			// the alert icon.
			if(WarningNo == Const.WARNING_NO_COLLISION) {//衝突警報
				strType = "Warning";
				iconId = R.drawable.ic_dialog_danger;
		    	
			} else if(WarningNo == Const.WARNING_NO_FALL) {//落下警報
				strType = "Warning";
				iconId = R.drawable.ic_dialog_danger;

		    } else if(WarningNo == Const.WARNING_NO_OVERTURN) {//横転警報
		    	strType = "Warning";
				iconId = R.drawable.ic_dialog_danger;

		    } else if(WarningNo == Const.WARNING_NO_LONGSTOP) {//長時間停止警報
		    	// Only the long-stop warning makes the notice ongoing. Long stop, worker emergency
		    	// and temperature rise each get a type string of their own. None of the warning
		    	// types is one that onTapNotification routes.
		    	blnOnGoing = true;
		    	strType = "LongStop";
				iconId = R.drawable.ic_dialog_danger;

		    } else if(WarningNo == Const.WARNING_NO_WORKER_EMERGENCY) {//作業者緊急警報
		    	strType = "WorkerEmergency";
				iconId = R.drawable.ic_dialog_danger;

		    } else if(WarningNo == Const.WARNING_NO_TEMPERATURE_RISE) {//温度上昇警報
		    	strType = "TemperatureRise";
				iconId = R.drawable.ic_dialog_danger;

		    } else if(WarningNo == Const.WARNING_NO_SUDDEN_BRAKING) {//急ブレーキ
		    	strType = "Warning";
				iconId = R.drawable.ic_dialog_alert;

		    } else if(WarningNo == Const.WARNING_NO_OVERSPEED) {//速度 超過
		    	strType = "Warning";
				iconId = R.drawable.ic_dialog_alert;

		    } else if(WarningNo == Const.WARNING_NO_DELAY) {//遅延
		    	strType = "Warning";
				iconId = R.drawable.ic_dialog_alert;

		    } else if(WarningNo == Const.WARNING_NO_POSITION_FRAUD) {//誤配
		    	strType = "Warning";
				iconId = R.drawable.ic_dialog_alert;

		    } else if(WarningNo == Const.WARNING_NO_DELAY_FORECAST) {//到着遅延予測
		    	strType = "Warning";
				iconId = R.drawable.ic_dialog_alert;

		    }
			
			// GroupId is passed through unchanged. In asyncReceiveWarning only the long-stop case
			// supplies a non-empty value.
			NotificationUtils.setNotice(this, Title, Message, iconId, strType, blnOnGoing, GroupId);
			setScreenLock(true);
		}
		catch (Exception e) 
		{
			LOG.ErrorLog(TAG, "通知バー表示（警報用）", e);
		}
	}

	/*****************************************************************************
	 * 通知バー表示（メッセージ用）
	 ****************************************************************************/
	private int setNotificationForMessage(String Title, String Message)
	{
		// Returns the id from NotificationUtils.setNotice, or -1 after an exception. The tone
		// plays only for ids of 0 or more, so a negative id from setNotice also stays silent.
		try
		{
			setScreenLock(false);
			int Id = NotificationUtils.setNotice(this, Title, Message, R.drawable.ic_email, "Message", false, "");
			if(Id >= 0) 
			{
				Ringtone();
			}
			setScreenLock(true);
			return(Id);
		}
		catch (Exception e)
		{
			LOG.ErrorLog(TAG, "通知バー表示（メッセージ用）", e);
		}
		return(-1);
	}

	/*****************************************************************************
	 * 通知バー表示（スケジュール用）
	 ****************************************************************************/
	private void setNotificationForSchedule(String Title, String Message, String GroupId) 
	{
		// Called from asyncReceiveSchedule.doInBackground, so unlike the warning and message
		// helpers it runs on the task's worker thread.
		try
		{
			setScreenLock(false);
			NotificationUtils.setNotice(this, Title, Message, R.drawable.ic_schedule_change, "Schedule", false, GroupId);
			setScreenLock(true);
		}
		catch (Exception e) 
		{
			LOG.ErrorLog(TAG, "通知バー表示（スケジュール用）", e);
		}
	}

	/*****************************************************************************
	 * 着信音鳴動
	 ****************************************************************************/
	private void Ringtone() 
	{
		try
		{
			// Plays on the system stream at the generator's maximum volume. The tone type is
			// passed to startTone below as a raw int.
			final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
			// Three 1000 ms tones, each followed by a 1000 ms sleep, take about three seconds. They
			// play on a thread of their own, as the caller is the UI thread of onPostExecute.
			new Thread(new Runnable() {
				@Override
				public void run() {
					for(int i=1; i <= 3; i++) 
					{
						toneGenerator.startTone(87, 1000);
						try 
						{
							Thread.sleep(1000);
						} 
						catch (InterruptedException e) 
						{
							// An interrupt only prints the stack trace and the loop goes on. The
							// thread therefore always runs through all three iterations.
							e.printStackTrace();
						}	
					}
				}
			}).start();
		}
		catch (Exception e)
		{
			LOG.ErrorLog(TAG, "着信音鳴動", e);
		}
	}
	
	/*****************************************************************************
	 * スクリーンロック解除
	 ****************************************************************************/
	@SuppressWarnings("deprecation")
	private void setScreenLock(boolean blnScreenOff) 
	{
		// false acquires a wake lock that wakes the screen and disables the keyguard. true releases
		// that wake lock again.
		if (blnScreenOff == false )
		{
			try
			{
				// Each false call creates a new wake lock and stores it here, replacing any
				// earlier reference. Only the lock stored last is released by the next true call.
				PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
				ScreenWakeLock = pm
						.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP
								| PowerManager.ON_AFTER_RELEASE, "disableLock");
				// SCREEN_DIM_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the display on when
				// acquired. ON_AFTER_RELEASE keeps it lit briefly after release, so a notice
				// posted between the false and true calls can be seen.
				ScreenWakeLock.acquire();
	
				KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
				KeyguardManager.KeyguardLock kl = km
						.newKeyguardLock("disableLock");
				kl.disableKeyguard();
			}
			catch (Exception e)
			{
				LOG.ErrorLog(TAG, "スクリーンロック／解除", e);
			}
		}
		else if (ScreenWakeLock != null && ScreenWakeLock.isHeld())
		{
			// The isHeld check turns a true call made with no lock held, or a repeated true call,
			// into a no-op.
			ScreenWakeLock.release();
		}
	}

	/*****************************************************************************
	 * センタープッシュ受信イベント：OnCenterPushListener
	 * 
	 * @param centerPushId = センタープッシュID
	 * @param contents = 受信内容（先頭3文字が種別）
	 ****************************************************************************/
	@Override
	public void onCenterpush(String centerPushId, String contents)
	{
		// A payload shorter than three characters makes substring throw. The catch logs it and
		// nothing is dispatched. An unknown prefix matches no branch and is ignored without any
		// log beyond the first line.
		try
		{
			LOG.ProcessLog(TAG, "センタープッシュ受信イベント", "", "centerPushId=" + centerPushId + ", contents=" + contents);

			//---------------------------------------------------------------------------------
			// 種別毎の分岐
			//---------------------------------------------------------------------------------
			if (contents.substring(0, 3).equals("E01"))
			{
				LOG.ProcessLog(TAG, "センタープッシュ受信", "", "強制ログアウト　centerPushId=" + centerPushId + ", contents=" + contents);
				new ComLogout().Logout(this, "1");
			}
			else if (contents.substring(0, 3).equals("M01"))
			{
				LOG.ProcessLog(TAG, "センタープッシュ受信", "", "メッセージ受信　centerPushId=" + centerPushId + ", contents=" + contents);
				new asyncReceiveMessage().execute(contents);
			}
			else if (contents.substring(0, 3).equals("S01"))
			{
				LOG.ProcessLog(TAG, "センタープッシュ受信", "", "スケジュール受信　centerPushId=" + centerPushId + ", contents=" + contents);
				new asyncReceiveSchedule().execute(contents);
			}
			else if (contents.substring(0, 3).equals("S02"))
			{
				LOG.ProcessLog(TAG, "センタープッシュ受信", "", "スケジュール受信　centerPushId=" + centerPushId + ", contents=" + contents);
				// S01 and S02 use the same task. asyncReceiveSchedule reads the prefix again to
				// choose between its two layouts.
				new asyncReceiveSchedule().execute(contents);
			}
			else if (contents.substring(0, 3).equals("W01"))
			{
				LOG.ProcessLog(TAG, "センタープッシュ受信", "", "警報受信　centerPushId=" + centerPushId + ", contents=" + contents);
				new asyncReceiveWarning().execute(contents);
			}
			else if (contents.substring(0, 3).equals("S03"))
			{
				LOG.ProcessLog(TAG, "センタープッシュ受信", "", "ステータス自動設定　centerPushId=" + centerPushId + ", contents=" + contents);

				//---------------------------------------------------------------------------------
				// 最前面の画面による分岐
				//---------------------------------------------------------------------------------
				ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
				// The class of the top activity in the top running task decides the outcome. With
				// the schedule list or details screen in front, the raw payload goes to the shared
				// listener. Otherwise the status is applied here.
				String className = manager.getRunningTasks(1).get(0).topActivity.getClassName();
				if (className.equals(ActScheduleList.class.getCanonicalName()))
				{
					// If one of those two screens is in front but no listener has been registered,
					// the push is dropped.
					if (ReceiveStatusListener == null) {
						return;
					}
					ReceiveStatusListener.onReceiveStatus(contents);
				}
				else if (className.equals(ActScheduleDetails.class.getCanonicalName()))
				{
					if (ReceiveStatusListener == null) {
						return;
					}
					ReceiveStatusListener.onReceiveStatus(contents);
				}
				else
				{
					//---------------------------------------------------------------------------------
					// スケジュールを再取得（通知なし）し、ステータスを更新
					//---------------------------------------------------------------------------------
					String strBusinessDate = contents.substring(3, 11);
					// Characters 3 to 10 hold the business date and character 20 holds the status
					// number. Example: "S03", then 12345678, nine filler characters and "5" give
					// "S02123456780" and status "5". The trailing "0" makes the schedule task
					// download without posting a notice.
					String strStatusNo = contents.substring(20, 21);
					String strScheduleContents = "S02" + strBusinessDate + "0";
					new asyncReceiveSchedule().execute(strScheduleContents);
					// The status is stored and the action bar refreshed at once, while the
					// schedule download is still running in the background. The two can therefore
					// finish in either order.
					AppSettings.StatusNo(strStatusNo);
					Actionbar.setStatusData();
				}
			}
			else if (contents.substring(0, 3).equals("E02"))
			{
				LOG.ProcessLog(TAG, "センタープッシュ受信", "", "ログアウト確認　centerPushId=" + centerPushId + ", contents=" + contents);
				// Unlike E01, E02 does not log out directly. It goes through
				// ComLogout.LogoutConfirm with "2".
				new ComLogout().LogoutConfirm(this, "2");
			}
			else if (contents.substring(0, 3).equals("C01"))
			{
				LOG.ProcessLog(TAG, "センタープッシュ受信", "", "車両変更受信　centerPushId=" + centerPushId + ", contents=" + contents);
				new asyncReceiveCarInfo().execute(contents);
			}
			else if (contents.substring(0, 3).equals("T01"))
			{
				LOG.ProcessLog(TAG, "センタープッシュ受信", "", "端末設定情報変更　centerPushId=" + centerPushId + ", contents=" + contents);
				// T01 and E03 ignore everything after the prefix. Their tasks take no parameters.
				new asyncTerminalSettings().execute();
			}
			else if (contents.substring(0, 3).equals("E03"))
			{
				LOG.ProcessLog(TAG, "センタープッシュ受信", "", "強制アップデート　centerPushId=" + centerPushId + ", contents=" + contents);
				new asyncForceUpdate().execute();
			}
			else if (contents.substring(0, 3).equals("L01"))
			{
				LOG.ProcessLog(TAG, "センタープッシュ受信", "", "強制ログ送信　centerPushId=" + centerPushId + ", contents=" + contents);
				// L01 passes the whole payload, and asyncForceUploadLog checks its exact length
				// before using it.
				new asyncForceUploadLog().execute(contents);
			}
		}
		catch (Exception e)
		{
			LOG.ErrorLog(TAG, "センタープッシュ受信", e);
		}
	}
	
	/*****************************************************************************
	 * 受信処理スレッド
	 ****************************************************************************/
	//① 警報
	private class asyncReceiveWarning extends AsyncTask<String, Integer, Boolean> 
	{
		int ringerMode = AudioManager.RINGER_MODE_NORMAL;                   // 音モード
		Vibrator vib = null;                                                // バイブレータ
		ToneGenerator toneGenerator = null;                                 // 着信音
		AlertDialog AlertDialog = null;                                     // ダイアログ

		/**
		 * These fields are written in doInBackground and read in onPostExecute. AsyncTask makes
		 * the worker thread's writes visible on the UI thread between those two calls.
		 */
		Integer WarningNo = 0;
		Integer Judgment1Value = 0;
		Integer Judgment2Value = 0;
		Integer Judgment3Value = 0;
		String  BusinessDate = "";
		String  ScheduleNo = "";
		String  GroupId = "";
		Integer WarningBranchNo = 0;
		
		@Override
		protected void onPreExecute() 
		{
		}
	
		@Override
		protected Boolean doInBackground(String... params)
		{
			try
			{
				//---------------------------------------------------------------------------------
				// 警報番号
				//---------------------------------------------------------------------------------
				WarningNo = tryParseInt(params[0].substring(3, 6), 0);
				
				//---------------------------------------------------------------------------------
				// 判定値１
				//---------------------------------------------------------------------------------
				Judgment1Value = tryParseInt(params[0].substring(6, 11), 0);

				//---------------------------------------------------------------------------------
				// 判定値２
				//---------------------------------------------------------------------------------
				Judgment2Value = tryParseInt(params[0].substring(11, 16), 0);

				//---------------------------------------------------------------------------------
				// 判定値３
				//---------------------------------------------------------------------------------
				Judgment3Value = tryParseInt(params[0].substring(16, 21), 0);

				//---------------------------------------------------------------------------------
				// 業務日
				//---------------------------------------------------------------------------------
				BusinessDate = tryParseStr(params[0].substring(21, 29));
				
				//---------------------------------------------------------------------------------
				// スケジュール番号
				//---------------------------------------------------------------------------------
				ScheduleNo = tryParseStr(params[0].substring(29, 37));
				
				//---------------------------------------------------------------------------------
				// グループID
				//---------------------------------------------------------------------------------
				GroupId = tryParseStr(params[0].substring(37, 47));
				
				//---------------------------------------------------------------------------------
				// 分岐番号
				//---------------------------------------------------------------------------------
				WarningBranchNo = tryParseInt(params[0].substring(47, 48), 0);
				
				// A payload that ends early throws at the first substring past its end, and false
				// is returned. onPostExecute does not check the result, so fields parsed before
				// the failure are still used and the rest keep their defaults.
				return (true);
			}
			catch (Exception e)
			{
				LOG.ErrorLog(TAG, "警報受信スレッド", e);
			}
			
			return (false);
		}

		private int tryParseInt(String value, int defaultVal) 
		{
			try 
			{
				// Fields may be padded with spaces, so the value is trimmed before parsing. For
				// example "  120" gives 120, while an empty or non-numeric field gives the default
				// passed in, which is always 0 here.
				return Integer.parseInt(value.trim());
			}
			catch (NumberFormatException e) 
			{
				return defaultVal;
			}
		}
		
		private String tryParseStr(String value) 
		{
		    return value.trim();
		}

	    @Override
	    protected void onPostExecute(Boolean result) 
	    {
	    	try
			{
	    		// Only the listed warning numbers post a notice. Any other number, including the
	    		// default 0, does nothing. setNotificationForWarning then compares the number with
	    		// its Const values to choose the icon and type.
	    		switch (WarningNo) 
	    		{
	    		case	21:		//衝突警報
	    				setNotificationForWarning(21, "衝突警報", "救急車を呼び、警察に連絡してください。", "");
	    			break;

	    		case	22:		//落下警報
	    				setNotificationForWarning(22, "落下警報", "救急車を呼び、警察に連絡してください。", "");
	    			break;

	    		case	23:		//横転警報
	    				setNotificationForWarning(23, "横転警報", "救急車を呼び、警察に連絡してください。", "");
	    			break;

	    		case	24:		//長時間停止警報
	    				// Long stop is the only warning that passes the parsed group ID on to the
	    				// notice.
	    				setNotificationForWarning(24, "長時間停止警報", "長時間の停止を検知しました。", GroupId);
	    			break;

	    		case	25:		//作業者緊急警報
	    				setNotificationForWarning(25, "作業者緊急警報", "作業者緊急を検知しました。", "");
	    			break;

	    		case	26:		//温度上昇警報
	    			// The first judgment value is shown as the temperature in the title. Branch 1
	    			// selects the frozen-item sensor and branch 2 the refrigerated one. Any other
	    			// branch, or a sensor the manager cannot supply, leaves the Optional empty,
	    			// and then no notice is posted.
	    			int iErrorVal = Judgment1Value;
	    			Optional<TempSensor> sensor = Optional.empty();

	    			switch (WarningBranchNo) {
	    				case 1:
	    					sensor = App.get().getTempSensorManager().getSensor(TempSensorType.FROZEN_ITEM);
	    					break;
	    				case 2:
	    					sensor = App.get().getTempSensorManager().getSensor(TempSensorType.REFRIGERATED_ITEM);
	    					break;
	    			}

	    			if (sensor.isPresent()) {
						// The serial number is formatted as upper-case hex, zero-padded to at
						// least eight digits. For example 0x1A2B becomes 00001A2B.
						String serialNo = String.format(Locale.JAPAN, "%08X", sensor.get().getSerialNo());
						setNotificationForWarning(26, String.format(Locale.JAPAN, "温度上昇警報（%d℃）", iErrorVal), String.format(Locale.JAPAN, "温度センサー（%s）の温度上昇を検知しました。温度を確認してください。", serialNo), "");
					}

	    			break;

	    		case	31:		//急ブレーキ
	    				setNotificationForWarning(31, "急ブレーキ警報", "急ブレーキを検知しました。安全運転を心がけてください。", "");
	    			break;

	    		case	32:		//速度 超過
	    				setNotificationForWarning(32, "速度超過警報", "速度超過を検知しました。速度を確認してください。", "");
	    			break;

	    		case	33:		//遅延
	    			// The delay in minutes is capped at 999. For example 1500 is shown as 999, so
	    			// the title never carries more than three digits.
	    			int delayTime = (Judgment1Value > 999 ? 999 : Judgment1Value);
	    				setNotificationForWarning(33, "遅延警報（" + delayTime + "分遅延）", "予定時間を確認してください。", "");
	    			break;

	    		case	34:		//誤配
	    			// The distance is capped at 9999 in the same way. For example 12000 is shown
	    			// as 9999.
	    			int distance = (Judgment1Value > 9999 ? 9999 : Judgment1Value);
	    				setNotificationForWarning(34, "誤配警報（" + distance + "ｍ不正）", "目的地の場所を確認してください。", "");
	    			break;

	    		case	35:		//到着遅延予測
	    				// The delay forecast uses the same 999 cap as the delay warning.
	    				int arrivalDelayTime = (Judgment1Value > 999 ? 999 : Judgment1Value);
	    				setNotificationForWarning(35, "到着遅延予測（" + arrivalDelayTime + "分遅延）", "予定時間を確認してください。", "");
	    			break;
	    		}

			}
			catch (Exception e) {
				LOG.ErrorLog(TAG, "警報受信スレッド", e);
			}
	    }
	}

	//② メッセージ
	private class asyncReceiveMessage  extends AsyncTask<String, Integer, Boolean> 
	{
		@Override
		protected void onPreExecute() 
		{
		}
	
		@Override
		protected Boolean doInBackground(String... params)
		{
			try
			{
				//---------------------------------------------------------------------------------
				// なにもしない
				//---------------------------------------------------------------------------------
				return (true);
			}
			catch (Exception e)
			{
				LOG.ErrorLog(TAG, "メッセージ受信スレッド", e);
			}
			
			return (false);
		}

	    @Override
	    protected void onPostExecute(Boolean result) 
		{
	        try
	        {
				//---------------------------------------------------------------------------------
				// エラー以外の場合は、常にOKとみなす
				//---------------------------------------------------------------------------------
				if (result.equals(false) == true)
				{
					ComMessage.showAlertDialog(getApplicationContext(), getSupportFragmentManager(), "PD00A00010W", null).show();
					return;
				}
				
		    	//---------------------------------------------------------------------------------
		        // OKの場合、メッセージの受信処理
		    	//---------------------------------------------------------------------------------
	    		int Id = setNotificationForMessage(getString(R.string.NOTIFICATION_MESSAGE_TITLE), getString(R.string.NOTIFICATION_MESSAGE_TEXT));
	    		DlgReceiveMessage dlgMessage = new DlgReceiveMessage();
	    		dlgMessage.Show(BaseActivity.this, Id);
			}
			catch (Exception e) 
			{
				LOG.ErrorLog(TAG, "メッセージ受信スレッド", e);
			}
	    }
	}

	//③ スケジュール
	private class asyncReceiveSchedule extends AsyncTask<String, Integer, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			try
			{
				// S01 layout: prefix, 1-character kind, 8-character date, 8-character schedule
				// number. The number is parsed and printed back, which drops leading zeros, so
				// 00001234 becomes 1234. A non-numeric or space-padded number throws, and the task
				// returns false.
				String strCenterPushId = params[0].substring(0, 3);
				if (strCenterPushId.equals("S01"))
				{
					String strKind = params[0].substring(3, 4);									// 1:登録、2:削除
					String strBusinessDate = ComOther.DataFormat(params[0].substring(4, 12));		// 業務日
					String strScheduleNo = Integer.valueOf(params[0].substring(12, 20)).toString();	// スケジュール番号
					AppSettings appSettings = new AppSettings(getApplicationContext());
					DownloadSchedule apiSchedule = new DownloadSchedule(appSettings.WebServiceUrl(), appSettings.PlsKey());
					if (strKind.equals("1"))
					{
						LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
						DownloadSchedule.Response data = apiSchedule.Execute(strBusinessDate, strScheduleNo, "");
						// A missing response or a result code other than "0" counts as failure. An
						// empty or missing SCHEDULE list counts as success, with nothing stored.
						if ((data == null) || data.ResultCode.equals("0") == false)
						{
							return (false);
						}
						if ((data.SCHEDULE == null) || data.SCHEDULE.size() <= 0)
						{
							return (true);
						}
						LOG.ProcessLog(TAG, "内部データ登録", "", "");
						apiSchedule.Insert(getApplicationContext(), data.SCHEDULE);
					}
					else if (strKind.equals("2"))
					{
						LOG.ProcessLog(TAG, "内部データ削除", "", "");
						// Kind "2" removes the stored schedule for that date and number without
						// calling the web service.
						apiSchedule.Delete(getApplicationContext(), strBusinessDate, strScheduleNo);
					}
				}
				else if (strCenterPushId.equals("S02"))
				{
					// S02 layout: prefix, 8-character date, 1-character notice flag. The notice is
					// posted only for "1", so the payload built in the S03 path, which ends in
					// "0", only downloads.
					String strBusinessDate = ComOther.DataFormat(params[0].substring(3, 11));	// 業務日
					String strNotice = params[0].substring(11, 12);								// 1:通知バー表示
					LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
					ComSchedule.downloadSchedule(getApplicationContext(), strBusinessDate);
					if (strNotice.equals("1"))
					{
						LOG.ProcessLog(TAG, "通知バー表示", "", "");
						setNotificationForSchedule(getString(R.string.NOTIFICATION_SCHEDULE_TITLE), getString(R.string.NOTIFICATION_SCHEDULE_TEXT), strBusinessDate);
					}
				}
				// Also reached for an S01 kind other than "1" or "2" and for a prefix other than
				// S01 or S02. Neither case does any work before returning true.
				return (true);
			}
			catch (Exception e)
			{
				LOG.ErrorLog(TAG, "スケジュール受信スレッド", e);
			}
			return (false);
		}

	    @Override
	    protected void onPostExecute(Boolean result)
		{
	        try
	        {
				//---------------------------------------------------------------------------------
				// エラーの場合
				//---------------------------------------------------------------------------------
				if (result.equals(false))
				{
					ComMessage.showAlertDialog(getApplicationContext(), getSupportFragmentManager(), "PD00A00010W", null).show();
					return;
				}

				// After a successful update, the same overlay check as in onResume runs, so the
				// overlay settings screen can open even while the screen stays in front.
				if (AppSettings.shouldMoveToOverlaySettingsScreen()) {
					Intent intent = AppSettings.getOverlayIntent();
					if (intent != null) {
						LOG.ProcessLog(TAG, "Overlay設定", "", "Overlay設定画面へ遷移");
						startActivity(intent);
					}
				}
			}
			catch (Exception e)
			{
				LOG.ErrorLog(TAG, "スケジュール受信スレッド", e);
			}
	    }
	}

	//④ 車両情報
	private class asyncReceiveCarInfo  extends AsyncTask<String, Integer, Boolean> 
	{
		@Override
		protected void onPreExecute() 
		{
		}
	
		@Override
		protected Boolean doInBackground(String... params)
		{
			try
			{
				// C01 layout: prefix, 10-character car ID, 60-character name, 20-character number,
				// 93 characters in all. Each field is trimmed of its padding. A shorter payload
				// throws before anything is saved.
				String strCenterPushId = params[0].substring(0, 3);		// 「C01」
				String strCarId = params[0].substring(3, 13).trim();	// 車両ID
				String strCarName = params[0].substring(13, 73).trim();	// 車名
				String strCarNo = params[0].substring(73, 93).trim();	// 車番
				
				//---------------------------------------------------------------------------------
				// アプリ設定に保存
				//---------------------------------------------------------------------------------
				AppSettings.CarId(strCarId);
				// The three settings are written before the history insert. If the insert throws,
				// the new car stays stored in the settings while the task still reports failure.
				AppSettings.CarName(strCarName);
				AppSettings.CarNo(strCarNo);

				//---------------------------------------------------------------------------------
				// 履歴保存
				//---------------------------------------------------------------------------------
				new CarSelectHistory().Insert(getApplicationContext(), strCarId, strCarName, strCarNo);
			}
			catch (Exception e)
			{
				LOG.ErrorLog(TAG, "車両変更受信スレッド", e);
				return (false);
			}
			
			return (true);
		}

	    @Override
	    protected void onPostExecute(Boolean result) 
		{
	        try
	        {
				//---------------------------------------------------------------------------------
				// エラーの場合
				//---------------------------------------------------------------------------------
				if (result.equals(false))
				{
					String MsgCode = "PD00A00010W";
					ComMessage.showAlertDialog(getApplicationContext(), getSupportFragmentManager(), MsgCode, null).show();
					return;
				}
			}
			catch (Exception e) 
			{
				LOG.ErrorLog(TAG, "車両変更受信スレッド", e);
			}
	    }
	}

	//⑤ 警報解除送信
	private class asyncSendWarningRelease extends AsyncTask<String, Integer, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			try
			{
				//---------------------------------------------------------------------------------
				// 最終位置から送信データを作成
				//---------------------------------------------------------------------------------
				DeviceLocation location = TerminalLocation.getInstance().getLastLocation(AppSettings.ConnectFlag());
				List<SendWarningRelease.RequestData> list = new ArrayList<>();
				SendWarningRelease.RequestData data = new SendWarningRelease.RequestData();
				data.WorkingDateTime = ComOther.getNowDateTimeMils();
				data.CarId = AppSettings.CarId();
				data.CarName = AppSettings.CarName();
				data.CarNo = AppSettings.CarNo();
				data.Latitude = Double.toString(location.getLatitude());
				data.Longitude = Double.toString(location.getLongitude());
				data.GPSAccuracy = location.getAccuracy();
				data.MovementDirection = Float.toString(location.getBearing());
				data.MovementSpeed = Double.toString(location.getSpeed());
				data.Altitude = Double.toString(location.getAltitude());
				data.TerminalFlag = location.getTerminalFlag();
				list.add(data);

				//---------------------------------------------------------------------------------
				// 送信
				//---------------------------------------------------------------------------------
				ComLog.ProcessName("WEBサービス呼び出し");
				SendWarningRelease.Response response = new SendWarningRelease(AppSettings.WebServiceUrl(), AppSettings.PlsKey()).Execute(list);
				if ((response == null) || response.ResultCode.equals("0") == false)
				{
					return (false);
				}
				return (true);
			}
			catch (Exception e)
			{
				LOG.ErrorLog(TAG, "警報解除送信スレッド", e);
			}
			return (false);
		}

	    @Override
	    protected void onPostExecute(Boolean result)
		{
	    }
	}

	//⑥ 端末設定情報
	private class asyncTerminalSettings  extends AsyncTask<Void, Void, Boolean> 
	{
		private DlgProgress progressDialog = null;
		
		private String MessageCode = "PD00A00010W";							// システムエラー
		private String[] AddMessage = null;									// 追加メッセージ
		
		@Override
		protected void onPreExecute() 
		{
			LOG.FunctionLog(TAG, "端末設定情報取得スレッド", "", "start");
		}
	
		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				LOG.FunctionLog(TAG, "ダウンロード（端末設定取得）", "", "start");
	
				//---------------------------------------------------------------------------------
				// Web→内部DB
				//---------------------------------------------------------------------------------
				AppSettings appSettings = new AppSettings(getApplicationContext());
				DownloadTerminalSetting apiTerminalSetting = new DownloadTerminalSetting(appSettings.WebServiceUrl(), appSettings.PlsKey());
				// A null response, a result code other than "0" and any exception all end in
				// false. The exception path writes no log entry. onPostExecute then shows the
				// MessageCode dialog.
				DownloadTerminalSetting.Response data = apiTerminalSetting.Execute();
				
				//---------------------------------------------------------------------------------
				// エラーの場合
				//---------------------------------------------------------------------------------
				if ((data == null) || data.ResultCode.equals("0") == false)
				{
					//---------------------------------------------------------------------------------
					// 終了
					//---------------------------------------------------------------------------------
					return (false);
				}
				
				//---------------------------------------------------------------------------------
				// アプリ設定一式を保存
				//---------------------------------------------------------------------------------
				apiTerminalSetting.SaveAppSettings(getApplicationContext(), data);

				//---------------------------------------------------------------------------------
				// ログ出力
				//---------------------------------------------------------------------------------
				LOG.FunctionLog(TAG, "ダウンロード（端末設定取得）", "", "end");
				
				//---------------------------------------------------------------------------------
				// 終了
				//---------------------------------------------------------------------------------
				return (true);
			}
			catch (Exception e)
			{
			}
			
			//---------------------------------------------------------------------------------
			// 終了
			//---------------------------------------------------------------------------------
			return (false);
		}
	
	    @Override
	    protected void onPostExecute(Boolean result) 
	    {
	        try
	        {
				//---------------------------------------------------------------------------------
				// 端末設定取得に失敗の場合
				//---------------------------------------------------------------------------------
				if (result.equals(false))
				{
					// AddMessage is passed as the extra text of the dialog and holds null here.
					ComMessage.showAlertDialog(getApplicationContext(), getSupportFragmentManager(), MessageCode, null, AddMessage).show();
					return;
				}
	
	            LOG.FunctionLog(TAG, "端末設定情報取得スレッド", "", "end");
			}
			catch (Exception e)
			{
				LOG.ErrorLog(TAG, "端末設定情報取得スレッド", e);
			}
	    }
	}

	//⑦ 強制アップデート
	private class asyncForceUpdate  extends AsyncTask<Void, Void, Boolean> 
	{
		private DlgProgress progressDialog = null;
		
		@Override
		protected void onPreExecute() 
		{
			LOG.FunctionLog(TAG, " 強制アップデートスレッド", "", "start");
		}
	
		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				LOG.FunctionLog(TAG, "強制アップデート", "", "start");
				//---------------------------------------------------------------------------------
				// 最新Version
				//---------------------------------------------------------------------------------
				int NewVersionCode = VersionUp.getNewVersionCode(getApplicationContext());
				
				// A new version code of 0 ends the task with false before the installed version is
				// even read.
				if (NewVersionCode == 0) {
					return (false);
				}
				int NowVersionCode = VersionUp.getNowVersionCode(getApplicationContext());
				
				// Returns true only when the available code is strictly greater. For example 12
				// against an installed 11 triggers the logout prompt, while an equal or lower code
				// ends quietly.
				if (NewVersionCode > NowVersionCode) {
					//更新処理へ
					return (true);
					
				} else {
					//終了
					LOG.FunctionLog(TAG, "強制アップデート", "", "end");
					return (false);
				}
			}
			catch (Exception e)
			{
			}
			
			return (false);
		}
	
	    @Override
	    protected void onPostExecute(Boolean result) 
	    {
	        try
	        {
	            //---------------------------------------------------------------------------------
	            // 新バージョンがある場合はログアウト確認
	            //---------------------------------------------------------------------------------
	        	if(result) {
	        		// onLogoutForceUpdate calls LogoutConfirm with "3". In onLogoutClick, button
	        		// PD00A09006Q leads to Logout with "3".
	        		onLogoutForceUpdate();
	        	}


	            LOG.FunctionLog(TAG, " 強制アップデートスレッド", "", "end");
			}
			catch (Exception e)
			{
				LOG.ErrorLog(TAG, " 強制アップデートスレッド", e);
			}
	    }
	}

	//⑧ 強制ログ送信
	private class asyncForceUploadLog extends AsyncTask<String, Integer, Boolean>
	{
		/**
		 * 59 = 3 prefix characters + 7 dates × 8 characters each. A payload of any other length is
		 * rejected, and no upload takes place.
		 */
		private int ContentsSize = 59;			// 受信データサイズ
		private int ContentsIdOffset = 3;		// ID文字列長
		private int ContentsDateSize = 8;		// １日の業務日時サイズ
		private int ContentsDateCount = 7;		// 最大業務日数

		@Override
		protected void onPreExecute()
		{
			LOG.FunctionLog(TAG, "強制ログ送信スレッド", "", "start");
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			try
			{
				LOG.ProcessLog(TAG, "強制ログ送信スレッド", "", "送信対象ファイル名リストの取得");
				
				List<String> files = new ArrayList<>();
				if (params != null && params[0].length() == ContentsSize) 
				{
					for (int i = 0  ; i < ContentsDateCount ; i++) {
					    // Slot i covers characters 3+8i up to 11+8i. Blank slots are skipped, so
					    // two dates followed by spaces yield two names such as 12345678.log and
					    // 87654321.log.
					    String date = params[0].substring(ContentsIdOffset  + (ContentsDateSize * i), (ContentsIdOffset  + (ContentsDateSize * i)) + 8 ).trim();
						//ファイル名作成
						if(date.length() > 0) {
							files.add(date + ".log");
						}
					}
				
					//ログ報告
					LOG.ProcessLog(TAG, "強制ログ送信スレッド", "", "WEBサービス呼び出し（アップロード（ログファイル））");
	
					//---------------------------------------------------------------------------------
					// ログ送信
					//---------------------------------------------------------------------------------
					UploadForcedLogfile apiLog = new UploadForcedLogfile(AppSettings.WebServiceUrl(), AppSettings.PlsKey());
					// The upload gets the log directory, the list of file names and the user ID.
					// The zip path below is built from the same log path and the trimmed user ID.
					UploadForcedLogfile.Response response = apiLog.Execute(LOG.getLogPath(), files, AppSettings.UserId());
					
					//zipファイル名
					String sZipFileName = LOG.getLogPath() + "/" + AppSettings.UserId().trim() + ".zip";
					
					// On failure the flag is set to "0", the escape directory is emptied and the
					// zip moved into it, so only the latest failed archive is kept there. On
					// success the flag becomes "1" and the zip is deleted.
					if (response == null || response.ResultCode.equals("0") == false)
					{
						// 送信フラグ
						AppSettings.ForceLogSendFlag("0");	//未送信
		
						//退避ディレクトリを空にしてzipファイルを移動
						apiLog.DeleteFilesForDirectory(LOG.getStoragePath() + LOG.LOG_ESCAPE_DIR);
						apiLog.MoveFile(sZipFileName, LOG.getStoragePath() + LOG.LOG_ESCAPE_DIR, AppSettings.UserId().trim() + ".zip");
						
						return (false);
					}
					// 送信フラグ
					AppSettings.ForceLogSendFlag("1");		//送信済み
					
					// zipファイル削除
					apiLog.DeleteFile(sZipFileName);

					return (true);
				} else {
					//受信データ不正
					return (false);
				}
			}
			catch (Exception e)
			{
				LOG.ErrorLog(TAG, "強制ログ送信スレッド", e);
			}
			return (false);
		}

	    @Override
	    protected void onPostExecute(Boolean result)
		{
	        try
	        {
	            LOG.FunctionLog(TAG, "強制ログ送信スレッド", "", "end");
			}
			catch (Exception e)
			{
				LOG.ErrorLog(TAG, "強制ログ送信スレッド", e);
			}
	    }
	}

	
	/*****************************************************************************
	 * 通知バータップリスナー
	 ****************************************************************************/
	@Override
	public void onTapNotification(int Id, String Type, String BusinessDate )
	{
		// Each routed type opens its screen only when that screen is not already on top, so
		// tapping while it is showing does nothing. Types other than the three checked here are
		// ignored.
		if(Type.equals("Message")) {
	        // メッセージ一覧
			if(!isActivityActiveted(ActMessageList.class.getCanonicalName())) {
	        	LOG.ProcessLog(TAG, "通知バータップ", "", "「メッセージ一覧」画面へ遷移");
				//注意：Android4.1以降でのみ利用可能
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
					// finishAffinity closes this activity and the activities below it in the task
					// that share its affinity, so back from the new screen does not return to the
					// old stack. Before API 16 only this activity is closed.
					finishAffinity();
				}
				else
				{
					finish();
				}
		        Intent messageintent = new Intent(this,  com.caldavo.system.CALDAVOLocationService.message.ActMessageList.class);
		        messageintent.setAction(Intent.ACTION_VIEW);
		        // CLEAR_TOP with SINGLE_TOP makes an existing instance of the target at the top
		        // receive the intent through onNewIntent instead of a second copy being stacked.
		        messageintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(messageintent);
				ActivityTransition.overridePendingTransition(this, 1);
	        }

		} else if(Type.equals("Schedule")) {
			// スケジュール一覧
			if(!isActivityActiveted(ActScheduleList.class.getCanonicalName())) {
	        	LOG.ProcessLog(TAG, "通知バータップ", "", "「スケジュール一覧」画面へ遷移");
				//注意：Android4.1以降でのみ利用可能
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
					finishAffinity();
				}
				else
				{
					finish();
				}
				Intent scheduleintent = new Intent(this,  com.caldavo.system.CALDAVOLocationService.schedule.ActScheduleList.class);
				scheduleintent.setAction(Intent.ACTION_VIEW);
				scheduleintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Only the schedule screen receives an extra, under the key BusinessDate, taken
				// from the tap's third argument.
				scheduleintent.putExtra("BusinessDate", BusinessDate);
				startActivity(scheduleintent);
				ActivityTransition.overridePendingTransition(this, 1);
			}

		} else if(Type.equals("TemperatureBulkTrans")) {
			if(!isActivityActiveted(ActTempSensor.class.getCanonicalName())) {
				LOG.ProcessLog(TAG, "通知バータップ", "", "「温度センサー」画面へ遷移");
				//注意：Android4.1以降でのみ利用可能
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
					finishAffinity();
				}
				else
				{
					finish();
				}
				Intent temperatureSensorIntent = new Intent(this, ActTempSensor.class);
				temperatureSensorIntent.setAction(Intent.ACTION_VIEW);
				temperatureSensorIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(temperatureSensorIntent);
				ActivityTransition.overridePendingTransition(this, 1);
			}

		}
	}
	
	/**
	 * Compares the class name of the top activity of the top running task with the given name. The
	 * callers pass canonical names, which equal class names only for top-level classes. On newer
	 * Android versions getRunningTasks reports only the caller's own tasks.
	 */
	private boolean isActivityActiveted(String name)
	{
		ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> cTaskList = manager.getRunningTasks(1);
        ComponentName cName = cTaskList.get(0).topActivity;
        String className = cName.getClassName();
        
		if(className.equals(name))
			return true;
		else
			return false;
	}
	
	/**
	 * This handler and the empty dialog handlers below do nothing, so those events are ignored
	 * unless a subclass overrides them.
	 */
	public void onClick(View v) {
	}
	
	@Override
	public void onOKClick(String MessageCode) 
	{
	}

	@Override
	public void onSendReportClick(String str) {
	}

	@Override
	public void onCancelClick(String str) {
	}

	@Override
	public void onRebootClick(String str) {
	}

	private Uri getAlarmUri() {
		
		//値4はRingtoneManager.TYPE_ALARM
		return RingtoneManager.getDefaultUri(4);
		
		
	}
	
	/**
	 * Public, so screens other than the force-update task can also start the same logout
	 * confirmation.
	 */
	public void onLogoutForceUpdate()
	{
		try
		{
        	LOG.ProcessLog(TAG, "ログアウト確認", "", "");
			new ComLogout().LogoutConfirm(this, "3");	//強制アップデート
		}
		catch (Exception e)
		{
			LOG.ErrorLog(TAG, "「ログアウト」ボタン押下", e);
		}
	}
	
	/*****************************************************************************
	 * ステータスコメント入力
	 * 
	 * @param strStatusNo = ステータスNo
	 * @param strStatusComment = ステータスコメント
	 ****************************************************************************/
	@Override
	public void onStatusCommentOkClick(String strStatusNo, String strStatusComment)
	{
		try
		{
			//---------------------------------------------------------------------------------
		    // 送信処理
			//---------------------------------------------------------------------------------
        	LOG.ProcessLog(TAG, "ステータス情報取得スレッドの呼び出し", "", "");
			// asyncSaveStatus is an inner class of the action bar instance, hence the
			// Actionbar.new form. Only the comment is passed to it, not strStatusNo.
			Actionbar.new asyncSaveStatus().execute(strStatusComment);
		 
		}
		catch (Exception e) 
		{
			LOG.ErrorLog(TAG, "ステータスコメント入力ダイアログ  OKボタン押下イベント", e);
		}
	}
	
	@Override
	public void onStatusCommentCancelClick(String strStatusNo)
	{
		try
		{
			// Cancel only writes start and end log lines, and no status is sent.
			LOG.FunctionLog(TAG, "ステータスコメント入力ダイアログ  キャンセルボタン押下", "", "start");
			LOG.FunctionLog(TAG, "ステータスコメント入力ダイアログ  キャンセルボタン押下", "", "end");
		}
		catch (Exception e) 
		{
			LOG.ErrorLog(TAG, "ステータスコメント入力ダイアログ  キャンセルボタン押下", e);
		}
	}
	
	@Override
	public void onLogoutClick(String ButtonId) 
	{
		try
		{
			ComLogout comLogout = new ComLogout();

			// Button IDs map to Logout arguments: PD00A09004Q gives "1", PD00A09005Q gives "2" and
			// PD00A09006Q gives "3". Any other ID does nothing.
			if(ButtonId.equals("PD00A09004Q")) 
			{
	        	LOG.ProcessLog(TAG, "「ログアウト」ボタン押下", "", "ログアウト");
				comLogout.Logout(this, "1");
			} 
			else if(ButtonId.equals("PD00A09005Q")) 
			{
	        	LOG.ProcessLog(TAG, "「ログアウト」ボタン押下", "", "再起動");
				comLogout.Logout(this, "2");
			} 
			else if(ButtonId.equals("PD00A09006Q"))
			{
	        	LOG.ProcessLog(TAG, "「ログアウト」ボタン押下", "", "強制アップデート");
				comLogout.Logout(this, "3");
			}
		}
		catch (Exception e)
		{
			LOG.ErrorLog(TAG, "「ログアウト」ボタン押下", e);
		}
	}
	
	@Override
	public void onNotificationOkClick(String ButtonId, int Id)
	{
		try
		{
			// Only PD00A07003Q acts. It runs the Message branch of onTapNotification, which
			// ignores the 1 and the empty date passed to it, and then cancels the notice by the
			// dialog's id. The cancel also happens when the message list is already on top and no
			// move takes place.
			if(ButtonId.equals("PD00A07003Q")) 
			{
				onTapNotification(1, "Message", "");
				//通知バーのクリア
				NotificationUtils.cancel(Id);
			} 
		}
		catch (Exception e)
		{
			LOG.ErrorLog(TAG, "ダイアログ「OK」ボタン押下時イベント", e);
		}
	}

	/**
	 * Cancelling the notice dialog leaves the notice in the notification bar.
	 */
	@Override
	public void onNotificationCancelClick(String ButtonId, int Id) {
	}
	
}
