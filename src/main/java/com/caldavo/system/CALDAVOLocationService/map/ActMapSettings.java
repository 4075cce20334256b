/*
 * Settings screen for map and route options: it edits values kept in AppSettings and tells the
 * screen that opened it which ones changed. onCreate records the caller code and saves a copy of
 * seven current settings. It then starts asyncInitializing, which shows a progress dialog, runs
 * the option lookup off the UI thread, and only then inflates the layout and wires the controls in
 * setLayout. Toggle and radio handlers write each change to AppSettings as soon as it happens,
 * with no buffering. When the user leaves through the back key or the action bar back button,
 * onActionbarBackClick compares the saved copy with the stored values, puts one flag per setting
 * into the result intent and finishes.
 */
package com.caldavo.system.CALDAVOLocationService.map;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ActivityTransition;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.Const;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress;
import com.caldavo.system.CALDAVOLocationService.common.message.OnDialogClickListener;

/**
 * 地図設定画面
 *
 */
public class ActMapSettings extends BaseActivity implements View.OnClickListener, OnDialogClickListener, ComActionbar.OnActionbarClickListener {
    /**
     * Caller code that chooses between the map layout and the schedule layout in setLayout. It
     * also chooses which display-position key, map or schedule, is saved and later compared. It
     * defaults to Const.REQUESTCODE_MAP when the intent has no extra.
     */
    private int BackRequestCode = 0; // 呼び出し元画面の判断用
    /**
     * This field and the six after it hold the values as they were when the screen opened.
     * onActionbarBackClick compares each one with the current AppSettings value, so they must be
     * filled before any listener can write a new value.
     */
    private String BeforeLocationIcon = null; // 遷移前アイコン自動表示（地図設定）
    private String BeforeVisitOnlyIcon = null; // 遷移前アイコン表示／今日の訪問のみ
    private String BeforeLocationLabel = null; // 遷移前位置情報取得ラベル（地図設定）
    private String BeforePhotoIcon = null; // 遷移前アイコン表示／写真（地図設定）
    private String BeforeMovement = null; // 遷移前移動方法
    private String BeforeTollRoad = null; // 遷移前有料道路
    /**
     * Holds either the map or the schedule display position, depending on BackRequestCode. The
     * same branch is repeated in onActionbarBackClick so that the value is compared with the key
     * it came from.
     */
    private String BeforeSearchRouteResult = null; // 遷移前表示位置

    /**
     * 初期処理
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // TAG, SCREEN_ID and SCREEN_TYPE are set before super.onCreate, so they already hold
            // these values during that call.
            TAG = ActMapSettings.class.getSimpleName();
            SCREEN_ID = "PLSA04030";
            SCREEN_TYPE = "SUB";
            super.onCreate(savedInstanceState);

            // 呼び出し元の取得（4010:地図画面）
            BackRequestCode = getIntent().getIntExtra("BackRequestCode", Const.REQUESTCODE_MAP);

            // アクションバーのオブジェクト
            Actionbar = new ComActionbar(this, "1");

            // 遷移前設定状態の取得
            BeforeLocationIcon = AppSettings.MapLocationIconOnOff(); // 遷移前アイコン自動表示
            BeforeVisitOnlyIcon = AppSettings.MapVisitOnlyOnOff(); // 遷移前アイコン表示／今日の訪問のみ
            BeforeLocationLabel = AppSettings.MapLocationLabelOnOff(); // 遷移前位置情報取得ラベル
            BeforePhotoIcon = AppSettings.MapPhotoIconOnOff(); // 遷移前アイコン表示／写真
            BeforeMovement = AppSettings.Movement(); // 遷移前移動方法
            BeforeTollRoad = AppSettings.TollRoad(); // 遷移前有料道路

            // The map caller and the schedule caller each keep their own display-position setting.
            // Only the one for this caller is saved here. For example, a caller passing
            // REQUESTCODE_MAP has SearchRouteResultMap saved, and the schedule value is never
            // looked at.
            if (BackRequestCode == Const.REQUESTCODE_MAP) {
                // Read once here and compared again on exit. A user who switches from "0" to "2"
                // and back to "0" therefore reports no change.
                BeforeSearchRouteResult = AppSettings.SearchRouteResultMap(); // 遷移前表示位置
            } else {
                // Any caller code other than REQUESTCODE_MAP is treated as the schedule screen.
                BeforeSearchRouteResult = AppSettings.SearchRouteResultSchedule(); // 遷移前表示位置
            }

            // 初期表示処理
            new asyncInitializing().execute();

        } catch (Exception e) {
            // A failure anywhere above is only logged. The async initialisation may then never
            // start, which leaves the screen without its layout.
            LOG.ErrorLog(TAG, "初期処理", e);
        }
    }

    /**
     * Activity 再開
     */
    protected void onResume() {
        super.onResume();
    }

    /**
     * ウィンドウにアタッチされたとき
     */
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Activityが前面でなくなったとき
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Activity の終了
     */
    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            // super.onDestroy runs first and the view cleanup second. Both sit inside the same
            // try, so a failure in either is logged instead of thrown.
            LOG.ProcessLog(TAG, "画面破棄", "", "Viewのクリンアップ");
            // Viewの参照をクリアしておく
            ComOther.cleanupView(findViewById(R.id.lay_map_settings));
        } catch (Exception e) {
            LOG.ErrorLog(TAG, "画面破棄", e);
        }
    }

    /**
     * 画面終了
     */
    public void finish() {
        super.finish();
        // The exit animation is applied right after super.finish, so every path that closes this
        // screen, including onActionbarBackClick, uses transition 3.
        ActivityTransition.overridePendingTransition(this, 3);
    }

    /***
     * ボタン押下時処理
     */
    public void onClick(View view) {
        try {
            LOG.FunctionLog(TAG, "ボタン押下", "", "start");
            // Only the four movement and toll-road radio buttons are registered with this listener
            // (see the end of setLayout). Their values are written on click, not through a
            // checked-change listener, so the initial setChecked calls in setLayout write nothing.
            switch (view.getId()) {
                // **************************************************
                // 移動方法（車両）ラジオボタン押下時
                // **************************************************
                case R.id.RdoMovementCar:
                    LOG.ProcessLog(TAG, "アプリケーション設定ファイルの保存（移動方法（車両））", "", "「移動方法(車両)」ラジオボタン押下");

                    // 共有プリファレンスの保存
                    AppSettings.Movement("1");
                    break;

                // **************************************************
                // 移動方法（徒歩）ラジオボタン押下時
                // **************************************************
                case R.id.RdoMovementWalk:
                    LOG.ProcessLog(TAG, "アプリケーション設定ファイルの保存（移動方法（徒歩））", "", "「移動方法(徒歩)」ラジオボタン押下");

                    // 共有プリファレンスの保存
                    AppSettings.Movement("2");
                    break;

                // **************************************************
                // 有料道路（回避する）ラジオボタン押下時
                // **************************************************
                case R.id.RdoTollRoadEvasion:
                    LOG.ProcessLog(TAG, "アプリケーション設定ファイルの保存（有料道路（回避する））", "", "「有料道路(回避する)」ラジオボタン押下");

                    // 共有プリファレンスの保存
                    AppSettings.TollRoad("1");
                    break;

                // **************************************************
                // 有料道路（回避しない）ラジオボタン押下時
                // **************************************************
                case R.id.RdoTollRoadUnEvasion:
                    LOG.ProcessLog(TAG, "アプリケーション設定ファイルの保存（有料道路（回避しない））", "", "「有料道路(回避しない)」ラジオボタン押下");

                    // 共有プリファレンスの保存
                    AppSettings.TollRoad("0");
                    break;

                // Any other view id is ignored, so a click from an unregistered view changes
                // nothing.
                default:
                    break;
            }
            LOG.FunctionLog(TAG, "ボタン押下", "", "end");

        } catch (Exception e) {
            LOG.ErrorLog(TAG, "ボタン押下", e);
        }
    }

    /**
     * キーリスナー
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is sent to the same handler as the action bar back button and reported as
        // consumed. This keeps the default back handling from closing the screen without a result
        // intent.
        switch (keyCode) {
            // *****************************************
            // 戻るボタン押下時の処理
            // *****************************************
            case KeyEvent.KEYCODE_BACK:
                onActionbarBackClick();
                return true;
        }
        // Every key other than back keeps its default behaviour.
        return super.onKeyDown(keyCode, event);
    }

    /***********************************************************************
     *
     * @brief 設定変更有無のチェックと遷移元画面への復帰
     *
     ***********************************************************************/
    public void onActionbarBackClick() {
        try {
            LOG.FunctionLog(TAG, "アクションバー(戻るボタン)押下時イベント", "", "start");
            // Becomes true as soon as any single per-setting flag below is set. The caller can
            // test this one value before looking at the detailed flags.
            boolean MapSettingChange = false; // 地図設定変更有りの場合はtrue
            // 地図設定内のラジオ、トグルボタン変更チェック
            boolean ChangeLocationIcon = false; // 『アイコン表示』トグルボタン
            boolean ChangeVisitOnlyIcon = false; // 『アイコン表示/今日の訪問のみ』トグルボタン
            boolean ChangeLocationLabel = false; // 『位置情報取得ラベル』トグルボタン
            boolean ChangePhotoIcon = false; // 『アイコン表示/写真』トグルボタン
            boolean ChangeMovement = false; // 『移動方法』ラジオボタン
            boolean ChangeTollRoad = false; // 『有料道路』ラジオボタン
            boolean SearchRouteResult = false; // 『表示位置』ラジオボタン

            LOG.ProcessLog(TAG, "設定変更有無チェック", "", "");

            // Each check compares a saved copy with the value AppSettings holds now. For example,
            // if BeforeMovement was "1" and the user tapped walking, Movement() returns "2", so
            // ChangeMovement and MapSettingChange both become true.
            if (!BeforeLocationIcon.equals(AppSettings.MapLocationIconOnOff())) {
                MapSettingChange = true;
                ChangeLocationIcon = true;
            }
            // Hidden controls are still compared. Their stored values cannot change while hidden,
            // so their flags stay false.
            if (!BeforeVisitOnlyIcon.equals(AppSettings.MapVisitOnlyOnOff())) {
                MapSettingChange = true;
                ChangeVisitOnlyIcon = true;
            }
            if (!BeforeLocationLabel.equals(AppSettings.MapLocationLabelOnOff())) {
                MapSettingChange = true;
                ChangeLocationLabel = true;
            }
            if (!BeforePhotoIcon.equals(AppSettings.MapPhotoIconOnOff())) {
                MapSettingChange = true;
                ChangePhotoIcon = true;
            }
            if (!BeforeMovement.equals(AppSettings.Movement())) {
                MapSettingChange = true;
                ChangeMovement = true;
            }
            if (!BeforeTollRoad.equals(AppSettings.TollRoad())) {
                MapSettingChange = true;
                ChangeTollRoad = true;
            }
            // The same branch as in onCreate picks the map or the schedule display position, so
            // the saved value is always compared with the key it was read from.
            if (BackRequestCode == Const.REQUESTCODE_MAP) {
                if (!BeforeSearchRouteResult.equals(AppSettings.SearchRouteResultMap())) {
                    MapSettingChange = true;
                    SearchRouteResult = true;
                }
            } else {
                if (!BeforeSearchRouteResult.equals(AppSettings.SearchRouteResultSchedule())) {
                    MapSettingChange = true;
                    SearchRouteResult = true;
                }
            }

            // The intent carries only extras and no target. It is used purely as the result passed
            // back to the caller.
            Intent intent = new Intent();

            // 渡す情報をBundleに格納
            Bundle bundle = new Bundle();
            // The flags are always sent, including when none changed. The caller tells "nothing
            // changed" apart from "changed" by the values, not by whether the extras are present.
            bundle.putBoolean("MapSettingChange", MapSettingChange); // 地図設定変更有りの場合はtrue
            bundle.putBoolean("ChangeLocationIcon", ChangeLocationIcon); // 『アイコン表示』トグルボタン
            bundle.putBoolean("ChangeVisitOnlyIcon", ChangeVisitOnlyIcon); // 『アイコン表示/今日の訪問のみ』トグルボタン
            bundle.putBoolean("ChangeLocationLabel", ChangeLocationLabel); // 『位置情報取得ラベル』トグルボタン
            bundle.putBoolean("ChangePhotoIcon", ChangePhotoIcon); // 『アイコン表示/写真』トグルボタン
            bundle.putBoolean("ChangeMovement", ChangeMovement); // 『移動方法』ラジオボタン
            bundle.putBoolean("ChangeTollRoad", ChangeTollRoad); // 『有料道路』ラジオボタン
            bundle.putBoolean("SearchRouteResult", SearchRouteResult); // 『表示位置』ラジオボタン

            intent.putExtras(bundle);

            // 結果の設定
            setResult(RESULT_OK, intent);

            // 呼び出し元のActivityに遷移する
            LOG.ProcessLog(TAG, "遷移元画面へ復帰", "", "");
            // The result must be set before finish so that it reaches the caller. finish also
            // plays the exit transition defined above.
            finish();
            LOG.FunctionLog(TAG, "アクションバー(戻るボタン)押下時イベント", "", "end");
        } catch (Exception e) {
            LOG.ErrorLog(TAG, "アクションバー(戻るボタン)押下時イベント", e);
        }
    }

    /**
     * アラートダイアログのＯＫボタン押下時
     */
    public void onOKClick(String processing) {
        // Each dialog callback passes straight to BaseActivity and adds no handling of its own.
        super.onOKClick(processing);
    }

    /**
     * アラートダイアログのキャンセルボタン押下時
     */
    public void onCancelClick(String processing) {
        super.onCancelClick(processing);
    }

    /**
     * アラートダイアログのレポート送信ボタン押下時
     */
    public void onSendReportClick(String processing) {
        super.onSendReportClick(processing);
    }

    /**
     * アラートダイアログの再起動ボタン押下時
     */
    @Override
    public void onRebootClick(String processing) {
        super.onRebootClick(processing);
    }


    /**********************************************************************************************************************************************
     *
     * 初期表示等の処理を行う非同期処理クラス
     *
     *********************************************************************************************************************************************/
    private class asyncInitializing extends AsyncTask<Void, Void, Boolean> {
        // プログレスダイアログ
        private DlgProgress progressDialog = null;

        /**
         * データ読み込み処理開始前
         */
        @Override
        protected void onPreExecute() {
            try {
                LOG.FunctionLog(TAG, "初期表示スレッド", "", "start");

                // プログレスダイアログの表示
                progressDialog = DlgProgress.newInstance(ActMapSettings.this.getApplicationContext(), "", "PD00A00002I", "", "");
                // Runs on the UI thread before doInBackground. The dialog is shown over a screen
                // that has no content view yet, because setContentView only happens in
                // onPostExecute.
                progressDialog.show(getSupportFragmentManager(), ActMapSettings.this.getLocalClassName());

            } catch (Exception e) {
                LOG.ErrorLog(TAG, "初期表示スレッド", e);
            }
        }

        /**
         * データ読み込み処理(非同期処理)
         */
        @Override
        protected Boolean doInBackground(Void... arg) {
            try {
                // This is the only work done off the UI thread. No views are touched here.
                LOG.ProcessLog(TAG, "オプション機能利用可否の取得", "", "");
                // オプション機能利用可否の取得
                ComOther.getOptionUsedOnOff(getApplicationContext());

                // true or false only records whether the lookup threw. onPostExecute builds the
                // layout in both cases.
                return true;

            } catch (Exception e) {
                LOG.ErrorLog(TAG, "初期表示スレッド", e);
                // A failure is logged and reported as false. Layout still proceeds, using whatever
                // option values ComOther already holds.
                return false;
            }
        }

        /**
         * データ読み込み処理終了後
         */
        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // setLayout runs only after doInBackground has returned. This means
                // ComOther.getOptionUsedOnOff has finished before the OptionValidOnOff2 and
                // OptionValidOnOff5 checks read their values.
                LOG.ProcessLog(TAG, "レイアウトの設定", "", "");
                // レイアウトの設定
                setLayout();

                // The action bar is shown after setContentView, inside setLayout, has built the
                // screen.
                LOG.ProcessLog(TAG, "アクションバーの表示", "", "");
                // アクションバーの表示
                Actionbar.showActionbar(ActMapSettings.this.getResources().getString(R.string.MapSettings), // タイトル文字列
                        "1",
                        "0",
                        "0");

                // プログレスダイアログ非表示
                progressDialog.close();

                // Any exception from setLayout or showActionbar lands in the catch below. In that
                // case the close call above is skipped.
                LOG.FunctionLog(TAG, "初期表示スレッド", "", "end");
            } catch (Exception e) {
                LOG.ErrorLog(TAG, "初期表示スレッド", e);
            }
        }

        /**
         * レイアウトの設定
         */
        private void setLayout() throws Exception {
            try {
                // レイアウトの設定
                setContentView(R.layout.act_map_settings);

                // The map caller gets the location icon, visit-only and photo toggles. The
                // schedule caller gets the photo and auto-run toggles. Both get the
                // display-position group and the movement and toll-road radio buttons.
                if (BackRequestCode == Const.REQUESTCODE_MAP) { // 地図上からの呼び出し時
                    // **********************************************************************
                    // アイコン自動表示トグルボタン
                    // **********************************************************************
                    final ToggleButton AutoIcon = findViewById(R.id.tgl_LocationIcon);
                    // Any value other than "1", including "0", leaves this toggle unchecked.
                    // Gravity follows the state: checked is drawn left and unchecked is drawn
                    // right.
                    if (AppSettings.MapLocationIconOnOff().equals("1")) {
                        AutoIcon.setChecked(true);
                        AutoIcon.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    } else {
                        AutoIcon.setChecked(false);
                        AutoIcon.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    }

                    // The listener is attached after the initial setChecked, so setting the
                    // starting state does not write back to AppSettings. Moving this line above
                    // the setChecked calls would store the value it just read.
                    AutoIcon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                AppSettings.MapLocationIconOnOff("1");
                                buttonView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                            } else {
                                AppSettings.MapLocationIconOnOff("0");
                                buttonView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                            }
                        }
                    });

                    // **********************************************************************
                    // アイコン表示／今日の訪問のみトグルボタン
                    // **********************************************************************
                    final TextView VisitOnlyIcon = findViewById(R.id.txt_VisitOnlyIcon);
                    final ToggleButton VisitOnlyIconToggle = findViewById(R.id.tgl_VisitOnlyIcon);

                    // The visit-only row is shown only when option flag 2 is not "0". When hidden,
                    // no listener is attached and the stored value is left alone.
                    if (ComOther.OptionValidOnOff2.equals("0")) {
                        VisitOnlyIcon.setVisibility(View.GONE);
                        VisitOnlyIconToggle.setVisibility(View.GONE);
                    } else {
                        VisitOnlyIcon.setVisibility(View.VISIBLE);
                        VisitOnlyIconToggle.setVisibility(View.VISIBLE);

                        // This toggle is inverted. "1" means all icons and shows unchecked, while
                        // "0" means today's visits only and shows checked. A value that is neither
                        // leaves the layout's default state and gravity.
                        if (AppSettings.MapVisitOnlyOnOff().equals("1")) { // 全て
                            VisitOnlyIconToggle.setChecked(false);
                            VisitOnlyIconToggle.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                        } else if (AppSettings.MapVisitOnlyOnOff().equals("0")) { // 今日の訪問のみ
                            VisitOnlyIconToggle.setChecked(true);
                            VisitOnlyIconToggle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        }

                        VisitOnlyIconToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    // Checked writes "0" and unchecked writes "1", the reverse of
                                    // the other toggles, to match the mapping used when reading.
                                    AppSettings.MapVisitOnlyOnOff("0");
                                    buttonView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                                } else {
                                    AppSettings.MapVisitOnlyOnOff("1");
                                    buttonView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                                }
                            }
                        });
                    }


                    // **********************************************************************
                    // 取得ラベル表示トグルボタン
                    // **********************************************************************
                    findViewById(R.id.txt_LocationLabelIcon).setVisibility(View.GONE);
                    // The location label row is always hidden for the map caller, so
                    // MapLocationLabelOnOff is never changed from this screen.
                    findViewById(R.id.tgl_LocationLabelIcon).setVisibility(View.GONE);


                    // **********************************************************************
                    // アイコン表示／写真トグルボタン
                    // **********************************************************************
                    final TextView PhotoIcon = findViewById(R.id.txt_PhotoIcon);
                    final ToggleButton PhotoIconToggle = findViewById(R.id.tgl_PhotoIcon);

                    // Option flag 5 controls the photo toggle. "0" hides both the label and the
                    // toggle, and no listener is attached.
                    if (ComOther.OptionValidOnOff5.equals("0")) {
                        PhotoIcon.setVisibility(View.GONE);
                        PhotoIconToggle.setVisibility(View.GONE);
                    } else {
                        PhotoIcon.setVisibility(View.VISIBLE);
                        PhotoIconToggle.setVisibility(View.VISIBLE);

                        // "1" starts checked on the left and "0" starts unchecked on the right.
                        // Any other value leaves the layout default.
                        if (AppSettings.MapPhotoIconOnOff().equals("1")) {
                            PhotoIconToggle.setChecked(true);
                            PhotoIconToggle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        } else if (AppSettings.MapPhotoIconOnOff().equals("0")) {
                            PhotoIconToggle.setChecked(false);
                            PhotoIconToggle.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                        }

                        PhotoIconToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    AppSettings.MapPhotoIconOnOff("1");
                                    buttonView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                                } else {
                                    AppSettings.MapPhotoIconOnOff("0");
                                    buttonView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                                }
                            }
                        });
                    }


                    // **********************************************************************
                    // 自動表示トグルボタン
                    // **********************************************************************
                    findViewById(R.id.txt_AutoRun).setVisibility(View.GONE);
                    // The auto-run row belongs to the schedule caller only, so it is hidden here.
                    findViewById(R.id.tgl_AutoRun).setVisibility(View.GONE);

                    // **********************************************************************
                    // 表示位置ラジオボタン
                    // **********************************************************************
                    RadioGroup ResultView = findViewById(R.id.grp_result_view);
                    // check() on the group and setChecked on the button both select the same
                    // option. "0" is the whole route, "1" the current location and "2" the
                    // destination. Any other stored value leaves no button selected.
                    if (AppSettings.SearchRouteResultMap().equals("0")) { // 全体表示
                        ResultView.check(R.id.rdo_panoramic_view);
                        ((RadioButton) findViewById(R.id.rdo_panoramic_view)).setChecked(true);
                    } else if (AppSettings.SearchRouteResultMap().equals("1")) { // 現在地
                        ResultView.check(R.id.rdo_present_location);
                        ((RadioButton) findViewById(R.id.rdo_present_location)).setChecked(true);
                    } else if (AppSettings.SearchRouteResultMap().equals("2")) { // 目的地
                        ResultView.check(R.id.rdo_destination);
                        ((RadioButton) findViewById(R.id.rdo_destination)).setChecked(true);
                    }

                    // 表示位置のラジオボタン押下時イベント
                    ResultView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        // Attached after the initial check(), so showing the starting selection
                        // writes nothing.
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                            RadioButton radio = (RadioButton) findViewById(checkedId);
                            // A value is written only when the button under checkedId reports
                            // checked. For example, picking the destination stores "2" in
                            // SearchRouteResultMap.
                            if (radio.isChecked()) { // 選択された場合のみ共通設定に反映
                                switch (checkedId) {
                                    case R.id.rdo_panoramic_view: // 全体表示
                                        AppSettings.SearchRouteResultMap("0");
                                        break;

                                    case R.id.rdo_present_location: // 現在地
                                        AppSettings.SearchRouteResultMap("1");
                                        break;

                                    case R.id.rdo_destination: // 目的地
                                        AppSettings.SearchRouteResultMap("2");
                                        break;
                                }
                            }
                        }
                    });

                } else { // スケジュール画面からの呼び出し時

                    // *****************************************************
                    // アイコン表示／写真トグルボタン
                    // *****************************************************
                    if (ComOther.OptionValidOnOff5.equals("0")) {
                        // With option flag 5 at "0", the whole icon frame is hidden instead of
                        // single rows. None of the icon toggles is shown to the schedule caller.
                        FrameLayout LayColorSample = findViewById(R.id.grp_icon);
                        LayColorSample.setVisibility(View.GONE);
                    } else {
                        // Otherwise the frame stays, but every row except the photo one is hidden,
                        // leaving the photo toggle as the only icon setting here.
                        findViewById(R.id.txt_LocationIcon).setVisibility(View.GONE);
                        findViewById(R.id.tgl_LocationIcon).setVisibility(View.GONE);
                        findViewById(R.id.txt_VisitOnlyIcon).setVisibility(View.GONE);
                        findViewById(R.id.tgl_VisitOnlyIcon).setVisibility(View.GONE);
                        findViewById(R.id.txt_LocationLabelIcon).setVisibility(View.GONE);
                        findViewById(R.id.tgl_LocationLabelIcon).setVisibility(View.GONE);

                        findViewById(R.id.txt_PhotoIcon).setVisibility(View.VISIBLE);
                        final ToggleButton PhotoIconToggle = findViewById(R.id.tgl_PhotoIcon);
                        PhotoIconToggle.setVisibility(View.VISIBLE);

                        if (AppSettings.MapPhotoIconOnOff().equals("1")) {
                            PhotoIconToggle.setChecked(true);
                            PhotoIconToggle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        } else if (AppSettings.MapPhotoIconOnOff().equals("0")) {
                            PhotoIconToggle.setChecked(false);
                            PhotoIconToggle.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                        }

                        // The same photo handler as the map branch, attached after the initial
                        // state is set. Both branches write the same MapPhotoIconOnOff key.
                        PhotoIconToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    AppSettings.MapPhotoIconOnOff("1");
                                    buttonView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                                } else {
                                    AppSettings.MapPhotoIconOnOff("0");
                                    buttonView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                                }
                            }
                        });
                    }

                    // *****************************************************
                    // 自動表示（スケジュール設定）トグルボタン
                    // *****************************************************
                    findViewById(R.id.txt_AutoRun).setVisibility(View.VISIBLE);
                    // The auto-run toggle is shown only to the schedule caller. It reads and
                    // writes SearchRouteAutoRun using "1" for on and "0" for off.
                    final ToggleButton AutoRun = findViewById(R.id.tgl_AutoRun);
                    AutoRun.setVisibility(View.VISIBLE);

                    // A value other than "1" or "0" leaves the layout's default check state and
                    // gravity.
                    if (AppSettings.SearchRouteAutoRun().equals("1")) {
                        AutoRun.setChecked(true);
                        AutoRun.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    } else if (AppSettings.SearchRouteAutoRun().equals("0")) {
                        AutoRun.setChecked(false);
                        AutoRun.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    }

                    AutoRun.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                AppSettings.SearchRouteAutoRun("1");
                                buttonView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                            } else {
                                AppSettings.SearchRouteAutoRun("0");
                                buttonView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                            }
                        }
                    });

                    // **********************************************************************
                    // 表示位置ラジオボタン
                    // **********************************************************************
                    RadioGroup ResultView = findViewById(R.id.grp_result_view);

                    // The same "0"/"1"/"2" mapping as the map branch, but read from the schedule
                    // key. For example, a schedule value of "1" selects the current-location
                    // button.
                    if (AppSettings.SearchRouteResultSchedule().equals("0")) { // 全体表示
                        ResultView.check(R.id.rdo_panoramic_view);
                        ((RadioButton) findViewById(R.id.rdo_panoramic_view)).setChecked(true);
                    } else if (AppSettings.SearchRouteResultSchedule().equals("1")) { // 現在地
                        ResultView.check(R.id.rdo_present_location);
                        ((RadioButton) findViewById(R.id.rdo_present_location)).setChecked(true);
                    } else if (AppSettings.SearchRouteResultSchedule().equals("2")) { // 目的地
                        ResultView.check(R.id.rdo_destination);
                        ((RadioButton) findViewById(R.id.rdo_destination)).setChecked(true);
                    }

                    // 表示位置のラジオボタン押下時イベント
                    ResultView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                            RadioButton radio = (RadioButton) findViewById(checkedId);
                            // Changes are saved to SearchRouteResultSchedule, the key that
                            // onCreate saved a copy of for this caller.
                            if (radio.isChecked()) { // 選択された場合のみ共通設定に反映
                                switch (checkedId) {
                                    case R.id.rdo_panoramic_view: // 全体表示
                                        AppSettings.SearchRouteResultSchedule("0");
                                        break;

                                    case R.id.rdo_present_location: // 現在地
                                        AppSettings.SearchRouteResultSchedule("1");
                                        break;

                                    case R.id.rdo_destination: // 目的地
                                        AppSettings.SearchRouteResultSchedule("2");
                                        break;
                                }
                            }
                        }
                    });
                }

                // *****************************************************
                // 移動方法（車両／徒歩）ラジオボタン
                // *****************************************************
                final RadioButton MovementCar = findViewById(R.id.RdoMovementCar);
                // The click listener is this activity's onClick, which saves Movement. setChecked
                // below does not count as a click, so setting the initial state writes nothing.
                MovementCar.setOnClickListener(ActMapSettings.this);

                final RadioButton MovementWalk = findViewById(R.id.RdoMovementWalk);
                MovementWalk.setOnClickListener(ActMapSettings.this);

                // "1" selects car and "2" selects walking. Any other value leaves both buttons
                // unchecked.
                if (AppSettings.Movement().equals("1")) { // 車両選択時
                    MovementCar.setChecked(true);
                } else if (AppSettings.Movement().equals("2")) { // 徒歩選択時
                    MovementWalk.setChecked(true);
                }

                // *****************************************************
                // 有料道路（回避する／回避しない）ラジオボタン
                // *****************************************************
                final RadioButton TollRoadEvasion = findViewById(R.id.RdoTollRoadEvasion);
                TollRoadEvasion.setOnClickListener(ActMapSettings.this);

                final RadioButton TollRoadUnEvasion = findViewById(R.id.RdoTollRoadUnEvasion);
                TollRoadUnEvasion.setOnClickListener(ActMapSettings.this);

                // "1" selects avoid and "0" selects allow. Any other value leaves both buttons
                // unchecked.
                if (AppSettings.TollRoad().equals("1")) { // 回避する選択時
                    TollRoadEvasion.setChecked(true);
                } else if (AppSettings.TollRoad().equals("0")) { // 回避しない選択時
                    TollRoadUnEvasion.setChecked(true);
                }


            } catch (Exception e) {
                // The exception is passed on unchanged to onPostExecute, whose catch logs it.
                throw e;
            }
        }
    }
}
