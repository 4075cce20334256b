/*
 * Runs the logout flow for an activity. LogoutConfirm shows a confirmation dialog chosen by logout
 * mode; on OK it shows any battery alerts from the last schedule note first, then passes the
 * message number to the activity's OnLogoutClickListener. Logout stores the activity and mode in
 * fields and starts background tasks, uploading terminal settings first when called from the
 * settings screen. The logout task sends a logout record with the last known location, unbinds the
 * LBS service and deletes downloaded data. On the main thread it then finishes the activity,
 * resets login state, clears the LOG_ESCAPE_DIR files and, for restart or update modes, relaunches
 * the start screen.
 */
package com.caldavo.system.CALDAVOLocationService.logout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.ELTEVAN.tracking.lib.DeviceLocation;
import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.NotificationUtils;
import com.caldavo.system.CALDAVOLocationService.common.lbs.ComLBSOperator;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress;
import com.caldavo.system.CALDAVOLocationService.common.message.Msg;
import com.caldavo.system.CALDAVOLocationService.location.TerminalLocation;
import com.caldavo.system.CALDAVOLocationService.login.ActStartApplication;
import com.caldavo.system.CALDAVOLocationService.login.Download;
import com.caldavo.system.CALDAVOLocationService.schedule.ComSchedule;
import com.caldavo.system.CALDAVOLocationService.serverapi.Logout;
import com.caldavo.system.CALDAVOLocationService.serverapi.UploadTerminalSetting;
import com.caldavo.system.CALDAVOLocationService.settings.ActApplicationSettings;
import com.caldavo.system.CALDAVOLocationService.tempsensor.BatteryAlertDialog;
import com.caldavo.system.CALDAVOLocationService.tempsensor.TempResult;

import java.io.File;

/**
 * ログアウト
 *
 */
public class ComLogout {
    static final String TAG = "ComLogout";
    /**
     * アクティビティ
     */
    private FragmentActivity mActivity = null;
    /**
     * ログアウトモード
     */
    private String mLogoutMode = LogoutMode.LOGOUT;

    /**
     * Filled from the activity on the first LogoutConfirm when it is still null. The activity must
     * implement OnLogoutClickListener, or the cast throws to the caller.
     */
    OnLogoutClickListener mListener = null;
    /**
     * 確認ダイアログのタイトル
     */
    private String mTitle = "";
    /**
     * 確認ダイアログのメッセージ
     */
    private String mMessage = "";
    /**
     * メッセージNO
     */
    String mMessageNo = "";

    /**
     * ログアウト確認
     *
     * @param mActivity   ActCarSelect
     * @param logoutMode  ログアウトモード
     */
    public void LogoutConfirm(FragmentActivity mActivity, String logoutMode) throws Exception {
        // The parameter shadows the field of the same name, so this method does not set the
        // mActivity field; only Logout sets it.
        try {
            if (logoutMode.equals(LogoutMode.LOGOUT)) {
                // Each mode maps to its own confirmation message. An unrecognized mode keeps
                // whatever message number was set before.
                mMessageNo = "PD00A09004Q";
            } else if (logoutMode.equals(LogoutMode.RESTART)) {
                mMessageNo = "PD00A09005Q";
            } else if (logoutMode.equals(LogoutMode.UPDATE)) {
                mMessageNo = "PD00A09006Q";
            }

            final AppSettings as = new AppSettings(mActivity);
            // Battery alerts are parsed from the last schedule note for the stored business date
            // before the dialog opens, so the OK handler can check them.
            final TempResult result = TempResult.parse(ComSchedule.getLastScheduleNote(mActivity, as.BusinessDate()));

            if (mListener == null) {
                mListener = (OnLogoutClickListener) mActivity;
            }

            // The title ends with the message number, for example "[PD00A09004Q]" for a plain
            // logout.
            mTitle = mActivity.getString(R.string.MsgTitleConfirmation) + "[" + mMessageNo + "]";
            mMessage = Msg.GetMessage(mActivity.getApplicationContext(), mMessageNo, "", null);

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            // Not cancelable, so only the buttons can close the dialog.
            builder.setCancelable(false);
            builder.setTitle(mTitle);
            builder.setIcon(mActivity.getResources().getDrawable(R.drawable.ic_dialog_question));
            builder.setMessage(mMessage);
            builder.setPositiveButton(mActivity.getString(R.string.MsgButtonOk), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // バッテリーアラートがある場合は確認後にログアウト
                    if (result.hasBatteryAlert()) {
                        final BatteryAlertDialog dlg = new BatteryAlertDialog();
                        for (TempResult.BatteryAlert alert : result.getBatteryAlerts()) {
                            dlg.addAlert(alert);
                        }
                        // The confirmation dialog stays open behind the battery dialog and is
                        // dismissed only when that dialog's OK fires. The listener receives the
                        // same message number in both branches.
                        dlg.setOkListener(() -> {
                            mListener.onLogoutClick(mMessageNo);
                            dialog.dismiss();
                        });
                        dlg.show(mActivity.getSupportFragmentManager(), TAG);
                    } else {
                        mListener.onLogoutClick(mMessageNo);
                        dialog.dismiss();
                    }
                }
            });
            // An update offers no cancel button, so the user can only go ahead with the logout.
            if (!logoutMode.equals(LogoutMode.UPDATE)) {
                builder.setNegativeButton(mActivity.getString(R.string.MsgButtonCancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });
            }

            builder.create().show();
        } catch (Exception e) {
            // スローする
            throw e;
        }
    }

    /**
     * ログアウト
     *
     * @param activity ActCarSelect
     * @param logoutMode   ログアウトモード
     */
    public void Logout(FragmentActivity activity, String logoutMode) throws Exception {
        try {
            // Both fields must be set before asyncLogout is constructed, because its mApp field
            // reads mActivity at construction.
            mActivity = activity;
            mLogoutMode = logoutMode;
            // 端末設定画面の場合、端末設定情報をサーバー側へ送信します。
            if (mActivity.getClass() == ActApplicationSettings.class) {
                LOG.ProcessLog(TAG, "設定情報送信スレッドの呼び出し", "", ComOther.getMemoryInfo(mActivity));
                asyncTerminalSettings task = new asyncTerminalSettings();
                // AsyncTask.execute runs tasks one after another on a shared background thread, so
                // the settings upload's background work finishes before the logout task's
                // background work starts.
                task.execute();
                // ログアウトボタン押下フラグ
                ((ActApplicationSettings) mActivity).LogoutFlag = true;
            }
            LOG.ProcessLog(TAG, "ログアウトスレッドの呼び出し", "", ComOther.getMemoryInfo(mActivity));
            asyncLogout task = new asyncLogout();
            task.execute();
        } catch (Exception e) {
            // スローする
            throw e;
        }
    }

    /**
     * 端末設定情報送信スレッド
     */
    private class asyncTerminalSettings extends AsyncTask<Void, Void, Boolean> {

        /**
         * 処理中ダイアログ
         */
        private DlgProgress progressDialog = null;

        @Override
        protected void onPreExecute() {
            LOG.FunctionLog(TAG, "端末設定情報送信スレッド", "", "start");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // 共通設定
                AppSettings as = new AppSettings(mActivity.getApplicationContext());
                // 要求データ
                UploadTerminalSetting.RequestData requestData = new UploadTerminalSetting.RequestData();
                // 自動ログイン
                requestData.AutoLoginType = as.AutoLoginOnOff();
                // 起動種別
                requestData.StartUpType = as.StartUpOnOff();
                // スケジュール初期画面種別
                requestData.InitialDisplayType = as.ScheduleInitialScreen();
                // 実績入力種別
                requestData.ResultCommentInputType = as.ResultsCommentOnOff();

                // 端末設定情報のアップロード
                LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
                // The upload authenticates with the current PLS key. The logout task clears that
                // key only later, in its onPostExecute.
                UploadTerminalSetting wsUploadTerminalSettings = new UploadTerminalSetting(as.WebServiceUrl(), as.PlsKey());
                UploadTerminalSetting.Response response = wsUploadTerminalSettings.Execute(requestData);

                // 成功
                if (response != null) {
                    // Only a non-null response with result code "0" counts as success; every other
                    // outcome, including an exception, returns false.
                    if (response.ResultCode.equals("0")) {
                        return true;
                    }
                }

                // 失敗
                return false;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // 共通設定
                AppSettings as = new AppSettings(mActivity.getApplicationContext());
                // The send flag records the outcome of the upload: "0" on failure, "1" on success.
                if (!result) {
                    // 端末設定情報送信フラグの設定
                    as.TerminalSettingSendFlag("0");
                } else {
                    // 端末設定情報送信フラグの設定
                    as.TerminalSettingSendFlag("1");
                    LOG.FunctionLog(TAG, "端末設定情報送信スレッド", "", "end");
                }
            } catch (Exception e) {
                LOG.ErrorLog(TAG, "端末設定情報送信スレッド", e);
            }
        }
    }

    /**
     * logout スレッド
     */
    private class asyncLogout extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Progress codes passed to publishProgress and matched in onProgressUpdate to change the
         * progress message.
         */
        private final Integer PROGRESS_LOGOUT = 1;
        private final Integer PROGRESS_DELETE_DATA = 2;

        /**
         * 処理中ダイアログ
         */
        private DlgProgress progressDialog = null;

        /**
         * AppSettings
         */
        private AppSettings mApp = new AppSettings(mActivity.getApplicationContext());

        @Override
        protected void onPreExecute() {
            try {
                LOG.FunctionLog(TAG, "ログアウトスレッド", "", "start");
                // The progress dialog starts with message PD00A00002I, is updated by
                // onProgressUpdate and is closed in onPostExecute.
                progressDialog = DlgProgress.newInstance(mActivity.getApplicationContext(), "", "PD00A00002I", "", "");
                progressDialog.show(mActivity.getSupportFragmentManager(), mActivity.getLocalClassName());
            } catch (Exception e) {
                LOG.ErrorLog(TAG, "ログアウトスレッド", e);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A missing or empty PLS key skips the server logout, the LBS unbind and the data
            // deletion, but still returns true. The local teardown in onPostExecute runs either
            // way.
            try {
                LOG.ProcessLog(TAG, "パラメータチェック", "", "");
                // 整合性チェック
                if (mApp.PlsKey() != null && mApp.PlsKey().length() > 0) {
                    publishProgress(PROGRESS_LOGOUT);
                    // 現在地を取得
                    DeviceLocation lastLocation = TerminalLocation.getInstance().getLastLocation(mApp.ConnectFlag());
                    // 要求データ
                    Logout.RequestData requestData = new Logout.RequestData();
                    // 処理日時
                    requestData.WorkingDateTime = ComOther.getNowDateTimeMils();
                    // 車両ID
                    requestData.CarId = mApp.CarId();
                    // 車両名
                    requestData.CarName = mApp.CarName();
                    // 車両番号
                    requestData.CarNo = mApp.CarNo();
                    // ステータス
                    requestData.StatusNo = null;
                    // 緯度
                    requestData.Latitude = lastLocation.getLatitude();
                    // 経度
                    requestData.Longitude = lastLocation.getLongitude();
                    // 測位精度
                    requestData.GPSAccuracy = lastLocation.getAccuracy();
                    // 測位速度
                    requestData.MovementSpeed = lastLocation.getSpeed();
                    // 測位方位
                    requestData.MovementDirection = (int) lastLocation.getBearing();
                    // 高度
                    requestData.Altitude = lastLocation.getAltitude();
                    // 端末区分
                    requestData.TerminalFlag = lastLocation.getTerminalFlag();

                    // ログアウト
                    LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
                    // The server's response is not inspected; the task goes on to unbind and
                    // delete local data whatever the call returned.
                    new Logout(mApp.WebServiceUrl(), mApp.PlsKey()).Execute(requestData);

                    // lbsサービスを終了
                    LOG.ProcessLog(TAG, "LBSサービスを終了", "", "");
                    ComLBSOperator.getInstance().unbindLbsService();

                    // ダウンロードデータを削除
                    publishProgress(PROGRESS_DELETE_DATA);
                    LOG.ProcessLog(TAG, "ダウンロードデータ削除", "", "");
                    // ダウンロードデータを削除
                    Download.deleteDownloadData(mActivity);

                    return true;
                } else {
                    return true;
                }
            } catch (Exception e) {
                // ログ書き出し
                LOG.ErrorLog(TAG, "ログアウト スレッド", e);
                // An exception returns false, but onPostExecute does not read the result and runs
                // the same teardown.
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            try {
                // values[0] is the code given to publishProgress: 1 shows PD00A09002I and 2 shows
                // PD00A09003I.
                if (values[0] == PROGRESS_LOGOUT) {
                    progressDialog.setProgressMessage(mActivity.getApplicationContext(), "PD00A09002I");
                } else if (values[0] == PROGRESS_DELETE_DATA) {
                    progressDialog.setProgressMessage(mActivity.getApplicationContext(), "PD00A09003I");
                }
            } catch (Exception e) {
                // ログ書き出し
                LOG.ErrorLog(TAG, "ログアウト スレッド", e);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread after the background work, whatever its result. It clears
            // all notifications and ends the current screen before resetting the stored login
            // state.
            try {
                // すべてのNotification
                NotificationUtils.cancelAll();

                // Activity終了
                mActivity.finish();
                LOG.ProcessLog(TAG, "メモリ使用状況", "", ComOther.getMemoryInfo(mActivity));

                // PLSキー初期化
                mApp.PlsKey("");
                // ログイン/ログアウトフラグを初期化
                mApp.LogInOut("0");
                // 端末設定情報(設定画面の情報)送信フラグの設定
                mApp.TerminalSettingSendFlag("1");
                // 強制ログ送信フラグ
                mApp.ForceLogSendFlag("1");

                // ログ削除
                File targetDir = new File(LOG.getStoragePath() + LOG.LOG_ESCAPE_DIR + "/");
                // Clears the LOG_ESCAPE_DIR folder under the log storage path. deleteFolder
                // removes only files, so the folders themselves stay in place.
                deleteFolder(targetDir);

                // アプリ再起動
                if (mLogoutMode.equals(LogoutMode.RESTART) || mLogoutMode.equals(LogoutMode.UPDATE)) {
                    LOG.ProcessLog(TAG, "PLSアプリ再起動", "", "");
                    // Starts ActStartApplication in a new task, flagged like a launcher start, so
                    // the app comes back to its entry screen after the current activity has
                    // finished.
                    Intent appIntent = new Intent(mActivity.getApplicationContext(), ActStartApplication.class);
                    appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    mActivity.startActivity(appIntent);
                }

                LOG.FunctionLog(TAG, "ログアウトスレッド", "", "end");
            } catch (Exception e) {
                // ログ書き出し
                LOG.ErrorLog(TAG, "ログアウトスレッド", e);
            } finally {
                // Closed in finally so the progress dialog goes away even when the teardown above
                // throws.
                progressDialog.close();
            }
        }

        /**
         * フォルダ内のファイルを再帰的に削除
         *
         * @param target_dir
         * @throws Exception
         */
        private void deleteFolder(File target_dir) throws Exception {

            try {
                File[] childFileList = target_dir.listFiles();
                // listFiles returns null when the path is missing or is not a directory, which
                // ends the recursion for that branch.
                if (childFileList == null) {
                    return;
                }
                for (File childFile : childFileList) {
                    if (childFile.exists()) {
                        // Subfolders are walked recursively. Only regular files are deleted, so
                        // every directory, including target_dir, remains afterwards.
                        if (childFile.isDirectory()) {
                            deleteFolder(childFile);
                        } else {
                            if (childFile.isFile()) {
                                deleteFile(childFile);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // スローする
                throw e;
            }
        }

        /**
         * ファイル削除
         *
         * @param target_file
         * @throws Exception
         */
        private void deleteFile(File target_file) throws Exception {

            try {
                if (target_file.exists()) {
                    target_file.delete();
                }
            } catch (Exception e) {
                // スローする
                throw e;
            }
        }
    }
}
