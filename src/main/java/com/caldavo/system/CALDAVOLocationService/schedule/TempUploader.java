/*
 * Uploads temperature-sensor readings for one schedule, identified by business date and schedule
 * number, and writes the result back into that schedule. UploadTask first loads the schedule row
 * and its selected frozen and refrigerated items from local SQLite. For each registered sensor it
 * downloads the recorded log into TempSensorDb, restarts recording, reads the current value and
 * sends the stored logs to the server. It then merges the current temperatures and any battery
 * alerts into the schedule's Note and posts it. Task fields carry state between these steps, and
 * the outcome is shown through the dialog classes, where a sensor failure offers a retry that runs
 * upload() again.
 */
package com.caldavo.system.CALDAVOLocationService.schedule;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.WindowManager;

import com.ELTEVAN.tracking.App;
import com.caldavo.library.ble.tr.Tr;
import com.caldavo.library.ble.tr.TrClient;
import com.caldavo.library.ble.tr.dto.TrCurrentValue;
import com.caldavo.library.ble.tr.dto.TrDownloadHeader;
import com.caldavo.library.ble.tr.dto.TrRecStart;
import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.serverapi.TemperatureBulkTrans;
import com.caldavo.system.CALDAVOLocationService.serverapi.UpdateNote;
import com.caldavo.system.CALDAVOLocationService.tempsensor.BatteryAlertDialog;
import com.caldavo.system.CALDAVOLocationService.tempsensor.TempData;
import com.caldavo.system.CALDAVOLocationService.tempsensor.TempItem;
import com.caldavo.system.CALDAVOLocationService.tempsensor.TempItemType;
import com.caldavo.system.CALDAVOLocationService.tempsensor.TempLog;
import com.caldavo.system.CALDAVOLocationService.tempsensor.TempRange;
import com.caldavo.system.CALDAVOLocationService.tempsensor.TempResult;
import com.caldavo.system.CALDAVOLocationService.tempsensor.TempSensor;
import com.caldavo.system.CALDAVOLocationService.tempsensor.TempSensorDb;
import com.caldavo.system.CALDAVOLocationService.tempsensor.TempSensorManager;
import com.caldavo.system.CALDAVOLocationService.tempsensor.TempSensorType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * 温度センサー送信機能
 */
public class TempUploader {
    /** 温度送信 */
    private static String PROCESS_NAME = "温度送信";

    /** ログ */
    private static String TAG = "TempUploader";

    /** 温度センサーマネージャー */
    private final TempSensorManager manager;

    /** アクティビティ */
    private final FragmentActivity activity;

    /** 業務日付 */
    private final String businessDate;

    /** スケジュール番号 */
    private final String scheduleNo;

    /** UIスレッド */
    private android.os.Handler uiHandler = new android.os.Handler(Looper.getMainLooper());

    /** スケジュール情報更新通知リスナー */
    private TempUploader.ScheduleUploadedListener scheduleUploadedListener;

    /**
     * コンストラクタ
     * @param activity アクティビティ
     * @param businessDate 業務日付
     * @param scheduleNo スケジュール番号
     */
    public TempUploader(FragmentActivity activity, String businessDate, String scheduleNo) {
        // The sensor manager is fetched once, at construction, from the App singleton; every task
        // started from this instance looks sensors up through it.
        this.manager = App.get().getTempSensorManager();
        this.activity = activity;
        this.businessDate = businessDate;
        this.scheduleNo = scheduleNo;
    }

    /**
     * スケジュール更新通知を設定
     * @param listener スケジュール更新通知
     */
    public void setNoteUpdateListener(ScheduleUploadedListener listener) {
        // Only one listener is kept, and a later call replaces it. UpdateNote reads it only when
        // the server returns schedule data, and calls it on the main thread.
        scheduleUploadedListener = listener;
    }

    /**
     * 温度測定結果送信実行
     */
    public void upload() {
        // A new task is built on every call because an AsyncTask instance can be executed only
        // once; RetryDialog relies on this to rerun the whole sequence.
        new UploadTask().execute();
    }

    /**
     * アラートダイアログインターフェース
     */
    public interface MyDialog  {
        /**
         * ダイアログ表示
         */
        void show();

        /**
         * ダイアログ終了
         */
        void dismiss();
    }

    /**
     * 送信進捗
     */
    private static class UploadProgress {
        /** 温度センサー種類 */
        private final TempSensorType type;

        /** 進捗 */
        private final int progress;

        /** ステータス */
        private final String status;

        /**
         * コンストラクタ
         * @param type      温度センサー種類
         * @param progress  進捗
         * @param status    ステータス
         */
        public UploadProgress(TempSensorType type, int progress, String status) {
            // Holds one snapshot of progress: which sensor type is in work, its step number in the
            // loop, and a status text for the dialog.
            this.type = type;
            this.progress = progress;
            this.status = status;
        }

        public TempSensorType getType() {
            return type;
        }

        public int getProgress() {
            return progress;
        }

        public String getStatus() {
            return status;
        }
    }

    /**
     * エラー種類
     */
    private enum ErrorType {
        /** 温度センサーエラー */
        SENSOR_ERROR,
        /** 通信エラー */
        HTTP_ERROR,
        /** サーバーエラー */
        SERVER_ERROR
    }

    /**
     * エラー例外
     */
    private static class ErrorException extends Exception {
        /** エラー種類 */
        private final ErrorType type;

        /**
         * コンストラクタ
         * @param type エラー種類
         */
        public ErrorException(ErrorType type) {
            // A type-only error carries an empty message. SENSOR_ERROR and HTTP_ERROR are raised
            // this way because their dialogs do not use the message.
            this(type, StringUtils.EMPTY);
        }

        /**
         * コンストラクタ
         * @param type      エラー種類
         * @param message   エラーメッセージ
         */
        public ErrorException(ErrorType type, String message) {
            super(message);
            this.type = type;
        }

        public ErrorType getType() {
            return type;
        }
    }

    /**
     * 非同期処理クラス
     */
    @SuppressLint("StaticFieldLeak")
    private class UploadTask extends AsyncTask<Void , UploadProgress, Exception> {
        /** 進捗ダイアログ */
        private UploadProgressDialog progress;

        /** スケジュール情報 */
        private UpdateNote.RequestData schedule;

        /** 冷凍商品情報 */
        private TempItem frozenItem;

        /** 冷蔵商品情報 */
        private TempItem refrigeratedItem;

        /** スケジュールが最終便か */
        private boolean isLastSchedule;

        /** 冷凍商品温度データ */
        private TempData frozenItemTempData;

        /** 冷蔵商品温度データ */
        private TempData refrigeratedItemTempData;

        /** バッテリーアラート情報 */
        private List<TempResult.BatteryAlert> batteryAlerts = new ArrayList<>();

        /**
         * Runs on the UI thread before doInBackground, so the progress dialog exists before the
         * first publishProgress reaches onProgressUpdate.
         */
        @Override
        protected void onPreExecute() {
            // Keeps the screen on for the whole upload. Both onPostExecute and onCancelled clear
            // the flag, so it is removed whichever way the task ends.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            progress = new UploadProgressDialog(activity);
            progress.show();
        }

        @Override
        protected void onProgressUpdate(UploadProgress... values) {
            // publishProgress always sends exactly one snapshot, so only the first element is
            // read.
            progress.setProgress(values[0]);
        }

        @Override
        protected Exception doInBackground(Void... voids) {
            // The order matters. doScheduleLoad sets isLastSchedule, which downloadTempLog checks
            // for battery alerts. doScheduleResult needs both the items from the load and the
            // current temperatures from doTempData.
            try {
                // 読み込み
                doScheduleLoad();
                // 温度センサーからデータを取得して送信
                doTempData();
                // 温度センサーの結果からスケジュール結果を作成
                doScheduleResult();
            } catch (Exception e) {
                // Any failure, including ErrorException, is returned rather than thrown, so
                // onPostExecute on the UI thread can choose the dialog. A failure in an earlier
                // step skips every later step.
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception ex) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            progress.dismiss();
            // On success, showBatteryAlert is handed over as the post-process, so the battery
            // dialog appears only after the user taps OK on the success or temperature-alert
            // dialog.
            if (ex == null) {
                showResult(this::showBatteryAlert);
            } else {
                MyDialog dialog = null;
                if (ex instanceof ErrorException) {
                    switch (((ErrorException) ex).getType()) {
                        case SENSOR_ERROR:
                            // A sensor failure offers a retry that calls upload() again, starting
                            // a fresh task from the schedule load onward.
                            dialog = new RetryDialog(activity).setRetry(TempUploader.this::upload);
                            break;
                        case HTTP_ERROR:
                            String message = activity.getString(R.string.message_http_error);
                            dialog = new ErrorDialog(activity).setMessage(message);
                            break;
                        case SERVER_ERROR:
                            // A server error shows the ResultMessage returned by the API, which
                            // uploadTempLog or UpdateNote put into the exception.
                            dialog = new ErrorDialog(activity).setMessage(ex.getMessage());
                            break;
                    }
                } else {
                    // Any exception that is not an ErrorException, such as a database or interrupt
                    // failure, gets a fixed generic message.
                    dialog = new ErrorDialog(activity).setMessage("予期せぬエラー");
                }
                dialog.show();
            }
        }

        @Override
        protected void onCancelled() {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        /**
         * 読み込み
         */
        private void doScheduleLoad() throws Exception {
            // スケジュール読み込み
            loadSchedule(businessDate, scheduleNo).ifPresent(s -> schedule = s);

            // 最終便か
            ComSchedule.getLastScheduleNo(activity, businessDate)
                    .ifPresent(c -> isLastSchedule = StringUtils.equals(scheduleNo, String.valueOf(c)));

            // 選択商品読み込み
            List<TempItem> selectedItems = loadSelectedItems(businessDate, scheduleNo);
            // 冷凍商品読み込み
            selectedItems.stream()
                    .filter(c -> c.getType().equals(TempItemType.FROZEN))
                    .findFirst()
                    .ifPresent(c -> frozenItem = c);
            // 冷蔵商品読み込み
            selectedItems.stream()
                    .filter(c -> c.getType().equals(TempItemType.REFRIGERATED))
                    .findFirst()
                    .ifPresent(c -> refrigeratedItem = c);
        }

        /**
         * 温度データ取得・送信
         */
        private void doTempData() throws Exception {
            int progressValue = 0;
            // progressValue rises for every type in enum order, including types with no registered
            // sensor. The number shown is therefore the type's position, not a count of sensors
            // actually handled.
            for (TempSensorType type : TempSensorType.values()) {
                progressValue++;

                // 温度センサー
                Optional<TempSensor> sensorResult = manager.getSensor(type);
                // A type with no sensor registered in the manager is skipped without any error.
                if (!sensorResult.isPresent()) {
                    continue;
                }
                // Each sensor gets up to three connection attempts. Attempts 2 and 3 wait 1000 ms
                // first, and an IOException on attempt 3 ends the whole task with SENSOR_ERROR.
                int tryCount = 0;
                while (true) {
                    tryCount++;
                    // リトライ前に待機
                    if (tryCount > 1) {
                        Thread.sleep(1000L);
                    }
                    // A new client is created for each attempt from the sensor's stored address,
                    // with 5000 passed as given.
                    TrClient client = Tr.client(activity, sensorResult.get().getAddress(), 5000);
                    // Records how many battery alerts existed before this attempt, so alerts added
                    // during a failed attempt can be removed again.
                    int alertCount = batteryAlerts.size();
                    try {
                        publishProgress(new UploadProgress(type, progressValue, "温度センサー接続中"));
                        client.connect();

                        // 温度ログ
                        publishProgress(new UploadProgress(type, progressValue, "温度履歴取得中"));
                        downloadTempLog(client, type);

                        // 現在温度
                        switch (type) {
                            case FROZEN_ITEM:
                                // Only the frozen and refrigerated item types take a current
                                // reading. Any other type only has its log downloaded and
                                // uploaded. The timestamp is the phone's clock, not the sensor's.
                                TrCurrentValue currentValueFrozen = client.getCurrentValue();
                                frozenItemTempData = new TempData(new Date(), currentValueFrozen.getValue());
                                break;
                            case REFRIGERATED_ITEM:
                                TrCurrentValue currentValueRefrigerated = client.getCurrentValue();
                                refrigeratedItemTempData = new TempData(new Date(), currentValueRefrigerated.getValue());
                                break;
                        }

                        // The finally block still calls forceDisconnect after this normal
                        // disconnect, and it also runs on any failure.
                        client.disconnect();
                    } catch (IOException ex) {
                        // Removes the alerts added during the failed attempt so a retry does not
                        // add them twice. For example, with 2 alerts before the attempt and 3
                        // after, this removes index 2 and leaves 2.
                        batteryAlerts.subList(alertCount, batteryAlerts.size()).clear();
                        if (tryCount >= 3) {
                            // Only an IOException is retried. Any other exception from the client
                            // passes straight out of doInBackground after the finally block runs.
                            throw new ErrorException(ErrorType.SENSOR_ERROR);
                        }
                        // リトライ
                        continue;
                    } finally {
                        client.forceDisconnect();
                    }

                    // 送信
                    publishProgress(new UploadProgress(type, progressValue, "温度履歴送信中"));
                    // The upload runs outside the retry loop. Its HTTP or server errors are not
                    // retried and end the task. Any log saved by downloadTempLog stays in the
                    // database until it is sent successfully.
                    uploadTempLog(type);
                    break;
                }
            }
        }

        /**
         * 温度ログダウンロード
         * @param client         温度センサークライアント
         * @param sensorTypeItem 温度センサー種類
         */
        private void downloadTempLog(TrClient client, TempSensorType sensorTypeItem) throws IOException {
            // 温度センサー
            Optional<TempSensor> sensorResult = manager.getSensor(sensorTypeItem);
            // The sensor is looked up again from the type. With no sensor, nothing is read, stored
            // or flagged.
            if (!sensorResult.isPresent()) {
                return;
            }

            // ヘッダ取得
            TrDownloadHeader header = client.getDownloadHeaderByDataNo(1);

            // 最終便でバッテリー残量が少ない場合にアラートを追加
            if (isLastSchedule && header.getBatteryLevel() <= 1) {
                // The serial number is shown as 8 upper-case hex digits padded with zeros; for
                // example, 255 becomes "000000FF".
                String serialNo = String.format("%08X", sensorResult.get().getSerialNo());
                batteryAlerts.add(new TempResult.BatteryAlert(
                        sensorTypeItem.getDisplayName(), serialNo, sensorResult.get().getName()
                ));
            }

            // With nothing recorded, the method returns before stopping or restarting recording,
            // so the sensor's current recording is left as is.
            if (header.getDownloadSize() == 0) {
                return;
            }

            // データ
            byte[] downloadData = new byte[header.getDownloadSize()];
            // Chunks from getDownloadData are appended until the buffer's position reaches the
            // size announced in the header. For example, a size of 64 read in chunks of 16 takes
            // four calls.
            ByteBuffer buffer = ByteBuffer.wrap(downloadData);
            while (buffer.position() < downloadData.length) {
                buffer.put(client.getDownloadData().getData());
            }

            // 記録停止
            client.recStop();

            // 記録開始
            TrRecStart recStart = new TrRecStart();
            // The next recording uses an interval of 600 and starts now. The start time is
            // converted from milliseconds to whole seconds, so 12345678 ms becomes 12345.
            recStart.setRecIntervalSec(600);
            // Integer division drops the sub-second part rather than rounding it.
            recStart.setRecStartEpochTime(System.currentTimeMillis() / 1000L);
            client.recStart(recStart);

            // データベースに保存
            List<TempData> result = TempData.fromDownloadData(header, downloadData);
            TempLog tempLog = new TempLog(sensorTypeItem.getBranchNo(), sensorResult.get().getSerialNo(), result);
            // Saving happens after recording has restarted. If this fails, the IOException path
            // does not apply, and the downloaded data exists only in memory.
            new TempSensorDb(activity).insertTempLog(tempLog);
        }

        /**
         * 温度ログアップロード
         * @param sensorTypeItem 温度センサー種類
         */
        private void uploadTempLog(TempSensorType sensorTypeItem) throws Exception {
            TempSensorDb db = new TempSensorDb(activity);
            AppSettings settings = new AppSettings(activity);
            TemperatureBulkTrans bulkTrans = new TemperatureBulkTrans(settings.WebServiceUrl(), settings.PlsKey());

            int totalCount = 0;
            long startTime = System.currentTimeMillis();

            // Sends every stored log for this branch number, one request per log, including logs
            // left over from earlier runs that were not sent.
            for (TempLog tempLog : db.getTempLogs(sensorTypeItem.getBranchNo())) {
                totalCount += tempLog.getDataCount();
                TemperatureBulkTrans.Response response = bulkTrans.Execute(tempLog.createRequest());
                // A null response is treated as a communication failure. The log is kept and sent
                // on a later run.
                if (response == null) {
                    throw new ErrorException(ErrorType.HTTP_ERROR);
                }
                // The log is deleted as soon as any response arrives, before the result code is
                // checked. A server error therefore still removes that log from local storage.
                db.deleteTempLog(tempLog);
                // Only the result code "0" counts as success. Any other code stops the loop, and
                // later logs stay queued.
                if (!"0".equals(response.ResultCode)) {
                    throw new ErrorException(ErrorType.SERVER_ERROR, response.ResultMessage);
                }
            }
            long time = System.currentTimeMillis() - startTime;
            // Logs the total data count and the elapsed milliseconds for this sensor type, for
            // example "温度送信:144件,820ms".
            Log.d(TAG, PROCESS_NAME + ":" + totalCount + "件," + time + "ms");
        }

        /**
         * スケジュール結果生成
         */
        private void doScheduleResult() throws Exception {
            // With no matching schedule row, nothing is written back. The sensor logs have still
            // been uploaded by this point.
            if (schedule == null) {
                return;
            }
            // NaN marks a temperature that is not available: the item is not selected, the sensor
            // was missing, or the reading had no value. TempResult receives NaN in those cases.
            double frozenItemTemp = Double.NaN;
            if (frozenItem != null && frozenItemTempData != null) {
                frozenItemTemp = frozenItemTempData.getValue().orElse(Double.NaN);
            }
            double refrigeratedItemTemp = Double.NaN;
            if (refrigeratedItem != null && refrigeratedItemTempData != null) {
                refrigeratedItemTemp = refrigeratedItemTempData.getValue().orElse(Double.NaN);
            }
            // The existing Note is parsed so the new values are merged into it rather than
            // replacing it. The date, both temperatures and the battery alerts are then set, and
            // the result is serialised back into Note.
            TempResult result = TempResult.parse(schedule.Note);
            result.setDate(new Date());
            result.setFrozenItemTemp(frozenItemTemp);
            result.setRefrigeratedItemTemp(refrigeratedItemTemp);
            result.setBatteryAlerts(batteryAlerts);
            schedule.Note = result.toSaveText();
            // Sets the registration state to "1" before sending.
            schedule.RegistState = "1";

            // 送信
            UpdateNote(schedule);
        }

        /**
         * スケジュール読み込み
         * @param businessDate 業務日付
         * @param scheduleNo   スケジュール番号
         * @return スケジュール情報
         */
        private Optional<UpdateNote.RequestData> loadSchedule(String businessDate, String scheduleNo) throws Exception {
            // Both the database and the cursor are closed by try-with-resources once the row is
            // copied out.
            try (SQLiteDatabase mDB = new ComSQLite(activity).getReadableDatabase()) {
                try (Cursor cursor = mDB.query(
                        "T_SCHEDULE",
                        null,
                        "BusinessDate=? and ScheduleNo=?",
                        new String[] {businessDate, scheduleNo},
                        null,
                        null,
                        null)) {
                    // Only the first matching row is used. With no row, an empty Optional is
                    // returned and schedule stays null.
                    if (!cursor.moveToFirst()) {
                        return Optional.empty();
                    }
                    UpdateNote.RequestData data = new UpdateNote.RequestData();
                    // Each column is copied as a string into the request object. It is sent later
                    // through UpdateNote, with Note and RegistState overwritten.
                    data.BusinessDate = cursor.getString(cursor.getColumnIndex("BusinessDate"));
                    data.ScheduleNo = cursor.getString(cursor.getColumnIndex("ScheduleNo"));
                    data.Order = cursor.getString(cursor.getColumnIndex("Order"));
                    data.CarName = cursor.getString(cursor.getColumnIndex("CarName"));
                    data.LocationId = cursor.getString(cursor.getColumnIndex("LocationId"));
                    data.LocationName = cursor.getString(cursor.getColumnIndex("LocationName"));
                    data.Note = cursor.getString(cursor.getColumnIndex("Note"));
                    data.RegistState = cursor.getString(cursor.getColumnIndex("RegistState"));
                    return Optional.of(data);
                }
            }
        }

        /**
         * 選択商品読み込み
         * @param businessDate 業務日付
         * @param scheduleNo   スケジュール番号
         * @return 選択商品
         */
        private List<TempItem> loadSelectedItems(String businessDate, String scheduleNo) throws Exception {
            try (SQLiteDatabase mDB = new ComSQLite(activity).getReadableDatabase()) {
                try (Cursor cursor = mDB.query("T_SCHEDULE_ITEM",
                        null,
                        "BusinessDate=? and ScheduleNo=?",
                        new String[]{businessDate, scheduleNo},
                        null,
                        null,
                        null)) {
                    List<TempItem> result = new ArrayList<>();
                    // An empty cursor yields an empty list, so both item fields stay null and no
                    // temperature alert can be raised.
                    if (cursor.moveToFirst()) {
                        // Column positions are looked up once, before the loop, and reused for
                        // every row.
                        int posWorkType = cursor.getColumnIndex("WorkType");
                        int posItemName = cursor.getColumnIndex("ItemName");
                        int posCompletionFlag = cursor.getColumnIndex("CompletionFlag");
                        do {
                            TempItem
                                    .parse(
                                            cursor.getString(posWorkType),
                                            cursor.getString(posItemName),
                                            cursor.getString(posCompletionFlag))
                                    .ifPresent(c -> {
                                        // Rows that TempItem.parse rejects, and items not marked
                                        // selected, are left out. doScheduleLoad then takes the
                                        // first frozen and the first refrigerated item.
                                        if (c.getSelected()) {
                                            result.add(c);
                                        }
                                    });
                        } while (cursor.moveToNext());
                    }
                    return result;
                }
            }
        }

        /**
         * スケジュール情報更新
         * @param data スケジュール情報
         */
        private void UpdateNote(UpdateNote.RequestData data) throws Exception {
            // The API takes a list, so the single schedule is wrapped in a one-element list.
            List<UpdateNote.RequestData> list = new ArrayList<>();
            list.add(data);

            AppSettings appSettings = new AppSettings(activity);
            UpdateNote request = new UpdateNote(appSettings.WebServiceUrl(), appSettings.PlsKey());
            UpdateNote.Response response = request.Execute(list);
            // Error handling matches uploadTempLog: null means a communication failure, and any
            // code other than "0" becomes SERVER_ERROR with the server's message.
            if (response == null) {
                throw new ErrorException(ErrorType.HTTP_ERROR);
            }
            if (!"0".equals(response.ResultCode)) {
                throw new ErrorException(ErrorType.SERVER_ERROR, response.ResultMessage);
            }
            if (response.SCHEDULE != null && !response.SCHEDULE.isEmpty()) {
                // Schedule rows returned by the server are stored locally through the request's
                // Insert before the listener is told.
                request.Insert(activity, response.SCHEDULE);
                // The listener is copied to a local so that the check and the posted call use the
                // same reference, even if setNoteUpdateListener runs meanwhile.
                ScheduleUploadedListener listener = scheduleUploadedListener;
                // The listener is notified only when exactly one schedule comes back. It is posted
                // to the main looper because this code runs on the background thread.
                if (listener != null && response.SCHEDULE.size() == 1) {
                    uiHandler.post(() -> listener.onUpdate(response.SCHEDULE.get(0)));
                }
            }
        }

        /**
         * データ送信完了後の処理
         * @param postProcess 完了後の処理
         */
        private void showResult(Runnable postProcess) {
            // With no temperature out of range, a plain success dialog is shown. Otherwise the
            // alert dialog is filled only for the items that are out of range.
            if (!hasAlert()) {
                new SuccessDialog(activity)
                        .setPostProcess(postProcess)
                        .show();
            } else {
                TempAlertDialog alertDialog = new TempAlertDialog(activity)
                        .setPostProcess(postProcess);
                if (isFrozenItemAlert()) {
                    // An item is added to the alert dialog only if its reading has a value, so an
                    // alert without a value leaves that item out of the message.
                    frozenItemTempData.getValue()
                            .ifPresent(c -> alertDialog.setFrozenItem(frozenItem, c));
                }
                if (isRefreFrozenItemAlert()) {
                    refrigeratedItemTempData.getValue()
                            .ifPresent(c -> alertDialog.setRefrigeratedItem(refrigeratedItem, c));
                }
                alertDialog.show();
            }
        }

        /**
         * いずれかの商品が基準温度外か
         * @return いずれかの商品が基準温度外か
         */
        private boolean hasAlert() {
            // Either item being out of range switches showResult to the alert dialog.
            return isFrozenItemAlert() || isRefreFrozenItemAlert();
        }
        /**
         * 冷凍倉庫商品が基準温度外か
         * @return 基準温度外か
         */
        private boolean isFrozenItemAlert() {
            // An item that is not selected never alerts. Otherwise TempItem.isAlert decides, given
            // the current reading taken in doTempData.
            return frozenItem != null && frozenItem.isAlert(frozenItemTempData);
        }
        /**
         * 冷蔵倉庫商品が基準温度外か
         * @return 基準温度外か
         */
        private boolean isRefreFrozenItemAlert() {
            return refrigeratedItem != null && refrigeratedItem.isAlert(refrigeratedItemTempData);
        }

        /**
         * バッテリーのアラートがあれば表示
         */
        private void showBatteryAlert() {
            // Battery alerts are collected only on the last schedule, and this check keeps the
            // dialog to that case as well.
            if (!isLastSchedule) {
                return;
            }
            if (batteryAlerts.isEmpty()) {
                return;
            }
            BatteryAlertDialog dialog = new BatteryAlertDialog();
            for (TempResult.BatteryAlert alert : batteryAlerts) {
                dialog.addAlert(alert);
            }
            // The battery dialog is a fragment, shown through the activity's support fragment
            // manager with TAG as its tag.
            dialog.show(activity.getSupportFragmentManager(), TAG);
        }

    }

    /**
     * スケジュール情報更新通知リスナーインターフェース
     */
    public interface ScheduleUploadedListener {
        /**
         * 更新完了時に呼び出し
         * @param responseData スケジュール情報APIレスポンスデータ
         */
        void onUpdate(UpdateNote.ResponseData responseData);
    }

    /**
     * 進捗ダイアログクラス
     */
    public static class UploadProgressDialog implements MyDialog {

        /** コンテキスト */
        private final Context context;

        /** ダイアログ */
        private AlertDialog dialog;

        /** 進捗 */
        private UploadProgress progress;

        /**
         * The AlertDialog is not built here but in show(), so show() must run before setProgress
         * or dismiss.
         */
        public UploadProgressDialog(Context context) {
            this.context = context;
        }

        /**
         * 進捗を設定
         * @param progress 進捗
         */
        public void setProgress(UploadProgress progress) {
            // Stores the snapshot, then rebuilds the whole message text on the already visible
            // dialog.
            this.progress = progress;
            dialog.setMessage(createMessage());
        }

        @Override
        public void show() {
            // Not cancelable, so the user cannot close it while the task runs; onPostExecute
            // dismisses it.
            dialog = new AlertDialog.Builder(context)
                    .setTitle("温度データ送信中")
                    .setMessage(createMessage())
                    .setCancelable(false)
                    .show();
        }

        @Override
        public void dismiss() {
            dialog.dismiss();
        }

        /**
         * メッセージを作成
         * @return メッセージ。
         */
        private String createMessage() {
            StringBuilder builder = new StringBuilder();
            builder.append("温度データの送信中...\nしばらくお待ちください。\n\n");
            // Before the first progress update, both labels are shown with empty values.
            if (progress == null) {
                builder.append("送信中 : \n");
                builder.append("進捗 : \n");
            } else {
                builder.append(String.format(Locale.JAPAN, "送信中 : %s\n", progress.getType().getDisplayName()));
                // The step is shown against a fixed total of 4. For example, step 2 while
                // downloading reads "進捗 : 2 / 4 温度履歴取得中".
                builder.append(String.format(Locale.JAPAN, "進捗 : %d / 4 %s\n", progress.getProgress(), progress.getStatus()));
            }

            return builder.toString();
        }
    }

    /**
     * エラーダイアログクラス
     */
    public static class ErrorDialog implements MyDialog {

        /** コンテキスト */
        private final Context context;

        /** ダイアログ */
        private Dialog dialog;

        /** メッセージ */
        private String message;

        /**
         * コンストラクタ
         * @param context コンテキスト
         */
        public ErrorDialog(Context context) {
            this.context = context;
        }

        /**
         * メッセージを設定
         * @param message メッセージ
         */
        public ErrorDialog setMessage(String message) {
            this.message = message;
            return this;
        }

        @Override
        public void show() {
            // The null listener on OK just closes the dialog. Back and outside taps are disabled
            // by setCancelable(false).
            dialog = new AlertDialog.Builder(context)
                    .setIcon(R.drawable.ic_dialog_error)
                    .setTitle("エラー")
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .setCancelable(false)
                    .show();
        }

        @Override
        public void dismiss() {
            dialog.dismiss();
        }
    }

    /**
     * リトライ確認ダイアログクラス
     */
    public static class RetryDialog implements MyDialog {

        /** コンテキスト */
        private final Context context;

        /** ダイアログ */
        private Dialog dialog;

        /** リトライ処理 */
        private Runnable retry;

        /**
         * コンストラクタ
         *
         * @param context コンテキスト
         */
        public RetryDialog(Context context) {
            this.context = context;
        }

        /**
         * リトライ処理を設定
         * @param retry リトライ処理
         */
        public RetryDialog setRetry(Runnable retry) {
            this.retry = retry;
            return this;
        }

        @Override
        public void show() {
            // OK runs the stored retry action, which in UploadTask is upload(). Cancel only closes
            // the dialog and ends the process.
            dialog = new AlertDialog.Builder(context)
                    .setIcon(R.drawable.ic_dialog_question)
                    .setTitle("確認")
                    .setMessage("温度センサーからデータが取得できません。\n\nAndroid端末との間に遮蔽物があった、または距離が遠かったため、近づけて再度実行してください。\n\nリトライしてよろしいでしょうか？\n\n")
                    .setPositiveButton("OK", (dialog, which) -> retry.run())
                    .setNegativeButton("キャンセル", null)
                    .setCancelable(false)
                    .show();
        }

        @Override
        public void dismiss() {
            dialog.dismiss();
        }
    }

    /**
     * 成功ダイアログクラス（アラートなし）
     */
    public static class SuccessDialog implements MyDialog {

        /** コンテキスト */
        private final Context context;

        /** ダイアログ */
        private Dialog dialog;

        /** 完了後処理 */
        private Runnable postProcess;

        /**
         * コンストラクタ
         * @param context コンテキスト
         */
        public SuccessDialog(Context context) {
            this.context = context;
        }

        /**
         * 完了後処理を設定
         * @param postProcess 完了後処理
         */
        public SuccessDialog setPostProcess(Runnable postProcess) {
            this.postProcess = postProcess;
            return this;
        }

        @Override
        public void show() {
            // OK calls postProcess.run() without a null check, so setPostProcess must be called
            // before the user taps OK.
            dialog = new AlertDialog.Builder(context)
                    .setIcon(R.drawable.ic_dialog_info)
                    .setTitle("正常終了")
                    .setMessage("店着時温度送信が完了しました。")
                    .setPositiveButton("OK", (dialog, which) -> postProcess.run())
                    .setCancelable(false)
                    .show();
        }

        @Override
        public void dismiss() {
            dialog.dismiss();
        }
    }

    /**
     * アラートダイアログクラス
     */
    public static class TempAlertDialog implements MyDialog {

        /** コンテキスト */
        private final Context context;

        /** ダイアログ */
        private Dialog dialog;

        /** 完了後処理 */
        private Runnable postProcess;

        /** 冷凍倉庫商品情報 */
        private TempItem frozenItem;

        /** 冷凍倉庫商品温度 */
        private double frozenItemTemp;

        /** 冷蔵倉庫商品情報 */
        private TempItem refrigeratedItem;

        /** 冷蔵倉庫商品温度 */
        private double refrigeratedItemTemp;

        /**
         * コンストラクタ
         * @param context コンテキスト
         */
        public TempAlertDialog(Context context) {
            this.context = context;
        }

        /**
         * 冷凍倉庫商品を設定
         * @param refItem  冷凍倉庫商品情報
         * @param tempValue 冷凍倉庫商品情報温度
         */
        public TempAlertDialog setFrozenItem(TempItem refItem, double tempValue) {
            frozenItem = refItem;
            frozenItemTemp = tempValue;
            return this;
        }

        /**
         * 冷蔵倉庫商品を設定
         * @param refItem  冷蔵倉庫商品情報
         * @param tempValue 冷蔵倉庫商品情報温度
         */
        public TempAlertDialog setRefrigeratedItem(TempItem refItem, double tempValue) {
            refrigeratedItem = refItem;
            refrigeratedItemTemp = tempValue;
            return this;
        }

        /**
         * 完了後処理を設定
         * @param postProcess 完了後処理
         */
        public TempAlertDialog setPostProcess(Runnable postProcess) {
            this.postProcess = postProcess;
            return this;
        }

        @Override
        public void show() {
            StringBuilder builder = new StringBuilder();
            builder.append("※以下の温度センサーについて、基準温度外のデータがあります。\n\n")
                    .append("①予備温度計での再計測を実施して下さい。\n")
                    .append("②計測値の写真を撮って報告して下さい。\n")
                    .append("③再計測でも基準外の場合はDCの担当者に連絡して下さい。\n\n");
            // Only items set through setFrozenItem or setRefrigeratedItem appear, each with its
            // alert range and measured temperature, after the fixed instructions.
            if (frozenItem != null) {
                builder.append(buildMessage(frozenItem, frozenItemTemp));
            }
            if (refrigeratedItem != null) {
                builder.append(buildMessage(refrigeratedItem, refrigeratedItemTemp));
            }
            dialog = new AlertDialog.Builder(context)
                    .setIcon(R.drawable.ic_dialog_alert)
                    .setTitle("データを送信しました。")
                    .setMessage(builder)
                    .setPositiveButton("OK", (dialog, which) -> {
                        // Unlike SuccessDialog, this dialog checks for null, so it works without a
                        // post-process.
                        if (postProcess != null) {
                            postProcess.run();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }

        @Override
        public void dismiss() {
            dialog.dismiss();
        }

        /**
         * メッセージを作成
         * @param item  倉庫商品情報
         * @param temp  計測温度
         */
        private String buildMessage(TempItem item, double temp) {
            StringBuilder builder = new StringBuilder();
            // The message shows the item's alert range and the measured value, each to one decimal
            // place. For example, a range of -30 to -15 and a reading of -12.34 gives
            // "名前：-30.0～-15.0℃" then "測定温度：-12.3℃", followed by a blank line.
            TempRange alertRange = item.getAlertRange();
            builder.append(String.format(Locale.JAPAN, "%s：%.1f～%.1f℃\n", item.getName(), alertRange.getLower(), alertRange.getUpper()))
                    .append(String.format(Locale.JAPAN, "測定温度：%.1f℃\n", temp))
                    .append("\n");
            return builder.toString();
        }
    }

}
