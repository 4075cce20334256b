/*
 * Lets the user keep the logged-in user or pick another one on the search screen, then stores that
 * choice when the confirm button is pressed. mGroupId, mUserId and mUserName are filled from
 * AppSettings in onCreate, may be replaced in onActivityResult, and are read by asyncUserEntry on
 * its worker thread. That task writes the identity to AppSettings, re-saves four stored settings
 * and runs downloadSetupData step by step. It marks the login only if every required step
 * succeeded. onPostExecute then starts the location service and moves on, or shows a warning and
 * stays on this screen.
 */
package com.caldavo.system.CALDAVOLocationService.login;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ELTEVAN.tracking.App;
import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ActivityTransition;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.lbs.ComLBSOperator;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.ComMessage;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress;

/**
 * 担当者選択画面アクティビティ<br>
 * 営業日選択の次に表示します。担当者検索画面で選んだ担当者とグループを保存し、
 * セットアップデータをダウンロードしてから、コース選択画面またはトップメニューへ遷移します。
 */
public class ActUserSelect extends BaseActivity implements View.OnClickListener {

    /** 担当者検索画面のリクエストコード */
    private final int REQUESTCODE_USER_SEARCH = 1030;

    /** 選択中の担当者 */
    private String mGroupId;
    private String mUserId;
    private String mUserName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            TAG = ActUserSelect.class.getSimpleName();
            SCREEN_ID = "PLSA01020";
            SCREEN_TYPE = "MAIN";
            super.onCreate(savedInstanceState);

            setContentView(R.layout.act_user_select);
            Actionbar = new ComActionbar(this, "0");
            Actionbar.showActionbar(getResources().getString(R.string.UserSelect), "0", "0", "1");

            // 初期値はログインした担当者
            mGroupId = AppSettings.GroupId();
            // Until the search screen returns a choice, confirming keeps the logged-in user, so a
            // plain confirm runs the setup download again for the same user.
            mUserId = AppSettings.UserId();
            mUserName = AppSettings.UserName();
            ((TextView) findViewById(R.id.txt_user_name)).setText(mUserName);

            findViewById(R.id.btn_user_search).setOnClickListener(this);
            findViewById(R.id.btn_user_entry).setOnClickListener(this);
        } catch (Exception e) {
            LOG.ErrorLog(TAG, "初期処理", e);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.btn_user_search:
                    LOG.ProcessLog(TAG, "ボタン押下", "", "「担当者検索」ボタン");
                    // Request code 1030 lets onActivityResult recognise the answer from the user
                    // search screen.
                    startActivityForResult(new Intent(this, ActUserSearch.class), REQUESTCODE_USER_SEARCH);
                    ActivityTransition.overridePendingTransition(this, 1);
                    break;
                case R.id.btn_user_entry:
                    LOG.ProcessLog(TAG, "ボタン押下", "", "「決定」ボタン");
                    // All saving and downloading happens in asyncUserEntry, off the UI thread,
                    // with the progress dialog from its onPreExecute shown while it runs.
                    new asyncUserEntry().execute();
                    break;
            }
        } catch (Exception e) {
            LOG.ErrorLog(TAG, "ボタン押下", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code is accepted as long as data is non-null, and all three fields are
        // replaced together, so group, user id and name always come from the same result.
        super.onActivityResult(requestCode, resultCode, data);
        // 担当者検索画面は結果コード 0 で選択結果を返す
        if (requestCode == REQUESTCODE_USER_SEARCH && data != null) {
            mGroupId = data.getStringExtra("GroupId");
            mUserId = data.getStringExtra("UserId");
            mUserName = data.getStringExtra("USerName");
            ((TextView) findViewById(R.id.txt_user_name)).setText(mUserName);
        }
    }

    /**
     * 担当者の決定処理
     */
    private class asyncUserEntry extends AsyncTask<Void, Void, Boolean> {

        private DlgProgress progressDialog = null;

        @Override
        protected void onPreExecute() {
            try {
                LOG.FunctionLog(TAG, "担当者決定スレッド", "", "start");
                progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I", "", "");
                progressDialog.show(getSupportFragmentManager(), getLocalClassName());
            } catch (Exception e) {
                LOG.ErrorLog(TAG, "担当者決定スレッド", e);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // 暗号化して保存する項目は担当者IDを鍵とするため、担当者ID変更後に保存し直す
                String plsKey = AppSettings.PlsKey();
                String password = AppSettings.Password();
                String lbsRegistrationId = AppSettings.LbsRegistrationId();
                String lbsAuthKey = AppSettings.LbsAuthKey();
                AppSettings.GroupId(mGroupId);
                AppSettings.UserId(mUserId);
                AppSettings.UserName(mUserName);
                AppSettings.PlsKey(plsKey);
                AppSettings.Password(password);
                AppSettings.LbsRegistrationId(lbsRegistrationId);
                AppSettings.LbsAuthKey(lbsAuthKey);

                // If the download fails, the new identity is already saved but LogInOut is not set
                // to "1", and onPostExecute shows the warning instead of moving on.
                if (!downloadSetupData()) {
                    return false;
                }
                // ログイン状態
                AppSettings.LogInOut("1");
                return true;
            } catch (Exception e) {
                LOG.ErrorLog(TAG, "担当者決定スレッド", e);
                return false;
            }
        }

        /***********************************************
         * セットアップデータのダウンロード
         ***********************************************/
        private boolean downloadSetupData() throws Exception {

            // Steps run in order and stop at the first failing one. In that case DownloadDate is
            // left at its previous value. nowDateTime is taken before any download, so the stored
            // date is the start time, not the finish time.
            try {
                boolean result;

                //ダウンロード日時の保存
                String nowDateTime = ComOther.getNowDateTime();

                //① ダウンロードデータの削除
                LOG.ProcessLog(TAG, "初期ダウンロード", "", "ダウンロードデータ削除");
                // Stored download data is removed first, so the steps below fill an emptied store;
                // a false here stops the run before anything is downloaded.
                if (!Download.deleteDownloadData(getApplicationContext())) {
                    return false;
                }

                //② システムログの削除
                result = Download.deleteSystemLog(getApplicationContext(), AppSettings.LogSaveDays());
                // Log retention uses the LogSaveDays value as it stands at this moment.
                if (!result)
                    return false;

                //③ 基本データのダウンロード（システム情報）
                result = Download.downloadSystem(getApplicationContext());
                if (!result)
                    return false;

                //④ 基本データのダウンロード（会社情報）
                result = Download.downloadCompany(getApplicationContext());
                if (!result)
                    return false;

                //⑤ 基本データのダウンロード（ユーザ情報）
                result = Download.downloadAccount(getApplicationContext());
                if (!result)
                    return false;

                //⑥ オプション機能設定確認
                ComOther.getOptionUsedOnOff(getApplicationContext());
                // Steps ③ to ⑤, ⑧ and ⑨ run for every user. ⑦, ⑬, ⑭, ⑮-B and ⑯ depend on the flags
                // that getOptionUsedOnOff sets in ComOther at this step.
                LOG.ProcessLog(TAG, "初期ダウンロード", "", "オプション機能　OPT01=" + ComOther.OptionValidOnOff1 + ",OPT02=" + ComOther.OptionValidOnOff2 + ",OPT03=" +
                        ComOther.OptionValidOnOff3 + ",OPT04=" + ComOther.OptionValidOnOff4 + ",OPT05=" + ComOther.OptionValidOnOff5 + ",OPT06=" + ComOther.OptionValidOnOff6 +
                        ",OPT07=" + ComOther.OptionValidOnOff7 + ",OPT08=" + ComOther.OptionValidOnOff8);


                //⑦ 基本データのダウンロード（ステータス）
                if (ComOther.OptionValidOnOff1.equals("1")) {
                    // When option 1 is not "1", step ⑦ is skipped entirely and cannot fail.
                    result = Download.downloadStatus(getApplicationContext());
                    if (!result)
                        return false;
                }

                //⑧ 基本データのダウンロード（端末設定）
                result = Download.downloadTerminalSettings(getApplicationContext());
                if (!result)
                    return false;

                //⑨ 基本データのダウンロード（警報メッセージ）
                result = Download.downloadWarning(getApplicationContext());
                if (!result)
                    return false;

                //⑫センサーの初期化
                Download.initializeSensor(getApplicationContext());

                // Option 2 gates ⑬-A to ⑬-C and ⑭ here, and ⑯ further down. With it off, ⑫ is
                // followed directly by starting the thread for ⑮.
                if (ComOther.OptionValidOnOff2.equals("1")) {

                    //⑬-A 基本データのダウンロード（項目・選択肢）：オプション機能
                    result = Download.downloadItem(getApplicationContext());
                    if (!result)
                        return false;

                    //※テンプレートのダウンロード結果は無視
                    //⑬-B 基本ダウンロード(テンプレート)
                    Download.downloadTemplate(getApplicationContext());

                    //⑬-C 基本ダウンロード(グループ)
                    result = Download.downloadGroup(getApplicationContext());
                    if (!result) {
                        return false;
                    }

                    // Other workers' data is fetched only for authority ids "31" and "41", and
                    // only when option 2 is "1".
                    if (AppSettings.UserAuthorityId().equals("31") || AppSettings.UserAuthorityId().equals("41")) {
                        //⑭-A 基本ダウンロード(他作業者)
                        String nowDate = ComOther.getNowDate();
                        // Other users' data is requested for the current date, read when this step
                        // runs.
                        result = Download.downloadOtherUser(getApplicationContext(), nowDate);
                        if (!result)
                            return false;
                    }
                }

                //⑮位置情報のダウンロード&写真のダウンロード
                Thread downloadThred = new Thread
                        (
                                new Runnable() {
                                    // Step ⑮ runs on its own thread and may still be running after
                                    // downloadSetupData returns. Inside it, a failed location
                                    // download skips the photo download, and photos are fetched
                                    // only when option 5 is "1".
                                    @Override
                                    public void run() {
                                        try {
                                            boolean result;
                                            // ⑮-A 位置情報のダウンロード
                                            result = Download.downloadLocation(getApplicationContext());
                                            if (!result)
                                                return;


                                            // ⑮-B 写真のダウンロード
                                            if (ComOther.OptionValidOnOff5.equals("1")) {
                                                result = Download.downloadPhoto(getApplicationContext(), "");
                                                if (!result)
                                                    return;
                                            }

                                        } catch (Exception e) {

                                            LOG.ErrorLog(TAG, "初期ダウンロード", e);
                                        }
                                    }
                                });
                // Runs alongside the steps below. Its result does not affect the return value or
                // DownloadDate, and a failure there is only logged inside the thread.
                downloadThred.start();

                //⑯ 施工予定データのダウンロード
                if (ComOther.OptionValidOnOff2.equals("1")) {

                    // ⑯ is the last step that can fail the whole run; the location and photo
                    // thread may still be running when it ends.
                    String nowDate = ComOther.getNowDate();
                    result = Download.downloadSchedule(getApplicationContext(), nowDate, "");
                    if (!result)
                        return false;
                }

                //　最終ダウンロード日時を更新
                LOG.ProcessLog(TAG, "初期ダウンロード", "", "ダウンロード日時=" + nowDateTime);
                // Reached only when every required step returned true.
                AppSettings.DownloadDate(nowDateTime);

            } catch (Exception e) {
                LOG.ErrorLog(TAG, "初期ダウンロード", e);
                // The exception is logged here and rethrown; doInBackground's catch logs it again
                // and turns it into false.
                throw e;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                progressDialog.close();
                if (result) {
                    // 位置情報サービスの開始と接続
                    App.get().start();
                    // The binding reads LbsAuthKey after doInBackground re-saved it, so it uses
                    // the value stored for the new user id.
                    ComLBSOperator.getInstance().bindLbsService(ActUserSelect.this, ActUserSelect.this, AppSettings.LbsAuthKey(), AppSettings.PointSendInterval());
                    // Which screen comes next is left to ActStartApplication.nextActivity; on
                    // failure the user stays here with the warning and can confirm again.
                    ActStartApplication.nextActivity(ActUserSelect.this);
                    ActivityTransition.overridePendingTransition(ActUserSelect.this, 1);
                } else {
                    ComMessage.showAlertDialog(getApplicationContext(), getSupportFragmentManager(), "PD00A00010W", null, "").show();
                }
            } catch (Exception e) {
                LOG.ErrorLog(TAG, "担当者決定スレッド", e);
            } finally {
                // The end log entry is written in finally, so it appears even when closing the
                // dialog or starting the service throws.
                LOG.FunctionLog(TAG, "担当者決定スレッド", "", "end");
            }
        }
    }
}
