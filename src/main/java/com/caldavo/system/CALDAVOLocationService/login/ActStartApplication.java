/*
 * Startup screen that sets up shared settings, asks VersionUp for the latest version, and sends
 * the user on to the next screen. onCreate builds AppSettings and copies the bundled pls.db when
 * the stored version differs from the installed one. It then starts asyncInitializing, which
 * installs a newer APK if there is one and otherwise opens the login screen. Background errors are
 * kept in task fields and shown as message dialogs on the UI thread; onOKClick then finishes or
 * opens login by message code. A password-expiry path chains the notice dialog, the change dialog
 * and asyncModifyPassword before nextActivity picks the next screen.
 */
package com.caldavo.system.CALDAVOLocationService.login;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.UnCaughtExceptionHandler;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgAlertMessage;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgMessage;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress;
import com.caldavo.system.CALDAVOLocationService.common.message.OnDialogClickListener;
import com.caldavo.system.CALDAVOLocationService.map.ComProgressBar;
import com.caldavo.system.CALDAVOLocationService.schedule.ActTemplateList;
import com.caldavo.system.CALDAVOLocationService.serverapi.ModifyPassword;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;

/***********************************************
 * 起動画面
 ***********************************************/
public class ActStartApplication extends FragmentActivity implements OnDialogClickListener {

    /**
     * Tag passed to every LOG call in this class, including those in the static nextActivity.
     */
    private static final String TAG = ActStartApplication.class.getSimpleName();
    /**
     * Used only as the Android Log tag for the version line in setApplicationSettingFile.
     */
    private final String SCREEN_ID = "PLSA01000";

    /** アプリケーション共有情報 */
    private AppSettings AppSettings = null;
    /**
     * Days left before the password expires. onPostExecute shows the expiry notice only for values
     * 1 through 7, so the initial 0 skips it and goes straight to nextActivity.
     */
    private Integer mLimitDays = 0;

    /***********************************************
     * Activityの作成
     ***********************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {

            super.onCreate(savedInstanceState);
            setContentView(R.layout.act_start_application);

            // Installed before any other work, so an uncaught exception thrown later on a thread
            // without its own handler reaches UnCaughtExceptionHandler.
            Thread.setDefaultUncaughtExceptionHandler(new UnCaughtExceptionHandler());


            //① アプリ共通情報を初期化する。
            AppSettings = new AppSettings(getApplicationContext());

            //② アプリケーション設定値の初期化
            setApplicationSettingFile();

            //③ログに各種情報出力
            LOG.ProcessLog(TAG, "初期処理", "", "HEX=" + Integer.toHexString(this.getIntent().getFlags()));
            // Logged after setApplicationSettingFile, so the map URL shown is the one it may have
            // just rewritten on a version change.
            LOG.ProcessLog(TAG, "初期処理", "", "MAP URL=" + AppSettings.MapUrl());
            LOG.ProcessLog(TAG, "初期処理", "", "PLS URL=" + AppSettings.WebServiceUrl());
            LOG.ProcessLog(TAG, "初期処理", "", "LBS URL=" + AppSettings.LbsApiUrl());

            //④ 初期表示スレッドの呼び出し
            LOG.ProcessLog(TAG, "初期表示スレッドの呼び出し", "", "");
            // The version check and screen routing run off the UI thread; the progress indicator
            // starts in onPreExecute and results come back in onPostExecute.
            new asyncInitializing().execute();

        } catch (Exception e) {
            // A failure here is only logged; the screen stays open, and if it happened before
            // execute the background task never starts.
            LOG.ErrorLog(TAG, "初期処理", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /***********************************************
     * アプリが終了させる時
     ***********************************************/
    @Override
    protected void onStop() {
        super.onStop();
    }

    /***********************************************
     * Activityの破棄
     ***********************************************/
    @Override
    protected void onDestroy() {

        try {
            super.onDestroy();

            LOG.ProcessLog(TAG, "画面破棄", "", "Viewのクリンアップ");
            // Releases the views under the root layout after teardown; a failure is logged rather
            // than rethrown.
            ComOther.cleanupView(findViewById(R.id.LlyStartApplication));

        } catch (final Exception e) {
            LOG.ErrorLog(TAG, "画面破棄", e);
        }
    }


    /***********************************************
     * ファイルのコピー
     ***********************************************/
    private void copyFile(final String toDir, final String copyFile) throws Exception {

        // Copies one asset into toDir under the same file name, creating the folder if needed.
        // FileOutputStream truncates an existing file, so an older copy is replaced.
        InputStream In = null;
        FileOutputStream Out = null;
        byte[] buf = new byte[1024];

        try {

            //ファイルプロバイダーの取得
            In = getResources().getAssets().open(copyFile);    //assetsのファイル名

            //出力先フォルダー作成
            final File file = new File(toDir);
            if (!file.exists()) {
                file.mkdirs();
            }

            //出力先ファイル作成
            final File outFile = new File(toDir, copyFile);
            outFile.createNewFile();

            Out = new FileOutputStream(outFile.getAbsolutePath());

            //コピー処理開始
            do {
                // read returns the byte count, or -1 at end of stream. For example, a 2,500-byte
                // asset is written as 1,024, 1,024 and 452 bytes, and then -1 ends the loop.
                final int numRead = In.read(buf);
                if (numRead >= 0) {
                    Out.write(buf, 0, numRead);
                } else {
                    break;
                }
            } while (true);

            // Closed here on success. The finally block closes them again on the error path, with
            // each close guarded so one failure doesn't skip the other.
            Out.close();
            In.close();

        } catch (final Exception e) {
            // Rethrown so setApplicationSettingFile logs the copy failure.
            throw e;
        } finally {
            //ストリームのクローズ
            try {
                if (Out != null) {
                    Out.close();
                }
            } catch (final Exception e) {
                LOG.ErrorLog(TAG, "ファイルのクローズ", e);
            }
            try {
                if (In != null) {
                    In.close();
                }
            } catch (final Exception e) {
                LOG.ErrorLog(TAG, "ファイルのクローズ", e);
            }
        }
    }

    /***********************************************
     * アプリケーション設定ファイルの生成
     ***********************************************/
    private void setApplicationSettingFile() {

        //インストールしたVersionの取得
        int nowVersionCode = VersionUp.getNowVersionCode(this);
        // The version string saved at the last launch, converted by VersionUp into a code to
        // compare with the installed package's code.
        int beforeVersionCode = VersionUp.getVersionCode(AppSettings.ApplicationVersion());

        Log.d(SCREEN_ID, "now VersionCode=" + beforeVersionCode + ", new version=" + nowVersionCode);
        LOG.Debug(TAG, "バージョン", "now VersionCode=" + beforeVersionCode + ", new version=" + nowVersionCode);

        //versionに違いがある場合は、バージョンアップする。
        if (beforeVersionCode != nowVersionCode) {

            //② dbファイルのコピー
            try {

                //コピー先ディレクトリ
                String copyDir = getPackageManager().getApplicationInfo(this.getPackageName(), 0).dataDir + "/databases";

                //コピー処理を呼び出し
                copyFile(copyDir, "pls.db");

            } catch (Exception e) {
                // A failed copy is only logged. The new version is still saved below, so a later
                // launch of the same build won't attempt the copy again.
                LOG.ErrorLog(TAG, "assets/pls.dbファイルのコピーに失敗", e);
            }

            //③ app_バージョンを更新
            AppSettings.ApplicationVersion(VersionUp.getNowVersionName(this));
            // The map URL is overwritten with this constant on every version change, replacing any
            // stored value.
            AppSettings.MapUrl("https://scr2.map-service.example/scrollimages/pfm_fs30_AWS/pfm_fs/");


        }
    }

    /***********************************************
     * ダイアログボタン押下処理（OK）
     * メッセージ画面のOKボタンを押下された場合は処理を終了する
     ***********************************************/
    @Override
    public void onOKClick(String MessageCode) {

        try {
            // Four codes close the screen and two open the login screen. Any other code, or an
            // exception here such as a null code, falls through to finish() below, so OK always
            // ends this screen.
            if (MessageCode.equals("PD00A00010W") ||
                    MessageCode.equals("PD00A00011W") ||
                    MessageCode.equals("PD00A00012W") ||
                    MessageCode.equals("PD00A00013W")) {
                //②終了する。
                finish();

                return;
            } else if (MessageCode.equals("PD00A01003W") ||
                    MessageCode.equals("PD00A01019W")) {
                //③ログイン資格情報画面に遷移する。
                LOG.ProcessLog(TAG, "「ログイン認証」画面へ遷移", "", "");
                Intent intentFormName = new Intent(this, ActLoginCertify.class);
                // Calling finish() before startActivity still launches the login screen; it only
                // removes this screen from the back stack.
                finish();
                startActivity(intentFormName);

                return;
            }
        } catch (Exception e) {
            LOG.ErrorLog(TAG, "ダイアログボタン押下（OK）", e);
        }
        finish();
    }

    /***********************************************
     * ダイアログボタン押下処理（Cancel）
     ***********************************************/
    @Override
    public void onCancelClick(String MessageCode) {

    }

    /**
     * Like onCancelClick and onRebootClick, left empty, so these dialog buttons do nothing on this
     * screen.
     */
    @Override
    public void onSendReportClick(String messageCode) {

    }

    @Override
    public void onRebootClick(String MessageCode) {
    }

    /***********************************************
     * Activityクラスの呼び出し
     ***********************************************/
    private void nextActivity() {
        // Instance shortcut that lets the async tasks and dialog callbacks route without passing
        // the activity.
        nextActivity(this);
    }

    /***********************************************
     * Activityクラスの呼び出し（担当者選択画面からも呼ぶ）
     ***********************************************/
    static void nextActivity(Activity activity) {

        // Static and package-level, so another screen can pass itself and get the same routing.
        // With option flag "1" and at least one stored template, the course list opens; with zero
        // templates or any other flag, the top menu opens. The caller is finished before the new
        // screen starts. An exception before finish() only prints its trace and leaves the caller
        // open.
        try {
            Intent nextIntent;
            if (ComOther.OptionValidOnOff2.equals("1")) {
                //テンプレート有無チェック
                if (Download.getTemplcateCount(activity) <= 0) {
                    //トップメニュー画面

                    LOG.ProcessLog(TAG, "｢トップメニュー｣画面へ遷移", "", "");
                    nextIntent = ActTopmenu.createInitIntent(activity);
                } else {
                    //コース選択
                    LOG.ProcessLog(TAG, "｢コース選択｣画面へ遷移", "", "");
                    nextIntent = new Intent(activity, ActTemplateList.class);
                }
            } else {
                //トップメニュー画面

                LOG.ProcessLog(TAG, "｢トップメニュー｣画面へ遷移", "", "");
                nextIntent = ActTopmenu.createInitIntent(activity);
            }
            activity.finish();
            activity.startActivity(nextIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*************************************************
     * AsyncTask初期表示処理
     *************************************************/
    private class asyncInitializing extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Message code set by doInBackground and read in onPostExecute; null or empty means no
         * dialog. ReplaceString supplies the message's parameter.
         */
        private String MessageCode = null;        // メッセージID
        private String ReplaceString = "";        // メッセージパラメータ
        /**
         * Set only after installApkFile runs; it tells onPostExecute to close the screen.
         */
        private boolean PlsInstallFlag = false;
        /**
         * Stays null on the error and install paths and is set to "0" on the normal path, which
         * sends onPostExecute to the login screen.
         */
        private String AutoLoginOnOff = null;

        @Override
        // UIスレッド
        protected void onPreExecute() {

            try {

                LOG.FunctionLog(TAG, "初期表示スレッド", "", "start");
                // インジケータ表示
                ComProgressBar.Start(ActStartApplication.this);

            } catch (Exception e) {
                LOG.ErrorLog(TAG, "初期表示スレッド", e);
            }
        }

        @Override
        // 別スレッド
        protected Boolean doInBackground(Void... args) {

            // Shared session values are reset first: the web service key is emptied, the login
            // flag is set to "0" and the usage flag to "1".
            try {
                //① 各種初期設定
                LOG.ProcessLog(TAG, "メモリ", "", ComOther.getMemoryInfo(ActStartApplication.this));
                //②ＰＬＳ接続キーの削除
                AppSettings.PlsKey("");    // WEBサービス接続キー
                AppSettings.LogInOut("0");    // ログイン＆ログアウトｆラグ

                AppSettings.UseFlag("1");    // サービス利用フラグ

                int VersionCode = 0;
                LOG.ProcessLog(TAG, "最新バージョンの取得", "", "");
                int loop_count = 0;
                // Polls up to six times: the first try plus five retries, ten seconds apart. A
                // code of 0 means failure. For example, failing at loop_count 0 through 4 sleeps
                // five times (50 s), and a failure at loop_count 5 returns false with VersionUp's
                // message code.
                while (true) {

                    VersionCode = VersionUp.getNewVersionCode(ActStartApplication.this);            // 最新バージョン取得
                    if (VersionCode != 0) {
                        LOG.ProcessLog(TAG, "最新バージョンの取得", "", (loop_count + 1) + "回目（成功）");
                        break;

                    } else if (loop_count >= 5) {
                        LOG.BusinessErrorLog(TAG, "最新バージョンの取得", "", "5回リトライしましたが、取得できませんでした。");
                        MessageCode = VersionUp.getMessageCode();
                        return false;

                    }

                    LOG.ProcessLog(TAG, "最新バージョンの取得", "", (loop_count + 1) + "回目（失敗）");
                    Thread.sleep(1000 * 10); // 10秒待つ
                    loop_count++;
                }

                LOG.ProcessLog(TAG, "現行バージョンの取得", "", "");
                int VersionCode_now = VersionUp.getNowVersionCode(ActStartApplication.this);    // 現在のバージョン取得
                // A server code greater than the installed one starts the download; an equal or
                // older one skips to the normal path.
                if (VersionCode > VersionCode_now) {

                    // APKダウンロード＆インストール
                    LOG.ProcessLog(TAG, "APKファイルをダウンロード", "", "");
                    String ApkFilePath = VersionUp.downloadApkFile();                            // APKファイルダウンロード
                    // An empty path is treated as a failed download and reported as PD00A00011W,
                    // with the step name as its parameter.
                    if (ApkFilePath == "") {
                        MessageCode = "PD00A00011W";
                        ReplaceString = "APKダウンロード処理";

                        return false;
                    } else {

                        File File = new File(ApkFilePath);                // ダウンロードしたＡＰＫファイルの存在確認
                        // If the downloaded file is missing, nothing is installed and control
                        // falls through to the normal login path below.
                        if (File.exists()) {

                            VersionUp.installApkFile(ActStartApplication.this, File);        // ＡＰＫファイルインストール
                            PlsInstallFlag = true;
                            return true;

                        }
                    }
                }
                LOG.ProcessLog(TAG, "自動ログイン判定", "", "");
                AutoLoginOnOff = "0";
                return true;

            } catch (Exception e) {
                // Any exception, including an interrupted sleep, returns false with no message
                // code, so onPostExecute just closes the screen.
                LOG.ErrorLog(TAG, "初期表示スレッド", e);
                return false;
            }
        }

        @Override
        // UIスレッド
        protected void onPostExecute(Boolean result) {

            try {

                // Ended here and again in finally, so the indicator is removed even if a branch
                // below throws.
                ComProgressBar.End();

                // On failure the stored message is shown, and onOKClick later closes the screen or
                // opens login depending on the code. Without a code the screen simply closes.
                if (!result) {

                    if (MessageCode == null || StringUtils.isEmpty(MessageCode)) {
                        LOG.ProcessLog(TAG, "画面閉じる", "", "処理エラーが発生したため、処理を終了。");
                        finish();
                    } else {
                        new DlgMessage().show(ActStartApplication.this, MessageCode, null, ReplaceString);
                    }
                    return;

                    // APKファイルのインストール後は終了する
                } else if (PlsInstallFlag) {

                    LOG.ProcessLog(TAG, "APKファイルのインストール", "", "");
                    finish();
                    return;

                } else if (AutoLoginOnOff.equals("0")) {

                    if (MessageCode == null || StringUtils.isEmpty(MessageCode)) {
                        //③ログイン資格情報画面に遷移する。
                        LOG.ProcessLog(TAG, "「ログイン認証」画面へ遷移", "", "");
                        Intent intent = new Intent(ActStartApplication.this, ActLoginCertify.class);
                        finish();
                        startActivity(intent);
                    } else {
                        new DlgMessage().show(ActStartApplication.this, MessageCode, null, ReplaceString);
                        return;
                    }
                } else {

                    // Reached only when AutoLoginOnOff isn't "0". An expiry within 1 to 7 days
                    // shows the notice, whose buttons continue through
                    // mPasswordExpiredNoticeCallBack.
                    if (mLimitDays >= 1 && mLimitDays <= 7) {
                        DlgPasswordExpiredNotice dialog = DlgPasswordExpiredNotice.get(mLimitDays);
                        dialog.setOnClickListener(mPasswordExpiredNoticeCallBack);

                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.add(dialog, null);
                        // commitAllowingStateLoss lets the dialog be added even after the activity
                        // state has been saved, instead of throwing IllegalStateException.
                        transaction.commitAllowingStateLoss();
                        return;
                    } else {
                        nextActivity();
                    }
                }

                LOG.FunctionLog(TAG, "初期表示スレッド", "", "end");

            } catch (Exception e) {
                LOG.ErrorLog(TAG, "初期表示スレッド", e);
            } finally {
                ComProgressBar.End();
            }
        }
    }

    /**
     * Handles the expiry notice: changing the password opens an empty change dialog, while OK
     * skips the change and continues to the next screen.
     */
    private DlgPasswordExpiredNotice.OnClickListener mPasswordExpiredNoticeCallBack = new DlgPasswordExpiredNotice.OnClickListener() {
        @Override
        public void onModifyPasswordClick() {
            try {
                DlgModifyPassword dialog = DlgModifyPassword.get("", "");
                dialog.setOnClickListener(mModifyPasswordCallBack);
                dialog.show(getSupportFragmentManager(), "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onOkClick() {
            try {
                nextActivity();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private DlgModifyPassword.OnClickListener mModifyPasswordCallBack = new DlgModifyPassword.OnClickListener() {
        @Override
        public void onRegistClick(String password, String confirmPassword) {
            try {
                // Passes user ID, new password and confirmation in that order, matching the params
                // indexes that doInBackground reads.
                new asyncModifyPassword().execute(AppSettings.UserId(), password, confirmPassword);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCancelClick() {
            try {
                // Cancel returns to the expiry notice with the same day count, so the user stays
                // in the notice/change loop until choosing OK or a change succeeds.
                DlgPasswordExpiredNotice dialog = DlgPasswordExpiredNotice.get(mLimitDays);
                dialog.setOnClickListener(mPasswordExpiredNoticeCallBack);
                dialog.show(getSupportFragmentManager(), "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /*************************************************
     * AsyncTaskパスワード変更処理
     *************************************************/
    private class asyncModifyPassword extends AsyncTask<String, Void, Boolean> {

        /**
         * Message code and parameters for the alert. mReplaceString stays null for the mismatch,
         * service-failure and exception cases.
         */
        private String mMessageCode = null;
        private String[] mReplaceString = null;
        private DlgProgress mProgressDialog = null;

        /**
         * Kept so that a failed attempt can reopen the change dialog with what the user typed.
         */
        private String mPassword = null;
        private String mConfirm_password = null;

        @Override
        // UIスレッド
        protected void onPreExecute() {

            try {
                LOG.FunctionLog(TAG, "パスワード変更スレッド", "", "start");

                // Shows message PD00A00002I while the service call runs; it is closed in
                // onPostExecute.
                mProgressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I", "", "");
                mProgressDialog.show(getSupportFragmentManager(), getLocalClassName());

            } catch (Exception e) {
                LOG.ErrorLog(TAG, "パスワード変更スレッド", e);
            }
        }

        @Override
        // 別スレッド
        protected Boolean doInBackground(String... params) {
            //params：UserId,新パスワード,新パスワード（確認）

            final String user_id = params[0];
            mPassword = params[1];
            mConfirm_password = params[2];

            ModifyPassword.Response form = null;        // ModifyPassword
            ModifyPassword modify = null;

            // Checks run in order: empty new password, empty confirmation, then mismatch, and the
            // first failure returns with its code. For example, "abc" and "abd" pass both empty
            // checks and stop at PD00A01021W.
            try {
                //①画面内容の【新パスワード】【新パスワード（確認）】入力チェックを行う。
                //  ・片方でも入力されていない場合は、以下のエラーをメッセージダイアログに表示して処理を終了する。
                if (TextUtils.isEmpty(mPassword)) {
                    mMessageCode = "PD00A00003W";
                    mReplaceString = new String[]{"パスワード"};
                    return false;
                }

                if (TextUtils.isEmpty(mConfirm_password)) {
                    mMessageCode = "PD00A00003W";
                    mReplaceString = new String[]{"パスワード（確認）"};
                    return false;
                }

                //  ・2つの入力項目の内容が一致しない場合は、以下のエラーをメッセージダイアログに表示して処理を終了する。
                if (!mPassword.equals(mConfirm_password)) {
                    mMessageCode = "PD00A01021W";
                    return false;
                }

                //②WEBサービス呼び出す
                LOG.ProcessLog(TAG, "WEBサービス呼び出し（パスワード変更）", "", "");
                // Uses the stored service URL and web service key from AppSettings.
                modify = new ModifyPassword(AppSettings.WebServiceUrl(), AppSettings.PlsKey());
                form = modify.Execute(user_id, mPassword);

                //③WEBサービス呼び出し結果を確認する
                if (form != null && form.ResultCode.equals("0")) {

                    // A null response or any ResultCode other than "0" takes the failure branch
                    // instead. The password is saved only after success, so a failed change leaves
                    // the stored one as it was.
                    LOG.ProcessLog(TAG, "パスワード保存", "", "");
                    // アプリケーション共有情報にパスワードの保持
                    AppSettings.Password(mPassword);

                    //　成功
                    return true;
                } else {
                    mMessageCode = "PD00A00010W";

                    // WEBｻｰﾋﾞｽ呼び出しに失敗しました。
                    LOG.BusinessErrorLog(TAG, "WEBサービス呼び出し（パスワード変更）", "PD00A00010W", "失敗");
                    return false;
                }

            } catch (Exception e) {
                LOG.ErrorLog(TAG, "パスワード変更スレッド", e);
                // Unexpected errors use a separate code, PD00A00090W, with no parameter.
                mMessageCode = "PD00A00090W";
                return false;
            }
        }

        @Override
        // UIスレッド
        protected void onPostExecute(Boolean result) {

            try {
                // Closed first on both outcomes. On failure the alert's OK reopens the change
                // dialog prefilled with the rejected values; on success nextActivity routes
                // onward.
                mProgressDialog.close();

                //エラーあり時
                if (!result) {

                    DlgAlertMessage dialog = DlgAlertMessage.get(mMessageCode, null, mReplaceString);
                    dialog.setOnClickListener(new DlgAlertMessage.OnClickListener() {
                        @Override
                        public void onOkClick(String messageCode) {
                            //パスワード変更画面
                            DlgModifyPassword dialog = DlgModifyPassword.get(mPassword, mConfirm_password);
                            dialog.setOnClickListener(mModifyPasswordCallBack);
                            dialog.show(getSupportFragmentManager(), "");
                        }

                        @Override
                        public void onCancelClick(String messageCode) {

                        }
                    });
                    dialog.show(getSupportFragmentManager(), "");
                } else {
                    nextActivity();
                }

            } catch (Exception e) {
                LOG.ErrorLog(TAG, "パスワード変更スレッド", e);
            } finally {
                LOG.FunctionLog(TAG, "パスワード変更スレッド", "", "end");
            }
        }
    }
}
