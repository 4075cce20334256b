/*
 * Shows a read-only temperature check screen for one schedule: the date, car, location,
 * measurement time, frozen and refrigerated temperatures and item names, plus the attached image
 * list. On creation an AsyncTask reads the T_SCHEDULE row and the completed T_SCHEDULE_ITEM rows
 * from SQLite in the background, builds a Schedule, configures the shared ComImage instance and
 * decides whether this is the last schedule. Its onPostExecute then fills the views on the UI
 * thread. When the user goes back from the last schedule, the sensor collect screen is opened
 * instead, and this screen finishes once that screen returns.
 */
package com.caldavo.system.CALDAVOLocationService.schedule;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ActivityTransition;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.image.ActImageView;
import com.caldavo.system.CALDAVOLocationService.image.ComImage;
import com.caldavo.system.CALDAVOLocationService.tempsensor.ActSensorCollect;
import com.caldavo.system.CALDAVOLocationService.tempsensor.TempItem;
import com.caldavo.system.CALDAVOLocationService.tempsensor.TempItemType;
import com.caldavo.system.CALDAVOLocationService.tempsensor.TempResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 *<pre>
 * 温度確認画面。
 * 入荷のみ。
 *</pre>
 */
public class ActTempShow extends BaseActivity
        implements ComActionbar.OnActionbarClickListener, ComImage.OnAttachImageListener {
    /** アクションバー */
    protected ComActionbar Actionbar;

    /** 温度収集Activityからの戻り値 */
    private static final int REQUEST_TEMP_COLLECT = 1;

    /**
     * スケジュール情報。
     *<pre>
     *  ※ 温度確認画面表示に必要な情報のみを保持。
     *</pre>
     */
    private static class Schedule {
        // 営業日
        private final String businessDate;
        // 便
        private final String carName;
        // 店舗
        private final String locationId;
        private final String locationName;
        // 温度結果
        private final TempResult tempResult;
        // 温度項目
        private final TempItem frozenItem;
        /**
         * Stays null when no completed item of this type exists; the getters wrap both item fields
         * in Optional, so callers never see the null.
         */
        private final TempItem refrigeratedItem;

        /**
         * スケジュールを取得する。
         *
         * @param context Context
         * @param businessDate 営業日
         * @param scheduleNo スケジュールNo
         * @return スケジュール。見つからない場合は empty。
         */
        public static Optional<Schedule> get(Context context, String businessDate,
                String scheduleNo) {
            // The try covers the item query as well, so an exception from either query is logged
            // here and reported to the caller as empty, the same result as a missing row.
            try {
                // DB から温度管理項目を取得
                List<TempItem> tempItems = getTempItems(context, businessDate, scheduleNo);

                // Opens its own helper and database because getTempItems has already closed the
                // one it used.
                ComSQLite dbHelper = new ComSQLite(context);
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                // try-with-resources closes the cursor before the finally block closes the
                // database, so the cursor is never read from a closed database.
                try (Cursor c = db.query("T_SCHEDULE", new String[] {"CarName", "LocationId",
                        "LocationName", "Note"}, "BusinessDate=? and ScheduleNo=?",
                        new String[] {businessDate, scheduleNo}, null, null, null)) {
                    // Only the first matching row is used; with no row the code falls through to
                    // the empty return below.
                    if (c.moveToFirst()) {
                        String carName =
                                c.getString(c.getColumnIndex("CarName"));
                        String locationId =
                                c.getString(c.getColumnIndex("LocationId"));
                        String locationName =
                                c.getString(c.getColumnIndex("LocationName"));
                        // The Note column carries the recorded temperature result, which the
                        // constructor turns into a TempResult.
                        String note =
                                c.getString(c.getColumnIndex("Note")); // 温度ノート
                        return Optional.of(new Schedule(businessDate, carName, locationId,
                                                        locationName, note, tempItems));
                    }
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }
            } catch (Exception e) {
                // After logging, the caller cannot tell a failure apart from a schedule that was
                // not found.
                LOG.ErrorLog(ActTempShow.class.getSimpleName(), "スケジュール取得", e);
            }
            // Reached both when the query returned no row and after a caught exception.
            return Optional.empty();
        }

        /**
         * 収集対象の温度項目を取得。
         * @param context
         * @param businessDate
         * @param scheduleNo
         * @return 温度項目が存在しない場合は empty
         * @throws Exception
         */
        private static List<TempItem> getTempItems(Context context, String businessDate,
                String scheduleNo) throws Exception {
            ComSQLite dbHelper = new ComSQLite(context);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // The where clause already keeps only rows with CompletionFlag "1", so every row read
            // below is a completed item; the flag is still read because TempItem.parse takes it.
            try (Cursor c = db.query("T_SCHEDULE_ITEM", new String[] {"WorkType", "ItemName",
                    "CompletionFlag"}, "BusinessDate=? and ScheduleNo=? and CompletionFlag=?",
                    new String[] {businessDate, scheduleNo, "1"}, null, null, null)) {
                List<TempItem> tempItemList = new ArrayList<>();
                // With no matching rows the loop is skipped and an empty list, not an empty
                // Optional, is returned.
                if (c.moveToFirst()) {
                    int workTypeColumn = c.getColumnIndex("WorkType");
                    int itemNameColumn = c.getColumnIndex("ItemName");
                    int completionFlagColumn = c.getColumnIndex("CompletionFlag");
                    do {
                        String workType = c.getString(workTypeColumn);
                        String itemName = c.getString(itemNameColumn);
                        String completionFlag = c.getString(completionFlagColumn);
                        // Rows that TempItem.parse rejects are dropped silently, so the list can
                        // be shorter than the cursor.
                        TempItem.parse(workType, itemName, completionFlag)
                                .ifPresent(tempItemList::add);
                    } while (c.moveToNext());
                }
                // The list is returned, then the cursor is closed and then the database, in that
                // order.
                return tempItemList;
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }

        /**
         * コンストラクタ。
         * @param tempItems 収集が有効な温度項目
         */
        public Schedule(String businessDate, String carName, String locationId,
                String locationName, String note, List<TempItem> tempItems) {
            this.businessDate = businessDate;
            this.carName = carName;
            this.locationId = locationId;
            this.locationName = locationName;
            // The note is parsed once here, and setLayout reads only the parsed result.
            this.tempResult = TempResult.parse(note);
            // 冷凍商品を取得
            this.frozenItem = getTempItem(tempItems, TempItemType.FROZEN).orElse(null);
            // 冷蔵商品を取得
            this.refrigeratedItem = getTempItem(tempItems, TempItemType.REFRIGERATED).orElse(null);
        }

        public String getBusinessDate() {
            return businessDate;
        }

        public String getCarName() {
            return carName;
        }

        public String getLocationId() {
            return locationId;
        }

        public String getLocationName() {
            return locationName;
        }

        public TempResult getTempResult() {
            return tempResult;
        }

        public Optional<TempItem> getFrozenItem() {
            return Optional.ofNullable(frozenItem);
        }

        public Optional<TempItem> getRefrigeratedItem() {
            return Optional.ofNullable(refrigeratedItem);
        }

        private Optional<TempItem> getTempItem(List<TempItem> tempItems, TempItemType type) {
            // Matches on the item's type with equals and takes the first hit, so the result
            // depends on the query's row order.
            return tempItems.stream().filter(item -> item.getType().equals(type)).findFirst();
        }
    }

    /** スケジュール */
    private Schedule schedule;
    /**
     * 最終スケジュールかどうか を表す。
     */
    private boolean isLastSchedule;
    /**
     * 業務日付。
     */
    private String businessDate;
    /**
     * スケジュールNo。
     */
    private String scheduleNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // TAG, SCREEN_TYPE and the two intent extras are assigned before super.onCreate, so they
        // are already set when the base class's onCreate runs.
        TAG = this.getClass().getSimpleName();
        SCREEN_TYPE = "SUB";
        //Bundleから値を取得
        businessDate = getIntent().getStringExtra("BusinessDate");
        scheduleNo = getIntent().getStringExtra("ScheduleNo");
        super.onCreate(savedInstanceState);
        // 画面レイアウトの設定
        setContentView(R.layout.act_temp_show);

        // アクションバーの生成
        Actionbar = new ComActionbar(this, "1");
        // 初期スレッド
        AsyncInitializing task = new AsyncInitializing();
        // doInBackground runs off the UI thread and onPostExecute runs back on it, so all view
        // updates wait until the data has loaded.
        task.execute();
    }

    /**
     * 画面の初期表示スレッドクラス。
     *<pre>
     *  画面クラス変数の初期化処理
     *  アクションバーデータ取得処理
     *</pre>
     */
    private class AsyncInitializing extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // オプション機能利用可否の取得
                LOG.ProcessLog(TAG, "初期表示スレッド", "", "オプション機能利用可否の取得");
                ComOther.getOptionUsedOnOff(ActTempShow.this);
                // Action bar status data is fetched only when the option flag loaded just above
                // equals "1".
                if (ComOther.OptionValidOnOff1.equals("1")) {
                    // アクションバー用のステータス取得
                    LOG.ProcessLog(TAG, "初期表示スレッド", "", "アクションバー用のステータス取得");
                    Actionbar.getStatusData();
                }

                // スケジュールを取得
                schedule =
                        Schedule.get(ActTempShow.this, businessDate, scheduleNo).orElse(null);

                // isLastSchedule stays false until this line runs, so a back press before loading
                // finishes takes the normal back path.
                isLastSchedule = ComSchedule.isLastSchedule(ActTempShow.this, businessDate,
                        scheduleNo);

                // 設定値を取得
                AppSettings settings = new AppSettings(ActTempShow.this);

                // 画像情報の取得
                ComImage.getInstance(ActTempShow.this, SCREEN_ID).Initialize("2",
                        ActTempShow.this);
                // The getInstance call with arguments sets up the shared image instance, and these
                // argument-less calls then configure that same instance with the user authority,
                // date, schedule number and read-only mode before the list is fetched.
                ComImage.getInstance().setUserAuthority(settings.UserAuthority());
                ComImage.getInstance().setBusinessDate(businessDate);
                ComImage.getInstance().setScheduleNo(scheduleNo);
                ComImage.getInstance().setReadOnly(true);
                // The image list is fetched here in the background, and setLayout later draws it
                // on the UI thread with DrawImageList.
                ComImage.getInstance().GetImageList();

            } catch (Exception e) {
                LOG.ErrorLog(TAG, "初期表示スレッド", e);
                // Returning false makes onPostExecute skip both the layout fill and the action bar
                // display.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // After a failed load the screen keeps only its bare layout, with no action bar shown.
            if (!isSuccess) {
                return;
            }

            try {
                // レイアウト描画呼び出し
                setLayout();

                String defaultTitle =
                        getString(R.string.Schedule_UnSchedule_LocationName);
                // When no schedule was loaded, the title falls back to the string resource.
                String title = schedule != null ? schedule.getLocationName() : defaultTitle;
                // アクションバーの表示
                Actionbar.showActionbar(title, "1", "0", "0");
            } catch (Exception e) {
                LOG.ErrorLog(TAG, "初期表示スレッド", e);
            }
        }
    }

    /**
     * 画面レイアウト描画実行。
     * @throws Exception
     */
    protected void setLayout() throws Exception {
        // Without a schedule no label is filled, but the image list below is still drawn.
        if (schedule != null) {
            // 配達日
            ((TextView) findViewById(R.id.label_arrivedate))
                    .setText(schedule.getBusinessDate());
            // 便
            ((TextView) findViewById(R.id.label_arrivecar))
                    .setText(schedule.getCarName());
            // 店番
            ((TextView) findViewById(R.id.label_arriveshopnum))
                    .setText(schedule.getLocationId());
            // 配送先店舗名
            ((TextView) findViewById(R.id.label_arriveshopname))
                    .setText(schedule.getLocationName());

            // Each value is written only when present, so a missing part of the result leaves that
            // label with its layout text. For example, 9:05 is shown as "09:05", and a frozen
            // temperature of -18 is shown as "-18.0 ℃".
            TempResult tempResult = schedule.getTempResult();
            // 時刻フォーマット
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.JAPAN);
            // 測定時間
            tempResult.getDate()
                    .ifPresent(
                            date -> ((TextView) findViewById(R.id.label_arrivetime))
                                    .setText(sdf.format(date)));

            // 冷凍品温度
            tempResult.getFrozenItemTemp()
                    .ifPresent(
                            temp -> ((TextView) findViewById(R.id.label_arrivefrozentemp))
                                    .setText(String.format(Locale.JAPAN, "%.1f ℃", temp)));

            // The item names come from the schedule item rows, independently of whether the note
            // holds a temperature for that type.
            schedule.getFrozenItem()
                    .ifPresent(frozen -> ((TextView) findViewById(R.id.label_arrivefrozenitem))
                                             .setText(frozen.getName()));

            // 冷蔵品温度
            tempResult.getRefrigeratedItemTemp()
                    .ifPresent(temp
                            -> ((TextView) findViewById(R.id.label_arriverefrigeratedtemp))
                                       .setText(String.format(Locale.JAPAN, "%.1f ℃", temp)));

            schedule.getRefrigeratedItem()
                    .ifPresent(
                            item -> ((TextView) findViewById(R.id.label_arriverefrigerateditem))
                                            .setText(item.getName()));
        }

        // 画像一覧を表示
        ComImage.getInstance().DrawImageList();
    }

    /**
     * OSのキー押下イベント。
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The switch reads the key code from the event rather than from the keyCode parameter.
        // With no break, the method always continues to super.onKeyDown after opening the collect
        // screen.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                if (isLastSchedule) {
                    // Opens the sensor collect screen for this business date; its result is
                    // handled in onActivityResult through REQUEST_TEMP_COLLECT.
                    Intent intent = ActSensorCollect.createIntent(this, "スケジュール");
                    intent.putExtra("BusinessDate", businessDate);
                    startActivityForResult(intent, REQUEST_TEMP_COLLECT);
                    ActivityTransition.overridePendingTransition(this, 1);
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * アクションバーバックボタンタップ
     */
    @Override
    public void onActionbarBackClick() {
        // On the last schedule the collect screen is opened and the early return skips the base
        // class's back handling.
        if (isLastSchedule) {
            Intent intent = ActSensorCollect.createIntent(this, "スケジュール");
            intent.putExtra("BusinessDate", businessDate);
            startActivityForResult(intent, REQUEST_TEMP_COLLECT);
            ActivityTransition.overridePendingTransition(this, 1);
            return;
        }

        super.onActionbarBackClick();
    }

    /**
     * 呼び出し先画面終了後の処理。
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent intent) {
        // The result code is ignored, so any return from the collect screen closes this one. Other
        // request codes, such as the image view's, go to the base class.
        switch (requestCode) {
            case REQUEST_TEMP_COLLECT:
                // この画面を終了する。
                finish();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    // --------------- イベント ---------------
    @Override
    public void onClickImage(final View v, final Integer id) {
        // Opens the image view for the tapped image with UserMode 1; its result is passed through
        // the default branch of onActivityResult.
        try {
            LOG.FunctionLog(TAG, "画像タップ", "", "start");
            LOG.ProcessLog(TAG, "「画像表示」画面へ遷移", "", "");
            Intent intent = new Intent(this, ActImageView.class);
            intent.putExtra("ImageNo", id);
            intent.putExtra("UserMode", 1);
            startActivityForResult(intent, ComImage.REQUEST_CODE_SHOW_IMAGE);
            LOG.FunctionLog(TAG, "画像タップ", "", "end");
        } catch (Exception e) {
            LOG.ErrorLog(TAG, "画像タップ", e);
        }
    }
    /**
     * The selection, long-press and title-change callbacks do nothing, which fits the image list
     * being set read-only during initialization.
     */
    @Override
    public void onClickSelectImage(final View v) {}
    @Override
    public void onLongClickImage(final View v, final Integer id) {}
    @Override
    public void onFinishChangeImageTitle() {}
}
