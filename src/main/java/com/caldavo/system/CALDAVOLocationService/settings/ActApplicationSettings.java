/*
 * Settings screen that reads option flags in the background and then builds a layout whose
 * toggles, radio groups and spinner write each change straight to AppSettings. Three more
 * AsyncTasks hang off it: one button re-downloads the master data in a fixed order, another lets
 * the user tick log files and uploads them, and each pause not flagged as logout uploads the
 * current terminal settings. The log dialog fills three parallel arrays (LogFilename,
 * LogFilenameOriginal, LogValid). The checkbox listener and the upload task both read these arrays
 * by the same index. Option switches live in ComOther static fields, refreshed by
 * ComOther.getOptionUsedOnOff before the layout or download branches test them.
 */
package com.caldavo.system.CALDAVOLocationService.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.log.FileWrapper;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.ComMessage;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress;
import com.caldavo.system.CALDAVOLocationService.common.message.OnDialogClickListener;
import com.caldavo.system.CALDAVOLocationService.login.Download;
import com.caldavo.system.CALDAVOLocationService.login.VersionUp;
import com.caldavo.system.CALDAVOLocationService.serverapi.UploadLogfile;
import com.caldavo.system.CALDAVOLocationService.serverapi.UploadTerminalSetting;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * アプリケーション設定画面
 */
public class ActApplicationSettings extends BaseActivity 
													implements View.OnClickListener,
																	OnDialogClickListener,ComActionbar.OnActionbarClickListener{
	
	/** ログアウトフラグ */
	public boolean LogoutFlag = false;    								
	/** ログファイル*/
	String[] LogFilename;
	/** ログファイル（オリジナル）*/
	String[] LogFilenameOriginal;
	/** ログ有効無*/
	boolean[] LogValid;
	
	/**
	 * 初期処理
	 * @param savedInstanceState Bundle
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		// Every step runs inside one try, so a failure here is only logged. The action bar is
		// created before the initializing task starts because that task's background step may call
		// Actionbar.getStatusData.
		try{
			// TAG and the screen fields are assigned before super.onCreate, so they already hold
			// this screen's values while the base class sets up and for every later log call.
			TAG = ActApplicationSettings.class.getSimpleName();
			SCREEN_ID = "PLSA00610";
			SCREEN_TYPE = "MAIN";
			
			// スーパークラスの処理呼び出し
			super.onCreate(savedInstanceState);
			// アクションバーの生成
			Actionbar = new ComActionbar(this,"1");
			
			// 初期表示処理スレッドの呼び出し
			new asyncInitializing().execute();
			// Cleared on each creation, so onPause uploads terminal settings unless other code
			// sets this public flag to true before the pause.
			LogoutFlag = false;
			
		}catch (Exception e){
			LOG.ErrorLog(TAG, "初期処理",e);
		}
	}
	
	/**
	 * アクティビティの再開
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

    /**
	 * ウィンドウへのアタッチ
	 */
    @Override
    public void onAttachedToWindow(){
    	//スーパークラスの処理呼び出し
    	super.onAttachedToWindow();
    }
    
    /**
	 * アクティビティの一時停止
	 */
    @Override
	protected void onPause() {
		// Runs on every pause, including when this activity opens another screen on top of itself,
		// so terminal settings are uploaded after each visit unless LogoutFlag is true.
		super.onPause();
		// ログアウト時は端末設定情報の送信しない
		if(!LogoutFlag) {
			// ログ出力
			LOG.ProcessLog(TAG,"設定情報の送信","","");
			// 端末設定情報送信スレッドの呼び出し
			new AsyncTerminalSettings().execute();
		}
	}

    /**
	 * アクティビティの停止
	 */
    @Override
	protected void onStop() {
		super.onStop();
	}
    
	/**
	 * アクティビティの破棄
	 */
	@Override
	protected void onDestroy() {
		// The view tree under LayApplicationSettings is cleaned after the base teardown;
		// exceptions from either step are only logged.
		try{
			super.onDestroy();
			// ログ出力
			LOG.ProcessLog(TAG,"画面破棄","","Viewのクリンアップ");
			// メモリを解放
			ComOther.cleanupView(findViewById(R.id.LayApplicationSettings));
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "画面破棄",e);
		}
	}
	/**
	 * アクティビティ終了
	 */
	@Override
	public void finish() {
		super.finish();
	}
	
	/**
	 * キー押下処理
	 * @param keyCode int
	 * @param event KeyEvent
	 * @return boolean
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 他アクティビティ呼び出し後の戻り処理
	 * @param requestCode int
	 * @param resultCode int
	 * @param data Intent
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);

	}

	/*
	 * 押下ボタン判定
	 */
	public void onClick(View v){
		// Only the two buttons wired in setLayout reach this listener. The download runs as its
		// own AsyncTask, while the log button only opens the selection dialog, whose OK button
		// starts the upload.
		try{
			// 押下ボタン判定
			switch (v.getId()) {
				// 「最新情報の取得」押下アクション
				case R.id.button_GetMasterData: 
					// ログ出力
					LOG.ProcessLog(TAG, "ボタン押下", "", "「最新情報の取得」ボタン");
					// 最新情報取得スレッドの呼び出し
					new AsyncNewestMstDownload().execute();
					break;
					
				// 「ログ送信」押下アクション
				case R.id.button_SendLog:
					// ログ出力
					LOG.ProcessLog(TAG, "ボタン押下", "", "「ログ送信」ボタン");
					// ───────────────────
					// ログファイル選択ダイアログの表示
					// ───────────────────
					dlgLogFilename();
					break;
				default:
					break;
			}
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "ボタン押下", e);
		}
	}
	/* ┌─────────────────────────────────┐
	   │ ログファイル選択ダイアログの表示                
	   └─────────────────────────────────┘*/
	private void dlgLogFilename(){
		// Builds the multi-choice dialog from the log directory listing. The three arrays are
		// recreated on each call and share one index, which is the row position in the dialog.
		try{
			LOG.ProcessLog(TAG, "ログファイル名の取得", "", "");
			String logfilename;
			File[] fileList = getFileList();					// ログファイル名の取得
			// ログファイルが0件の場合
			if(fileList.length == 0){
				LOG.ProcessLog(TAG, "ログファイル名の取得", "", "ログファイル0件のため、終了");
				return;
			}
			LogFilename = new String[fileList.length];          // ログ表示用ログファイルの定義
			LogFilenameOriginal = new String[fileList.length];  // ログ送信用ログファイルの定義
			int delimiter1st;
			int delimiter2nd;
			String date;
			String ext;
			// ログファイル数ループ
			for(int i=0;i<fileList.length;i++){
				logfilename = fileList[i].getName();					// ファイル名の分別
				delimiter1st = logfilename.indexOf('.');// 1つ目のデリミタ
				delimiter2nd = logfilename.lastIndexOf('.');// 最後のデリミタ
				ext = "";												// 拡張子の定義
				// 拡張子が存在した場合
				if(delimiter1st != delimiter2nd){
					ext = logfilename.substring(delimiter2nd + 1,logfilename.length());	// 拡張子の取得
				}
				date = logfilename.substring(0,delimiter1st);					// ログファイル日付文字列の取得
				if(!ext.equals("")){
					logfilename = date + "-" + ext;
				}else{
					logfilename = date;
				}
				LogFilename[i] = logfilename;         					// ログ表示用ログファイル名
				// The real file name is kept separately because AsyncSendLog sends these names,
				// not the shortened labels.
				LogFilenameOriginal[i] = fileList[i].getName();         // ログ送信用ログファイル名
			}
			// Every file starts ticked, so pressing OK without changes sends all listed logs.
			LogValid = new boolean[LogFilename.length];
			for(int i=0;i<LogFilename.length;i++){
				LogValid[i] = true;
			}
			// ダイアログ生成
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(getString(R.string.ApplicationSettingsSendLogDlgTitle));
			// The dialog uses LogValid as its initial checked state, and the listener below
			// mirrors each tap into the same array.
			dialog.setMultiChoiceItems(LogFilename,LogValid,mLogFilenameSelectedListener);
	    	// 押下ボタンの設定
	    	dialog.setPositiveButton(getString(R.string.ApplicationSettingsSendLogButtonOk), mLogFilenameButtonListener);
	    	
	    	// Cancel uses the neutral slot with the same listener, which acts only on
	    	// BUTTON_POSITIVE, so Cancel just closes the dialog.
	    	dialog.setNeutralButton(getString(R.string.ApplicationSettingsSendLogButtonCancel), mLogFilenameButtonListener);

	    	dialog.create().show();
	    	
		}catch (Exception e){
			LOG.ErrorLog(TAG,"ログファイル選択ダイアログの表示", e);
		}
	}
	/**
	 * ログファイル毎の選択イベントリスナー
	 */
	DialogInterface.OnMultiChoiceClickListener mLogFilenameSelectedListener
       = new DialogInterface.OnMultiChoiceClickListener(){
    	public void onClick(DialogInterface dialog,int which, boolean isChecked){
    		// which is the row index, matching the same index in LogFilename and
    		// LogFilenameOriginal.
    		LogValid[which] = isChecked;
    	}
    };
	/**
	 * ログファイル選択ダイアログボタンイベントリスナー
	 */
	DialogInterface.OnClickListener mLogFilenameButtonListener = 
			new DialogInterface.OnClickListener() {
				// With nothing ticked, alert PD00A00004W is shown and no upload starts. Otherwise
				// the upload task reads LogValid as it stands when OK is pressed.
				public void onClick(DialogInterface dialog, int whichButton){
					// 押下ボタン判定
					// OKボタン
					if(whichButton == DialogInterface.BUTTON_POSITIVE){
						// 選択したログファイルがない場合
						if(isSelectedLegFilename() == false){
							// メッセージダイアログの表示
							ComMessage.showAlertDialog(getApplicationContext(),getSupportFragmentManager(),"PD00A00004W", null
									,getString(R.string.ApplicationSettingsSendLogDlgTitle)).show();
							return;
						}
						// ログ出力
						LOG.ProcessLog(TAG, "ログ送信処理スレッドの呼び出し", "", "");
						new AsyncSendLog().execute();
					}
				}
			};
	/**
	 * ログファイル選択チェック判定
	 */
	private boolean isSelectedLegFilename(){
		// Scans the whole array and returns true if at least one entry is ticked; an empty array
		// gives false.
		boolean ans = false;
		for(int i=0; i<LogValid.length;i++){
			if(LogValid[i] == true){
				ans = true;
			}
		}
		return ans;
	}
	/**
	 * ログファイル一覧取得処理
	 */
	private static File[] getFileList() {
		// The whole name must match: eight digits, any single character, log, then anything. Names
		// such as 12345678.log and 12345678.log.3 pass.
		final String LOG_REG = "[0-9]{8}.log.*";				// ログファイル指定正規表現定義
		
		String logfilePath;
		logfilePath = LOG.getLogPath();
		File dir = new File(logfilePath);
		File[] files = dir.listFiles(getFileRegexFilter(LOG_REG));
		// Files are wrapped only so Arrays.sort can order them by FileWrapper's comparison, then
		// unwrapped into a new array of the same length. The dialog rows follow this order.
		FileWrapper[] wfiles = new FileWrapper[files.length];
		for (int i = 0; i < files.length; i++) {
			wfiles[i] = new FileWrapper(files[i]);
		}
		Arrays.sort(wfiles);
		files = new File[files.length];
		for (int i = 0; i < files.length; i++) {
			files[i] = wfiles[i].getFile();
		}
		return files;
	}

	/**
	 * 正規表現フィルタ取得
	 * @param regex String
	 */
	public static FilenameFilter getFileRegexFilter(final String regex) {
		// Accepts a name only when the entire name matches regex (String.matches); the directory
		// argument is not used.
		return new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				return filename.matches(regex);
			}
		};
	}
	
	/*
	 * ＯＫボタンイベント
	 */
	public void onOKClick(String DialogId){
		super.onOKClick(DialogId);
	}
	
	/*
	 * キャンセルボタンイベント
	 */
	public void onCancelClick(String DialogId){
		super.onCancelClick(DialogId);
	}
	
	/*
	 * 誤差報告イベント
	 */
	@Override
	public void onSendReportClick(String DialogId) {
		super.onSendReportClick(DialogId);
	}
	
	/*
	 * 再起動ボタンイベント
	 */
	public void onRebootClick(String DialogId){
		super.onRebootClick(DialogId);
	}
	
	/*
	 * オプションメニューの表示
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		return super.onCreateOptionsMenu(menu);
	}
	
	/*
	 * メニュー選択毎の処理
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * アクティビティ初期表示スレッド
	 */
	private class asyncInitializing  extends AsyncTask<Void, Void, Boolean> {							
		// プログレスダイアログ
		private DlgProgress progressDialog = null;
		/**
		 * アクティビティの　バックグラウンド処理の前動作
		 */
		@Override
		protected void onPreExecute() {
			// The progress dialog shown here is closed by onPostExecute in its finally block.
			try{
				LOG.FunctionLog(TAG,"初期表示スレッド","","start");
				// プログレスダイアログ生成
				progressDialog = DlgProgress.newInstance(getApplicationContext(),"","PD00A00002I","","");
				// プログレスダイアログの表示
				progressDialog.show(getSupportFragmentManager(),getLocalClassName());
			}catch (Exception e){
				LOG.ErrorLog(TAG,"初期表示スレッド", e);
			}
		}
		
		/**
		 * アクティビティの　バックグラウンド処理
		 * @return ret true : 成功, false : 失敗
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs off the UI thread. It refreshes the option flags held in ComOther and, only
			// when option 1 is on, fetches status data for the action bar. Any exception gives
			// false, but onPostExecute ignores the result and builds the layout anyway.
			try{
				// ログ出力
				LOG.ProcessLog(TAG, "オプション機能利用可否の取得", "", "");
				// オプション機能利用可否の取得
				ComOther.getOptionUsedOnOff(ActApplicationSettings.this);
				// オプション機能利用可の場合
				if (ComOther.OptionValidOnOff1.equals("1")) {
					// ステータスの取得
					LOG.ProcessLog(TAG, "アクションバー用のステータス取得", "", "");
					Actionbar.getStatusData();
				}
				return true;
			}catch (Exception e){
				LOG.ErrorLog(TAG,"初期表示スレッド", e);
				return false;
			}
		}
		
		/**
		 * アクティビティの　バックグラウンド処理の後動作
		 */
		@Override
		protected void onPostExecute(Boolean ret) {
			// The layout is set here rather than in onCreate, so no view of this screen exists
			// until the background step ends. The second showActionbar flag follows option 1.
			try{
				// レイアウトの設定
				LOG.ProcessLog(TAG, "レイアウトの設定", "", "");
				setLayout();
				LOG.ProcessLog(TAG, "アクションバーの表示", "", "");
				// 状況・連絡オプション利用可の場合
				if (ComOther.OptionValidOnOff1.equals("1")) {
					Actionbar.showActionbar(getResources().getString(R.string.ApplicationSettings),"0","1","1");
				}else{
					Actionbar.showActionbar(getResources().getString(R.string.ApplicationSettings),"0","0","1");
				}
				LOG.FunctionLog(TAG,"初期表示スレッド","","end");
			}catch (Exception e){
				// Whether setLayout or the action bar fails, the finally block still closes the
				// progress dialog.
				LOG.ErrorLog(TAG,"初期表示スレッド", e);
			}finally{
				// ログ出力
				LOG.ProcessLog(TAG,"プログレスダイアログの消去","","");
				// プログレスダイアログの消去
				progressDialog.close();
			}
		}

		/**
		 * レイアウトの設定 
		 */
		private void setLayout() throws Exception{
			// Each control is first set from the stored value and only then given its listener, so
			// the initial setChecked and check calls are not written back. Exceptions are rethrown
			// to onPostExecute.
			try{
				setContentView(R.layout.act_application_settings);							// レイアウトの設定
				((TextView)findViewById(R.id.txt_Version)).setText(VersionUp.getNowVersionName(getApplicationContext()));
				String date = AppSettings.DownloadDate();
				// Only the first 16 characters of the stored download date are shown. A shorter
				// string makes substring throw, which aborts the rest of the layout setup.
				date = date.substring(0,16);
				((TextView)findViewById(R.id.textView_MasterData)).setText(date);
				
				// ───────────────────
				// 「最新情報の取得」の設定
				// ───────────────────
				((Button)findViewById(R.id.button_GetMasterData)).setOnClickListener(ActApplicationSettings.this);
				
				// 自動ログインのON/OFF取得
				ToggleButton autoLogin = (ToggleButton) findViewById(R.id.tgl_Auto);
				// Stored values are the strings 1 and 0; any other value leaves the toggle at its
				// layout default with no gravity set. Left gravity for on and right for off is
				// repeated in the listener, so the label position follows the state after each
				// change.
				if(AppSettings.AutoLoginOnOff().equals("1")){
					autoLogin.setChecked(true);
					autoLogin.setGravity(Gravity.CENTER_VERTICAL   // setGravityを設定してボタンの文字幅を変える
				                       |Gravity.LEFT);
				}else if(AppSettings.AutoLoginOnOff().equals("0")){
					autoLogin.setChecked(false);
					autoLogin.setGravity(Gravity.CENTER_VERTICAL   // setGravityを設定してボタンの文字幅を変える
				   		  			   |Gravity.RIGHT);
				}
				autoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton button,boolean isChecked) {
						// 自動ログインオン選択時
						if(isChecked){
							// Each change is written to AppSettings immediately, before the screen
							// is left.
							AppSettings.AutoLoginOnOff("1");
							button.setGravity(Gravity.CENTER_VERTICAL   // setGravityを設定してボタンの文字幅を変える
				    	                       |Gravity.LEFT);
						}else{
							AppSettings.AutoLoginOnOff("0");
							button.setGravity(Gravity.CENTER_VERTICAL   // setGravityを設定してボタンの文字幅を変える
					   		    	       |Gravity.RIGHT);
						}
					}
				});

				// 起動時のON/OFF取得
				ToggleButton startUp = (ToggleButton)findViewById(R.id.tgl_StartUp);
				if(AppSettings.StartUpOnOff().equals("1")){
					startUp.setChecked(true);
					startUp.setGravity(Gravity.CENTER_VERTICAL   // setGravityを設定してボタンの文字幅を変える
				                       |Gravity.LEFT);
				}else if(AppSettings.StartUpOnOff().equals("0")){
					startUp.setChecked(false);
					startUp.setGravity(Gravity.CENTER_VERTICAL   // setGravityを設定してボタンの文字幅を変える
				   		    	       |Gravity.RIGHT);
				}
				startUp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton button,boolean isChecked) {
						// 起動時オン選択時
						if(isChecked){
							AppSettings.StartUpOnOff("1");
							button.setGravity(Gravity.CENTER_VERTICAL   // setGravityを設定してボタンの文字幅を変える
				    	                       |Gravity.LEFT);
							// 他アプリケーションの上に重ねて表示する権限に関する設定
							if(AppSettings.shouldMoveToOverlaySettingsScreen()){
								// Intent取得
								Intent mIntent = AppSettings.getOverlayIntent();
								// Turning start-up on may open the overlay permission screen, and
								// a null intent skips it. Opening that screen pauses this
								// activity, which starts the settings upload in onPause.
								if(mIntent != null){
									LOG.ProcessLog(TAG, "Overlay設定", "", "Overlay設定画面へ遷移");
									// 遷移
									startActivity(mIntent);
								}
							}
						}else{
							AppSettings.StartUpOnOff("0");
							button.setGravity(Gravity.CENTER_VERTICAL   // setGravityを設定してボタンの文字幅を変える
					   		     		       |Gravity.RIGHT);
						}
					}
				});

				// スケジュールオプション判定
				FrameLayout Schedule = (FrameLayout)findViewById(R.id.frm_Schedule);
				// The schedule block is shown and wired only when option 2 is 1. Otherwise it is
				// hidden and its controls get no listeners.
				if (ComOther.OptionValidOnOff2.equals("1")) {
					Schedule.setVisibility(View.VISIBLE);
					            
					// スケジュール画面の初期表示設定の取得
					RadioGroup initial = (RadioGroup)findViewById(R.id.grp_initial);
					// Initial screen 1 maps to the detail button and 2 to the map button; any
					// other value checks nothing.
					if(AppSettings.ScheduleInitialScreen().equals("1")){
						initial.check(R.id.rdo_initial_detail);
						((RadioButton)findViewById(R.id.rdo_initial_detail)).setChecked(true);
					}else if(AppSettings.ScheduleInitialScreen().equals("2")){
						initial.check(R.id.rdo_initial_map);
						((RadioButton)findViewById(R.id.rdo_initial_map)).setChecked(true);
					}
					initial.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				   		public void onCheckedChanged(RadioGroup group, int checkedId) {
				   			// Saves only when the button named by checkedId is actually checked,
				   			// mapping it back to 1 or 2.
				   			if( ((RadioButton)findViewById(checkedId)).isChecked()) {
				   				switch(checkedId)
				   				{
				   				case R.id.rdo_initial_detail:
				   					AppSettings.ScheduleInitialScreen("1");
				   					break;
				   				case R.id.rdo_initial_map:
				   					AppSettings.ScheduleInitialScreen("2");
				   					break;
				   				default:
				   					break;
				   				}
				   			}
				   		}
				   	});
					
					// 結果報告時のコメント入力自動表示のON/OFF取得
					ToggleButton result = (ToggleButton) findViewById(R.id.tgl_Result);
					// Same 1 and 0 values and gravity rule as the other toggles.
					if(AppSettings.ResultsCommentOnOff().equals("1")){
						result.setChecked(true);
						result.setGravity(Gravity.CENTER_VERTICAL   // setGravityを設定してボタンの文字幅を変える
					                       |Gravity.LEFT);
					}else if(AppSettings.ResultsCommentOnOff().equals("0")){
						result.setChecked(false);
						result.setGravity(Gravity.CENTER_VERTICAL   // setGravityを設定してボタンの文字幅を変える
					   		              |Gravity.RIGHT);
					}
					result.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
							@Override
							public void onCheckedChanged(CompoundButton button,boolean isChecked) {
								// オン選択時
								if(isChecked){
									AppSettings.ResultsCommentOnOff("1");
									button.setGravity(Gravity.CENTER_VERTICAL   // setGravityを設定してボタンの文字幅を変える
				    	                       |Gravity.LEFT);
								}else{
									AppSettings.ResultsCommentOnOff("0");
									button.setGravity(Gravity.CENTER_VERTICAL   // setGravityを設定してボタンの文字幅を変える
						   		    	       |Gravity.RIGHT);
								}
							}
					});
				}else {
					Schedule.setVisibility(View.GONE);
				}
				// ───────────────────
				// 「ログ送信」の設定
				// ───────────────────
				((Button)findViewById(R.id.button_SendLog)).setOnClickListener(ActApplicationSettings.this);
				FrameLayout sendLog = (FrameLayout)findViewById(R.id.grp_SendLog);
				
				// フォントサイズ判定
				RadioGroup grp = (RadioGroup)findViewById(R.id.grp_FontSize);
				// Font size is stored as 3, 2 or 1 for large, medium and small; any other value
				// checks no button.
				if(AppSettings.FontSize().equals("3")){
					grp.check(R.id.rdo_Large);
					((RadioButton)findViewById(R.id.rdo_Large)).setChecked(true);
				}else if(AppSettings.FontSize().equals("2")){
					grp.check(R.id.rdo_Medium);
					((RadioButton)findViewById(R.id.rdo_Medium)).setChecked(true);
				}else if(AppSettings.FontSize().equals("1")){
					grp.check(R.id.rdo_Small);
					((RadioButton)findViewById(R.id.rdo_Small)).setChecked(true);
				}
				grp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			   		public void onCheckedChanged(RadioGroup group, int checkedId) {
			   			// チェック中のボタンを取得
				   		if( ((RadioButton)findViewById(checkedId)).isChecked()) {
			   				switch(checkedId)
			   				{
			   				case R.id.rdo_Large:
			   					AppSettings.FontSize("3");
			   					break;
			   				case R.id.rdo_Medium:
			   					AppSettings.FontSize("2");
			   					break;
			   				case R.id.rdo_Small:
			   					AppSettings.FontSize("1");
			   					break;
			   				default:
			   					break;
			   				}
			   			}
			   		}
			   	}); 
				
				 //カーナビゲーション連携指定
				Spinner CarNaviSettingSpinner = (Spinner)findViewById(R.id.spn_url_scheme);
				// The car navigation choice is stored as the spinner position itself, restored
				// here and saved from onItemSelected, so reordering the spinner entries changes
				// what the stored numbers mean.
				CarNaviSettingSpinner.setSelection(AppSettings.CarNaviCooperative(),false);
				CarNaviSettingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
					//アイテムが選択された時
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						//選択された連携対象を保存
						AppSettings.CarNaviCooperative(position);
					}
					//アイテム選択がなくなった時
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						
					}
				});
			}catch (Exception e){
				throw e;
			}
		}
	}
	/**
	 * ログ送信スレッド
	 */
	private class AsyncSendLog extends AsyncTask<Void, Void, Boolean> {	
		/**
		 * Default message for an upload that throws. It is replaced by PD00A00010W when the server
		 * returns null or a non-0 result code. AddMessage stays null.
		 */
		private String MessageCode = "PD00A00090W";
		private String[] AddMessage = null;
		// プログレスダイアログ
		private DlgProgress progressDialog = null;
		/**
		 * アクティビティの　バックグラウンド処理の前動作
		 */
		@Override
		protected void onPreExecute() {
			try{
				LOG.FunctionLog(TAG,"ログ送信スレッド","","start");
				// プログレスダイアログ生成
				progressDialog = DlgProgress.newInstance(getApplicationContext(),"","PD00A00002I","","");
				// プログレスダイアログの表示
				progressDialog.show(getSupportFragmentManager(),getLocalClassName());

			}catch (Exception e){
				LOG.ErrorLog(TAG,"ログ送信スレッド", e);
			}
		}
		/**
		 * アクティビティ起動　バックグラウンド処理
		 * @return ret true : 成功, false : 失敗
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			try{
				// ログ出力
				LOG.ProcessLog(TAG,"ログ送信スレッド","","送信対象ファイル名リストの取得");
				// ───────────────────────
				// 送信対象ファイル名リストの取得
				// ───────────────────────
				List<String> file = new ArrayList<String>();
				// Collects the original names of ticked rows. This relies on LogValid and
				// LogFilenameOriginal having the same length and order from dlgLogFilename.
				for(int i=0;i<LogValid.length;i++){
					if(LogValid[i] == true){
						file.add(LogFilenameOriginal[i]);
					}
				}
				// ───────────────────────
				// WEBサービス呼び出し（アップロード（ログファイル））
				// ───────────────────────
				// ログ出力
				LOG.ProcessLog(TAG,"ログ送信スレッド","","WEBサービス呼び出し（アップロード（ログファイル））");
				// The names go out with the log directory path and user id. Success means a
				// non-null response whose ResultCode is 0.
				UploadLogfile mUploadLogfile = new UploadLogfile(AppSettings.WebServiceUrl(),AppSettings.PlsKey());
				UploadLogfile.Response mUploadLogfileResponse = mUploadLogfile.Execute(LOG.getLogPath(),file,AppSettings.UserId());
				// 成功でない場合
				if(mUploadLogfileResponse == null  || ! mUploadLogfileResponse.ResultCode.equals("0")){
					// エラーコード代入
					MessageCode = "PD00A00010W";
					return false;
				// 成功の場合
				}else{
					return true;
				}
			}catch (Exception e){
				LOG.ErrorLog(TAG,"ログ送信スレッド", e);;				
				return false;
			}
		}
		/**
		 * アクティビティ起動　バックグラウンド処理の後動作
		 */
		@Override
		protected void onPostExecute(Boolean ret) {
			// The progress dialog closes before any error alert so the two do not overlap; success
			// shows nothing further.
			try{
				// ログ出力
				LOG.ProcessLog(TAG,"ログ送信スレッド","","プログレスダイアログの消去");
				// プログレスダイアログの消去
				progressDialog.close();
				// 失敗の場合
				if(!ret){
					ComMessage.showAlertDialog(getApplicationContext(),getSupportFragmentManager(),MessageCode,null,AddMessage).show();
					return;
				// 成功の場合
				}else{
					// ログ出力
					LOG.FunctionLog(TAG,"ログ送信スレッド","","end");

				}
			}catch (Exception e){
				LOG.ErrorLog(TAG,"ログ送信スレッド", e);;				
			}
		}
	}
	/**
	 * 端末設定情報送信スレッド
	 */
	private class AsyncTerminalSettings  extends AsyncTask<Void, Void, Boolean> {
		/**
		 * 端末設定情報送信のバックグランド処理の前動作
		 */
		@Override
		protected void onPreExecute() {
			LOG.FunctionLog(TAG,"端末設定情報送信スレッド","","start");
		}
		/**
		 *端末設定情報送信のバックグランド処理
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			// Reads the four stored settings through a fresh AppSettings instance and uploads
			// them. A null response, a non-0 result or any exception gives false, and exceptions
			// here are not logged.
			try {
				
				// ApplicationSettingsObjectの生成（アプリ設定情報読込み）
				AppSettings settings = new AppSettings(getApplicationContext());
				
				UploadTerminalSetting.RequestData mRequestData =new UploadTerminalSetting.RequestData();
				// 自動ログインのON/OFF取得
				mRequestData.AutoLoginType = settings.AutoLoginOnOff();
				// 起動時のON/OFF取得
				mRequestData.StartUpType = settings.StartUpOnOff();
				// 初期画面
				mRequestData.InitialDisplayType = settings.ScheduleInitialScreen();
				// 結果報告時のコメント入力自動表示のON/OFF取得
				mRequestData.ResultCommentInputType = settings.ResultsCommentOnOff();
				// ログ出力
				LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
				// WEBサービスクラスを生成
				UploadTerminalSetting m = new UploadTerminalSetting(settings.WebServiceUrl(),settings.PlsKey());
				// 呼び出し
				UploadTerminalSetting.Response mResponse = m.Execute(mRequestData);
				if(mResponse == null || ! mResponse.ResultCode.equals("0")){
					return false;
				}else{
					return true;
				}
			}catch (Exception e){
				return false;
			}
		}
		/**
		 * 端末設定情報送信のバックグランド処理の後動作
		 */
		@Override
		protected void onPostExecute(Boolean ret) {
			try {
				// ApplicationSettingsObjectの生成（アプリ設定情報読込み）
				AppSettings settings = new AppSettings(getApplicationContext());
				// Each run overwrites the sent flag with 1 on success or 0 on failure, so it
				// reflects only the last attempt.
				if(!ret){
					// 端末設定送信済みフラグに「OFF」を設定
					settings.TerminalSettingSendFlag("0");
					return;
				}
				settings.TerminalSettingSendFlag("1");
				LOG.FunctionLog(TAG,"端末設定情報送信スレッド","","end");
			} catch (Exception e) {
				LOG.ErrorLog(TAG,"端末設定情報送信スレッド", e);
			}
		}
	}
	/**
	 * 最新情報取得スレッド
	 */
	private class AsyncNewestMstDownload  extends AsyncTask<Void, Void, Boolean> {
		// エラーメッセージコード
		private String MessageCode = "PD00A00090W";
		// 付加メッセージ
		private String[] AddMessage = null;
		// プログレスダイアログ
		private DlgProgress progressDialog = null;
		/**
		 * 最新情報の取得のバックグランド処理の前動作
		 */
		@Override
		protected void onPreExecute() {
			try {
				LOG.FunctionLog(TAG,"最新情報の取得スレッド","","start");
				// プログレスダイアログ生成
				progressDialog = DlgProgress.newInstance(getApplicationContext(),"","PD00A00002I","","");
				// プログレスダイアログの表示
				progressDialog.show(getSupportFragmentManager(),getLocalClassName());
			}catch (Exception e){
				LOG.ErrorLog(TAG,"最新情報の取得スレッド", e);
			}
		}
		/**
		 * 最新情報の取得のバックグランド処理
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			// An exception from downloadMasterData is logged there, rethrown, logged again here
			// and reported with the default PD00A00090W. A plain false result uses PD00A00010W.
			try {
				// ───────────────┐
				// マスターデータダウンロード
				// └───────────────┘
				LOG.ProcessLog(TAG,"最新情報の取得スレッド","","マスターデータダウンロード");
				// マスターダウンロードの実行（最新マスタ取得モード）
				if(!downloadMasterData()){
					// コード代入
					MessageCode = "PD00A00010W";
					return false;
				}
				return true;
			}catch (Exception e){
				LOG.ErrorLog(TAG,"最新情報の取得スレッド", e);
				return false;
			}
		}
		/**
		 * 最新情報の取得のバックグランド処理の後動作
		 */
		@Override
		protected void onPostExecute(Boolean ret) {
			// Runs for both outcomes, and status and date are redisplayed first. After a failure
			// the stored date is unchanged, because downloadMasterData writes it only on success,
			// so the old date shows again.
			try{
				// オプション機能利用可の場合
				if(ComOther.OptionValidOnOff1.equals("1")){
					// ログ出力
					LOG.ProcessLog(TAG,"最新情報の取得スレッド","","ステータスの再表示");
					// ステータスの再表示
					Actionbar.setStatusData();
				}
				// ログ出力
				LOG.ProcessLog(TAG,"最新情報の取得スレッド","","ダウンロード日時の再表示");
				// 画面表示日付の編集
				String date = AppSettings.DownloadDate();
				date = date.substring(0,16);
				// 画面表示日付の再表示
				((TextView)findViewById(R.id.textView_MasterData)).setText(date);
				// 失敗の場合
				if(!ret){
					// ログ出力
					LOG.ProcessLog(TAG,"最新情報の取得スレッド","","プログレスダイアログの消去");
					// プログレスダイアログの消去
					progressDialog.close();
					// エラーメッセージを表示
					ComMessage.showAlertDialog(getApplicationContext(),getSupportFragmentManager(),MessageCode,null,AddMessage).show();
					return;
				}
			}catch (Exception e){
				// The finally block closes the progress dialog on every path, including the
				// failure path that already closed it before the alert.
				LOG.ErrorLog(TAG,"最新情報の取得スレッド", e);;				
			} finally{
				// ログ出力
				LOG.ProcessLog(TAG, "プログレスダイアログの消去", "", "");
				// プログレスダイアログの消去
				progressDialog.close();
			}
		}
		/**
		 * マスターダウンロード
		 * @return　true：OK、false：NG
		 * @throws Exception
		*/
		private  boolean downloadMasterData() throws Exception{
			// Downloads run in a fixed order and stop at the first step that returns false. Later
			// masters are then not fetched and the download date is not updated.
			try{
				// 現在日時の取得
				String nowdate = ComOther.getNowDateTime();
				// ───────────────────────
				// マスターダウンロードの実行
				// ───────────────────────
				// システムマスター情報の取得
				if(!Download.downloadSystem(getApplicationContext())){
					return false;
				}
				// 会社マスタ情報の取得
				if(!Download.downloadCompany(getApplicationContext())){
					return false;
				}
	            // 作業者マスタ情報の取得
				if(!Download.downloadAccount(getApplicationContext())){
					return false;
				}
				// オプション機能利用可否の取得
				ComOther.getOptionUsedOnOff(ActApplicationSettings.this);
				// Option flags are re-read after the system, company and account downloads. Each
				// later optional branch tests these refreshed values: option 1 for status, option
				// 2 for item, template and group, option 5 for photos.
				LOG.ProcessLog(TAG, "マスタダウンロード", "",
						"オプション機能　OPT01=" + ComOther.OptionValidOnOff1 + 
								",OPT02=" + ComOther.OptionValidOnOff2 + 
								",OPT03=" + ComOther.OptionValidOnOff3 + 
								",OPT04=" + ComOther.OptionValidOnOff4 +
								",OPT05=" + ComOther.OptionValidOnOff5 + 
								",OPT06=" + ComOther.OptionValidOnOff6 +
								",OPT07=" + ComOther.OptionValidOnOff7 +
								",OPT08=" + ComOther.OptionValidOnOff8);
				// 状況・連絡機能可の場合
				if(ComOther.OptionValidOnOff1.equals("1")){
					// 状況報告マスターの取得
					if(!Download.downloadStatus(getApplicationContext())){
						return false;
					}
					// ステータスの取得
					LOG.ProcessLog(TAG,"マスタダウンロード","","アクションバー用のステータス取得");
					Actionbar.getStatusData();
				}
				// 警報マスタ情報の取得
				if(!Download.downloadWarning(getApplicationContext())){
					return false;
				}
				// センサー最終値記録ファイルの初期化
				Download.initializeSensor(getApplicationContext());
				// スケジュール機能可の場合
				if(ComOther.OptionValidOnOff2.equals("1")){
					// 作業マスタ情報の取得
					if(!Download.downloadItem(getApplicationContext())){
						return false;
					}
					// 作業内容テンプレート情報の取得
					if(!Download.downloadTemplate(getApplicationContext())){
						return false;
					}
					// 発受注先グループマスタ情報の取得
					if(!Download.downloadGroup(getApplicationContext())){
						return false;
					}
				}
				// プランニングマスタ情報の取得
				if(!Download.downloadLocation(getApplicationContext())){
					return false;
				}
				// 写真機能可の場合
				if(ComOther.OptionValidOnOff5.equals("1")){
					if(!Download.downloadPhoto(getApplicationContext(),"")){
						return false;
					}
				}
				// ログ出力
				LOG.ProcessLog(TAG,"マスタダウンロード","","ダウンロード日時=" + nowdate);
				// The time recorded is the one captured before the first download, not when the
				// last one finished.
				AppSettings.DownloadDate(nowdate);
				return true;
			}catch (Exception e){
				// ログ出力
				LOG.ErrorLog(TAG,"マスタダウンロード",e);
				// Rethrown so doInBackground turns it into false with its default message code.
				throw e;
			}
		}
	}
}
