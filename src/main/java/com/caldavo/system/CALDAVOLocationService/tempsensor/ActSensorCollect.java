/*
 * Temperature sensor collection screen. Pressing the button starts AsyncCollect, which first tries
 * a BLE connect and disconnect with the registered sensor of each TempSensorType and advances a
 * progress dialog per type. It then loads the T_SCHEDULE rows for the business date, marks each
 * row's TempResult note as collected, and sends the rows through UpdateNote. onPostExecute then
 * shows one of three dialogs: the registration error, the list of sensors that could not be
 * reached, or a success dialog whose OK button closes the screen.
 */
package com.caldavo.system.CALDAVOLocationService.tempsensor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.ELTEVAN.tracking.App;
import com.caldavo.library.ble.tr.Tr;
import com.caldavo.library.ble.tr.TrClient;
import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.serverapi.UpdateNote;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * 温度センサー回収画面
 */
public class ActSensorCollect extends BaseActivity implements View.OnClickListener, ComActionbar.OnActionbarClickListener {
    /**
     * Built before super.onCreate and configured after setContentView.
     */
    protected ComActionbar Actionbar = null;            // タイトル領域

    /**
     * 前画面名
     */
    private static final String EXTRA_SCREEN_NAME = "EXTRA_SCREE_NAME";

    /**
     * 前画面名
     */
    private String screenName;

    /**
     * 配送日
     */
    private String businessDate;

    /**
     * Puts only the previous screen name in the intent. The caller must add the "BusinessDate"
     * extra itself, which onCreate reads separately.
     */
    public static Intent createIntent(Context context, String screenName) {
        Intent intent = new Intent(context, ActSensorCollect.class);
        intent.putExtra(EXTRA_SCREEN_NAME, screenName);
        return intent;
    }

    /**
     * アクティビティ起動時に呼び出されるライフサイクルメソッド。
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // SCREEN_TYPE and Actionbar are assigned before super.onCreate, so both are already set
        // when the base class's onCreate runs.
        SCREEN_TYPE = "SUB";

        screenName = getIntent().getStringExtra(EXTRA_SCREEN_NAME);

        // アクションバー
        Actionbar = new ComActionbar(this, "1");
        // 画面呼び出し部品の読込
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sensor_collect);
        try {

            // アクションバーの設定
            Actionbar.showActionbar("温度センサー回収画面", "1", "0", "0");

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Passed straight to loadSchedule as the query argument.
        businessDate = getIntent().getStringExtra("BusinessDate");

        // Each press starts a new AsyncCollect task.
        findViewById(R.id.btn_temp_collect).setOnClickListener(view -> ActSensorCollect.this.startCollect(view));
    }

    private void startCollect(View view) {
        new AsyncCollect().execute();
    }

    /**
     * Returns one request for every T_SCHEDULE row with the given business date, or an empty list
     * when there are none. The cursor is closed before the database by try-with-resources.
     */
    private List<UpdateNote.RequestData> loadSchedule(String businessDate) throws Exception {
        List<UpdateNote.RequestData> results = new ArrayList<>();
        try (SQLiteDatabase db = new ComSQLite(this).getReadableDatabase()) {
            try (Cursor crs = db.query("T_SCHEDULE", null, "BusinessDate=?", new String[]{businessDate}, null, null, null)) {
                if (crs.moveToFirst()) {
                    do {
                        UpdateNote.RequestData data = new UpdateNote.RequestData();
                        data.BusinessDate = crs.getString(crs.getColumnIndex("BusinessDate"));
                        data.ScheduleNo = crs.getString(crs.getColumnIndex("ScheduleNo"));
                        data.Order = crs.getString(crs.getColumnIndex("Order"));
                        data.CarName = crs.getString(crs.getColumnIndex("CarName"));
                        data.LocationId = crs.getString(crs.getColumnIndex("LocationId"));
                        data.LocationName = crs.getString(crs.getColumnIndex("LocationName"));
                        data.Note = crs.getString(crs.getColumnIndex("Note"));
                        data.RegistState = crs.getString(crs.getColumnIndex("RegistState"));
                        // The value read just above is replaced, so every request is sent with
                        // RegistState "1".
                        data.RegistState = "1";
                        results.add(data);
                    } while (crs.moveToNext());
                }
            }
        }
        return results;
    }

    /**
     * Throws on a null response and on any ResultCode other than "0", using the server's message
     * in the second case. Only a non-empty SCHEDULE in the response is passed to Insert.
     * doInBackground turns the exception's message into achieveError.
     */
    private void UpdateNote(List<UpdateNote.RequestData> requests) throws Exception {
        AppSettings appSettings = new AppSettings(this);
        UpdateNote updateNote = new UpdateNote(appSettings.WebServiceUrl(), appSettings.PlsKey());

        UpdateNote.Response res = updateNote.Execute(requests);
        if (res == null) {
            throw new Exception("実績登録を失敗しました。\n通信状況を確認してください。");
        }
        if (!"0".equals(res.ResultCode)) {
            throw new Exception(res.ResultMessage);
        }
        if (res.SCHEDULE != null && !res.SCHEDULE.isEmpty()) {
            updateNote.Insert(this, res.SCHEDULE);
        }
    }

    //---------------------------------------------------
    // 内部クラス
    //---------------------------------------------------

    private class AsyncCollect extends AsyncTask<Void, Integer, Boolean> {

        private ProgressDialog mProgressDialog;

        /**
         * Obtained once, when the task object is created.
         */
        private TempSensorManager manager = App.get().getTempSensorManager();

        private ArrayList<String> errorMsg = new ArrayList<>();   //エラーメッセージ
        private String missingsensor = "";

        /**
         * Stays null unless loading or registration throws. onPostExecute checks it first.
         */
        private String achieveError = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The screen is kept on while connections run, and the flag is cleared in both
            // onPostExecute and onCancelled.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            showDialog();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Counts every sensor type, including unregistered ones, so the bar advances by one
            // per type toward the maximum of 4 set in showDialog.
            int index = 0;
            for (TempSensorType type : TempSensorType.values()) {
                Optional<TempSensor> o = manager.getSensor(type);
                // A type with no registered sensor is skipped without an error message.
                if (!o.isPresent()) {
                    index++;
                    publishProgress(index);
                    continue;
                }

                if (!connectSensor(o.get().getAddress())) {
                    // The serial number is written as eight upper-case hex digits. For example,
                    // 255 becomes "000000FF".
                    errorMsg.add("用途:" + type.getDisplayName() + "\n" +
                            "シリアル番号 " + String.format("%08X", o.get().getSerialNo()) + "\n" +
                            "TR4機器名称 " + o.get().getName() + "\n\n");
                }
                index++;
                publishProgress(index);
                // Cancellation is checked only after each sensor, so a connect attempt in progress
                // finishes first. AsyncTask then calls onCancelled instead of onPostExecute.
                if (isCancelled())
                    return false;
            }

            // Registration runs even when some sensors failed to connect.
            try {
                List<UpdateNote.RequestData> requests = loadSchedule(businessDate);
                if (!requests.isEmpty()) {
                    for (int i = 0; i < requests.size(); i++) {
                        TempResult temp = TempResult.parse(requests.get(i).Note);
                        temp.setCollected(true);
                        requests.get(i).Note = temp.toSaveText();
                    }
                }
                UpdateNote(requests);

            } catch (Exception ex) {
                achieveError = StringUtils.defaultIfEmpty(ex.getMessage(), "実績登録を失敗しました。");
            }
            // The outcome is carried by achieveError and errorMsg, not by this return value.
            return true;
        }

        // 接続に失敗した場合は1秒おきに最大3回まで試行する
        private boolean connectSensor(String address) {
            // Up to 3 attempts, with 5000 passed as the client's timeout argument and a 1-second
            // sleep between attempts but none after the last. A connect followed by a disconnect
            // counts as reachable. forceDisconnect runs after every attempt. Only IOException
            // leads to a retry; other exceptions propagate.
            int retryCount = 0;
            while (true) {
                retryCount++;

                TrClient c = Tr.client(ActSensorCollect.this, address, 5000);
                try {
                    c.connect();
                    c.disconnect();
                    return true;
                } catch (IOException ex) {
                    // 再試行
                } finally {
                    c.forceDisconnect();
                }

                if (retryCount >= 3)
                    break;

                try {
                    // cancel(true) can interrupt this sleep. The interruption is ignored, and the
                    // loop continues with the next attempt.
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    // 待機中断時もそのまま再試行
                }
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // A registration error takes precedence, and sensor connection failures are not shown
            // in that case. dismissDialog runs before the early return, so it runs once on every
            // path.
            if (!StringUtils.isEmpty(achieveError)) {
                new AlertDialog.Builder(ActSensorCollect.this)
                        .setTitle("登録失敗")
                        .setMessage(achieveError)
                        .setPositiveButton("OK", null)
                        .show();
                dismissDialog();
                return;
            }
            if (errorMsg.isEmpty()) {
                new AlertDialog.Builder(ActSensorCollect.this)
                        .setTitle("接続成功")
                        .setMessage("全ての温度センサーとの接続が確認できました。\n" + screenName + "画面へ戻ります。")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The screen closes only after full success, once the user
                                // confirms with OK.
                                finish();
                            }
                        })
                        .show();
            } else {
                // Joins the per-sensor blocks into one message. Each block already ends in a blank
                // line.
                for (int i = 0; i < errorMsg.size(); i++) {
                    missingsensor += errorMsg.get(i);
                }
                new AlertDialog.Builder(ActSensorCollect.this)
                        .setTitle("接続失敗")
                        .setMessage("以下の温度センサーと通信できません。\n誤納品の可能性があります。\n庫内に温度センサーが4台ありますか。\n\n" + missingsensor)
                        .setPositiveButton("OK", null)
                        .show();
            }

            dismissDialog();
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            // Mirrors the cleanup in onPostExecute but shows no result dialog.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            dismissDialog();

            super.onCancelled();
        }

        public void showDialog() {
            mProgressDialog = new ProgressDialog(ActSensorCollect.this);
            mProgressDialog.setMessage("温度センサーへ接続中……");
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setIndeterminate(false);
            // Matches the four sensors named in the failure message, one step per type.
            mProgressDialog.setMax(4);
            mProgressDialog.incrementProgressBy(0);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setButton("キャンセル", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Requests cancellation with interruption. The loop stops after the current
                    // sensor's check.
                    cancel(true);
                }
            });
            mProgressDialog.show();
        }

        public void dismissDialog() {
            mProgressDialog.dismiss();
            // Cleared so that showDialog creates a new dialog for the next run.
            mProgressDialog = null;
        }
    }
}
