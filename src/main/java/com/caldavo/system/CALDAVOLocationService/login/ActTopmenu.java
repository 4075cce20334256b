package com.caldavo.system.CALDAVOLocationService.login;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ActivityTransition;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.Mailer;
import com.caldavo.system.CALDAVOLocationService.common.WebBrowser;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.OnDialogClickListener;
import com.caldavo.system.CALDAVOLocationService.message.MethodMessage;
import com.caldavo.system.CALDAVOLocationService.serverapi.GetMessageUnOpendCount;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.http.util.TextUtils;

/**
 * トップメニューアクティビティ<br>
 */
public class ActTopmenu extends BaseActivity
	implements View.OnClickListener,
			   ComActionbar.OnActionbarClickListener,
			   OnDialogClickListener
{
	/**
	 * 車両選択リクエストコード　<br>
	 */
	private final int REQUESTCODE_CAR_SELECT = 1060;

	private static final String EXTRA_INIT = "EXTRA_INIT";

	private int mCount;

	/**
	 * 画面遷移　<br>
	 * @param context
	 * @return
	 */
	public static Intent createInitIntent(Context context) {
		Intent intent = new Intent(context, ActTopmenu.class);
		intent.putExtra(EXTRA_INIT, true);
		return intent;
	}

	/**
	 * 初期処理　<br>
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	try{
    		TAG = ActTopmenu.class.getSimpleName();	// クラス名セット
    		SCREEN_ID = "PLSA01050";	// 画面ID設定
    		SCREEN_TYPE = "MAIN";
    		super.onCreate(savedInstanceState);

            if (this.getIntent().getBooleanExtra(EXTRA_INIT, false)) {
                // 温度センサー画面を表示して終了
            	ActivityTransition.showTempSensor(this, 1);
            	finish();
                return;
            }

    		// アクションバーを初期化します。
    		Actionbar = new ComActionbar(this, "1");

    	} catch (Exception e) {
    		LOG.ErrorLog(TAG, "初期処理", e);
    	}
    }

    /**
     * リジューム　<br>
     */
    @Override
    protected void onResume()
    {
    	super.onResume();
    	try{

        	// //// ＜説明＞ 共通設定値を取得します。
    		ComOther.getOptionUsedOnOff(getApplicationContext());

        	// //// ＜説明＞ オプション使用切替判定で使用する場合のみ実行します。
			if (ComOther.OptionValidOnOff1.equals("1")){
            	// //// ＜説明＞ アクションバーのステータスを取得します。
            	Actionbar.getStatusData();
			}

			// ログインステータス
            AppSettings.LogInOut("1");

        	LOG.ProcessLog(TAG, "レイアウトの設定", "", "");

   			// レイアウト
   			setLayout();

			new asyncDrawUnOpendCount().execute();

        	LOG.ProcessLog(TAG, "アクションバーの表示", "", "");

			if (ComOther.OptionValidOnOff1.equals("1")){
				Actionbar.showActionbar(getResources().getString(R.string.Topmenu), "0", "1", "1");
			} else {
				Actionbar.showActionbar(getResources().getString(R.string.Topmenu), "0", "0", "1");
			}

        	mCount = 0;

        	LOG.ProcessLog(TAG, "メモリ",
        			"",
        			ComOther.getMemoryInfo(this));

    	} catch (Exception e) {
    		LOG.ErrorLog(TAG, "onResume", e);
    	}
    }

    /**
     * ウィンドウ表示時　<br>
     */
	@Override
	public void onAttachedToWindow() {
        super.onAttachedToWindow();
	}

    /**
     * ポーズ　<br>
     */
    @Override
    protected void onPause()
    {
    	super.onPause();
    }
    /**
     * ストップ　<br>
     */
    @Override
    protected void onStop()
    {
    	super.onStop();
    }
    /**
     * 破棄　<br>
     */
    @Override
    protected void onDestroy()
    {
    	try{

			super.onDestroy();
			LOG.ProcessLog(TAG, "画面破棄", "", "Viewのクリンアップ");
			ComOther.cleanupView(this.findViewById(R.id.lay_topmenu));

    	} catch (Exception e) {
    		LOG.ErrorLog(TAG, "画面破棄", e);
    	}
    }
    /**
     * デバイスのキーの押下　<br>
     * @param keyCode
     * @param event
     * @return true:実行　false:未実行
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }
    /**
     * ボタンの押下　<br>
     * @param view
     */
    @Override
    public void onClick(View view)
    {
    	try{
    		
        	switch (view.getId()) {

        	// 「温度センサー」ボタン
            case R.id.btn_temperature_sensor:
            	LOG.ProcessLog(TAG, "ボタン押下", "",
            			"「温度センサー」ボタン");
            	ActivityTransition.showTempSensor(this, 1);
            	break;

        	// 「地図」ボタン
            case R.id.btn_map:
            	LOG.ProcessLog(TAG, "ボタン押下", "",
            			"「地図」ボタン");
               	ActivityTransition.showMap(this, 1);
                break;

           	// 「メッセージ」ボタン
            case R.id.btn_message:
            	LOG.ProcessLog(TAG, "ボタン押下", "",
            			"「メッセージ」ボタン");
            	ActivityTransition.showMessage(this, 1);
                break;

            case R.id.btn_other_user:
            	LOG.ProcessLog(TAG, "ボタン押下", "",
            			"「他担当者検索」ボタン");
            	ActivityTransition.showOtherUserSearch(this, 1);
            	break;

           	// 「スケジュール」ボタン
            case R.id.btn_schedule:
            	LOG.ProcessLog(TAG, "ボタン押下", "",
            			"「スケジュール」ボタン");
            	ActivityTransition.showSchedule(this, 1);
            	break;

           	// 「設定」ボタン
            case R.id.btn_setting:
            	LOG.ProcessLog(TAG, "ボタン押下", "",
            			"「設定」ボタン");
            	ActivityTransition.showApplicationSettings(this, 1);
            	break;

            // 「問い合わせメール」ボタン
            case R.id.btn_contact_email:
            	Mailer.StartUp(getApplicationContext(), getString(R.string.TopmenuSubject), "");
            	break;

            case R.id.btn_help:
            	WebBrowser.StartUp(getApplicationContext(), WebBrowser.getHelpUrl(getApplicationContext()));
            	break;

            // 「車両選択」ボタン
            case R.id.txt_car:
            	LOG.ProcessLog(TAG, "ボタン押下", "",
            			"「車両名」テキスト");
            	// 車両選択画面を開く
        		Intent intent = new Intent(getApplicationContext(),
        								   ActCarSelect.class);
        		startActivityForResult(intent, REQUESTCODE_CAR_SELECT);
        		ActivityTransition.overridePendingTransition(this, 1);
            	break;

            // 担当者（7回押下でデバッグ用コピーボタンを表示）
            case R.id.txt_user:
            	LOG.ProcessLog(TAG, "ボタン押下", "",
            	                            "「担当者名」テキスト");
                if(mCount >= 7) {
                    return;
                } else {
                    ++mCount;
                }

                if(mCount < 7) {
                    return;
                }

                Button btn = (Button)findViewById(R.id.btn_copy);
                btn.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        debugFileCopy();
                    }
                });

                btn.setVisibility(View.VISIBLE);
                break;

        	}
        } catch (Exception e) {
        	LOG.ErrorLog(TAG, "ボタン押下", e);
        }

    }
    /**
     * サブ画面から戻り時　<br>
     * @param requestCode　リクエストコード
     * @param resultCode　リザルトコード
     * @param data　データ
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	try{
    		super.onActivityResult(requestCode, resultCode, data);

    		switch (requestCode) {
            case REQUESTCODE_CAR_SELECT:
            	LOG.ProcessLog(TAG, "車両選択画面", "",
            			"");
    			((TextView)findViewById(R.id.txt_car)).
    				setText(AppSettings.CarName());
                break;
    		}

    	} catch (Exception e) {
    		LOG.ErrorLog(TAG, "遷移先Activityからのリターン", e);
    	}
    }

	@Override
	public void onOKClick (String arg0) {
		super.onOKClick(arg0);

	}

	@Override
	public void onCancelClick (String arg0) {
		super.onCancelClick(arg0);

	}

	@Override
	public void onSendReportClick(String arg0) {
		super.onSendReportClick(arg0);

	}

	@Override
	public void onRebootClick(String arg0) {
		super.onRebootClick(arg0);

	}

    /**
     * オプションメニューを生成する。
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * オプションメニュー選択時処理
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
    	return super.onOptionsItemSelected(item);
    }

    /**
     * レイアウト　<br>
     * @throws Exception
     *
     */
    private void setLayout() throws Exception
    {

        try{

	        setContentView(R.layout.act_topmenu);

	        // ////// ＜説明＞ヘッダー部表示
	        String currentDate = ComOther.toDateFormat(ComOther.getNowDate(),
	        										"yyyy/MM/dd (E)");
			((TextView)findViewById(R.id.txt_date)).setText(currentDate);

			// ////// ＜説明＞担当者名と車両名を表示します。
			TextView txtUser = (TextView)findViewById(R.id.txt_user);
			txtUser.setText(AppSettings.UserName());
			txtUser.setOnClickListener(this);

			TextView txtCar = (TextView)findViewById(R.id.txt_car);
			txtCar.setText(AppSettings.CarName());
			txtCar.setOnClickListener(this);

			// ////// ＜説明＞フッター部表示
			// ////// ＜説明＞スケジュールボタンオプション制御
			if (ComOther.OptionValidOnOff2.equals("1")){
				Button btnCalendar = (Button)findViewById(R.id.btn_schedule);
	            btnCalendar.setOnClickListener(this);
	            btnCalendar.setVisibility(View.VISIBLE);
			}

			// 地図ボタン
            Button btnMap = (Button)findViewById(R.id.btn_map);
            btnMap.setOnClickListener(this);

            // メッセージボタン
            Button btnMessage = (Button)findViewById(R.id.btn_message);
            btnMessage.setOnClickListener(this);

            // 未開封メッセージ件数
            final TextView txtUnopened = (TextView)findViewById(R.id.txt_unOpened);
            txtUnopened.setVisibility(View.GONE);

            // 設定ボタン
            Button btnSetting = (Button)findViewById(R.id.btn_setting);
            btnSetting.setOnClickListener(this);

            // 他作業者検索ボタン(使用時のみVisible指定で表示)
            Button btnOtherUser = (Button)findViewById(R.id.btn_other_user);

            if (ComOther.OptionValidOnOff2.equals("0")) {
                //noinspection ResourceType
                btnOtherUser.setVisibility(View.GONE);
            } else {
                if (AppSettings.UserAuthorityId().equals("31")
                        || AppSettings.UserAuthorityId().equals("41")) {
                    btnOtherUser.setOnClickListener(this);
                    btnOtherUser.setVisibility(View.VISIBLE);
                } else {
                    btnOtherUser.setVisibility(View.GONE);
                }
            }

            // 温度センサーボタン
            Button btnTempSensor = (Button)findViewById(R.id.btn_temperature_sensor);
            btnTempSensor.setOnClickListener(this);

            // ////// ＜説明＞問い合わせメールボタン
            Button btnContact = (Button)findViewById(R.id.btn_contact_email);
            btnContact.setOnClickListener(this);

            // ヘルプ
            Button btnHelp = (Button)findViewById(R.id.btn_help);
            if (WebBrowser.isHelpUrl(getApplicationContext())) {
            	btnHelp.setOnClickListener(this);
            } else {
            	btnHelp.setVisibility(View.GONE);
            }

        } catch (Exception e) {
        	throw e;
        } finally {
        }
    }

    /**
     * 設定ファイルとDBをログフォルダへコピーする（デバッグ用）
     */
    private void debugFileCopy() {
        try {
            PackageManager pmgr = this.getPackageManager();
            ApplicationInfo appinfo = pmgr.getApplicationInfo(this.getPackageName(), 0);
            File spFile = new File(appinfo.dataDir + "/shared_prefs", "pls.xml");
            if(spFile.exists()) {
                fileToPublic(spFile);
            }

            File dbfile = new File(appinfo.dataDir + "/databases", "pls.db");
            if(dbfile.exists()) {
                fileToPublic(dbfile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void fileToPublic(File file) throws Exception {
        FileInputStream in = new FileInputStream(file.getAbsolutePath());
        File logfile = new File(LOG.getLogPath(), file.getName());
        if(logfile.exists()) {
            logfile.delete();
        }
        FileOutputStream out = new FileOutputStream(logfile.getAbsolutePath());

        byte[] buf = new byte[1024];
        int data;
        while((data = in.read(buf)) != -1) {
            out.write(buf, 0, data);
        }
        out.flush();

        out.close();
        in.close();
    }

	/**
	 * 未開封メッセージ取得タスク　<br>
	 */
	private class asyncDrawUnOpendCount extends AsyncTask<String, Void, Boolean> {
		private int mUnOpendCount = 0;
		@Override
		protected void onPreExecute() {
			try {
				LOG.FunctionLog(TAG, "未読メッセージ件数表示スレッド", "", "start");
			} catch (Exception e) {
				LOG.ErrorLog(TAG, "未読メッセージ件数表示スレッド", e);
			}
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			try {
				// ////// ＜説明＞ローカルDBから未開封件数の取得
				mUnOpendCount = MethodMessage.getUnOpendCount(
						getApplicationContext(),
						AppSettings.MessageRangeDatetime());

				if (mUnOpendCount <= 0) {
					// ////// ＜説明＞サーバからの問い合わせ
					GetMessageUnOpendCount service = new GetMessageUnOpendCount(
																				  AppSettings.WebServiceUrl(),
																				  AppSettings.PlsKey());
					GetMessageUnOpendCount.Response response = service.
							Execute(
									MethodMessage.getSendDatetime(
											AppSettings.MessageRangeDatetime()
											));
					if (response == null)
						return true;
					if (!response.ResultCode.equals("0"))
						return true;
					if (!TextUtils.isEmpty(
								response.UnOpendCount)) {
						mUnOpendCount = Integer.parseInt(
								response.UnOpendCount);
					}
				}
				// ////// ＜説明＞表示件数の上限は９９件とします。
				if (mUnOpendCount > 99){
					mUnOpendCount = 99;	// 最大からのオーバーを防止
				}


			} catch (Exception e) {
				LOG.ErrorLog(TAG, "未読メッセージ件数表示スレッド", e);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// 未開封件数を表示します。
				if (mUnOpendCount > 0){
					TextView txtUnopened = (TextView)findViewById(R.id.txt_unOpened);
					txtUnopened.setVisibility(View.VISIBLE);
					txtUnopened.setText(String.valueOf(mUnOpendCount));
				}

				LOG.FunctionLog(TAG, "未読メッセージ件数表示スレッド", "", "end");
			} catch (Exception e) {
				LOG.ErrorLog(TAG, "未読メッセージ件数表示スレッド", e);
			}
		}


	}


}
