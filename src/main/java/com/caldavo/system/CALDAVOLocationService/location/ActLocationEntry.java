/*
 * Screen that registers a new location at the coordinates passed in the launching Intent. onCreate
 * reads the coordinates, builds the action bar and starts asyncInitializing. In the background,
 * that task writes an access log, refreshes option flags and reverse-geocodes the point. Back on
 * the UI thread, it inflates the layout, prefills the address field and shows the action bar.
 * Pressing the send button reads and converts the five text fields, checks the location name and
 * starts asyncSendLocation. That task posts the fields with the stored coordinates, saves the
 * server's reply locally and closes the screen on success. mLatitude and mLongitude are shared by
 * both tasks.
 */
package com.caldavo.system.CALDAVOLocationService.location;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ActivityTransition;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComLog;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.coordconverter.ComCoordConverter;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.ComMessage;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress;
import com.caldavo.system.CALDAVOLocationService.common.message.OnDialogClickListener;
import com.caldavo.system.CALDAVOLocationService.serverapi.SendLocation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 地点登録画面
 *
 */
public class ActLocationEntry extends BaseActivity
        implements View.OnClickListener,
        ComActionbar.OnActionbarClickListener,
        OnDialogClickListener {

    /**
     * 緯度（地点登録時設定）
     **/
    private Double mLatitude = 0.0;

    /**
     * 経度（地点登録時設定）
     **/
    private Double mLongitude = 0.0;


    /**
     * 初期処理
     * <p/>
     * 画面表示前に1度だけ読込
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        try {
            /*履歴ログクラス用パラメータ*/
            TAG = ActLocationEntry.class.getSimpleName();
            // TAG, SCREEN_ID and SCREEN_TYPE are assigned before super.onCreate, so they already
            // hold this screen's values when the base class's onCreate runs.
            SCREEN_ID = "PLSA08230";
            SCREEN_TYPE = "SUB";
            super.onCreate(savedInstanceState);

            /* 引数取得処理 */
            mLatitude = getIntent().getDoubleExtra("Latitude", 0.0);
            // A missing extra falls back to 0.0, so the screen still opens and works with the
            // point 0,0 instead of failing.
            mLongitude = getIntent().getDoubleExtra("Longitude", 0.0);

            /*アクションバーの生成*/
            Actionbar = new ComActionbar(this, "1");

            /*初期画面表示*/
            new asyncInitializing().execute(mLatitude, mLongitude);

        } catch (Exception e) {
            // If the failure happens before the task is started, no content view is ever set,
            // because setContentView runs only in asyncInitializing.onPostExecute.
            LOG.ErrorLog(TAG, "初期処理", e);
        }

    }

    /**
     * 初期処理
     * <p/>
     * 「一時停止」や「再開」が行われる度に実行
     */
    @Override
    protected void onResume() {
        // Only delegates to BaseActivity; nothing is reloaded on resume, so the form keeps
        // whatever the user typed.
        super.onResume();
    }

    /**
     * 初期処理
     * <p/>
     * 対象のビューがWindow上に表示された場合に実行される。
     * このコールバックではビューの高さや幅が分かるようになる
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * 初期処理
     * <p/>
     * ホーム画面や別のアプリケーションが起動されて画面から見えなくなった時に実行
     * あるいは「終了」が行われる度に実行
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /*
     * 破棄処理関連
     */
    @Override
    protected void onDestroy() {

        try {
            // super.onDestroy runs first. The layout root is then looked up and handed to
            // ComOther.cleanupView, and an exception from either step is only logged.
            super.onDestroy();

            /* 画面破棄ログの出力 */
            LOG.ProcessLog(TAG, "画面破棄", "",
                    "Viewのクリンアップ");

            /*Viewのクリンアップ*/
            ComOther.cleanupView(findViewById(R.id.lay_location_Entry));

        } catch (Exception e) {
            LOG.ErrorLog(TAG, "画面破棄", e);
        }

    }

    /**
     * ボタン押下処理
     *
     * @param v
     */
    @Override
    public void onClick(View v) {

        try {

            /*「地点登録」ボタン*/
            if (v.getId() == R.id.BtnSendLocation) {

                /* ボタン押下ログの出力 */
                LOG.ProcessLog(TAG, "ボタン押下", "",
                        "「地点を登録」ボタン");

                /*キーボードを閉じる*/
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // The soft keyboard is closed with the clicked button's window token before any
                // progress or alert dialog appears.
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // Slot order is a contract with WebSvcSendLocation: 0 name, 1 kana, 2 address, 3
                // user name, 4 notes. Each value has surrounding whitespace trimmed.
                String[] param = new String[5];
                param[0] = ((EditText) ActLocationEntry.this.findViewById(R.id.TxtLocationName)).getText().toString().trim();
                param[1] = ((EditText) ActLocationEntry.this.findViewById(R.id.TxtLocationKana)).getText().toString().trim();
                param[2] = ((EditText) ActLocationEntry.this.findViewById(R.id.TxtAddress)).getText().toString().trim();
                param[3] = ((EditText) ActLocationEntry.this.findViewById(R.id.TxtUserName)).getText().toString().trim();
                param[4] = ((EditText) ActLocationEntry.this.findViewById(R.id.TxtNotes)).getText().toString().trim();

                /* 全角化 */
                param[0] = com.caldavo.system.CALDAVOLocationService.common.ComOther.convHanToZen(param[0], false);
                param[1] = com.caldavo.system.CALDAVOLocationService.common.ComOther.convHanToZen(param[1], false);
                param[2] = com.caldavo.system.CALDAVOLocationService.common.ComOther.convHanToZen(param[2], false);
                param[3] = com.caldavo.system.CALDAVOLocationService.common.ComOther.convHanToZen(param[3], false);
                // Only the notes value is converted with the second argument true; the other four
                // pass false.
                param[4] = com.caldavo.system.CALDAVOLocationService.common.ComOther.convHanToZen(param[4], true);

                // The check runs after trimming and conversion, so a name made only of spaces
                // counts as empty. The other four fields may be empty. The alert gets the
                // location-name label as its argument, and no send task is started.
                if (param[0] == null || param[0].length() <= 0) {
                    ComMessage.showAlertDialog(getApplicationContext(), getSupportFragmentManager(), "PD00A00003W", null, "地点名").show();
                    return;
                }

                /* 地点情報送信ログの出力 */
                LOG.ProcessLog(TAG, "ボタン押下", "",
                        "地点情報送信");


                // A new task object is created on each press, because an AsyncTask instance can be
                // executed only once.
                asyncSendLocation thread = new asyncSendLocation();
                thread.execute(param);

            }
        } catch (Exception e) {
            // A failure while reading the fields or starting the task is only logged; the user
            // sees no alert.
            LOG.ErrorLog(TAG, "ボタン押下", e);
        }
    }

    /**
     * These overrides only delegate to BaseActivity, keeping its action bar and dialog button
     * behaviour unchanged.
     */
    @Override
    public void onActionbarBackClick() {
        super.onActionbarBackClick();
    }

    @Override
    public void onOKClick(String tag) {
        super.onOKClick(tag);
    }

    @Override
    public void onCancelClick(String tag) {
        super.onCancelClick(tag);
    }

    @Override
    public void onSendReportClick(String tag) {
        super.onSendReportClick(tag);
    }

    @Override
    public void onRebootClick(String tag) {
        super.onRebootClick(tag);
    }


    /**
     * 非同期処理(地点送信スレッド)
     */
    private class asyncSendLocation extends AsyncTask<String, Void, Boolean> {

        /**
         * 遷移先メッセージコード格納
         */
        private String MessageCode = null;

        /**
         * プログレスのダイアログ
         */
        private DlgProgress progressDialog = null;

        /**
         * 非同期処理 - 初期化
         */
        @Override
        protected void onPreExecute() {
            try {

                LOG.FunctionLog(TAG, "地点情報登録スレッド", "",
                        "start");
                // The progress dialog is shown on the UI thread before doInBackground starts.
                // onPostExecute closes it for both results.
                progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I", "", "");
                progressDialog.show(getSupportFragmentManager(), getLocalClassName());

            } catch (Exception e) {
                LOG.ErrorLog(TAG, "地点情報登録スレッド", e);
            }
        }

        /**
         * 非同期処理 - 送信処理実行
         *
         * @param param 地点名,地点名カナ,住所,利用者名,備考
         */
        @Override
        protected Boolean doInBackground(String... param) {

            try {

                /*地点情報送信処理の実行*/
                LOG.ProcessLog(TAG, "地点情報送信", "",
                        "");
                // false comes back for a null or unsuccessful reply, and WebSvcSendLocation has
                // already set MessageCode in that case. Exceptions are caught below and set the
                // same code, so every false result reaching onPostExecute carries a message code.
                if (!WebSvcSendLocation(param)) return false;

                return true;

            } catch (Exception e) {
                LOG.ErrorLog(TAG, "地点情報登録スレッド", e);
                /*地点情報の送信に失敗しました。もう一度送信をお試しください*/
                MessageCode = "PD00A00010W";
                return false;
            }

        }

        /**
         * 非同期処理 - WEBサーバへの地点送信リクエスト送信処理
         *
         * @return 結果（エラー発生時にException発生）
         * @throws Exception 例外処理
         */
        private boolean WebSvcSendLocation(String... param) throws Exception {
            try {

                /*リクエストデータの作成*/
                LOG.ProcessLog(TAG, "リクエストデータの作成", "",
                        "");

                // The request is a list holding exactly one RequestData. Only the five form values
                // and the coordinates vary; every other field is a fixed value or null.
                java.util.List<SendLocation.RequestData> requestData = new ArrayList<SendLocation.RequestData>();
                SendLocation.RequestData d = new SendLocation.RequestData();
                d.LocationIdType = "1";
                d.LocationId = null;
                d.LocationType = "00";
                d.LocationName = param[0];
                d.LocationKana = param[1];
                d.ZipCode = null;
                d.Address1 = param[2];
                d.Address2 = null;
                d.TelNo = null;
                d.MailAddress = null;
                d.UserName = param[3];
                d.Note = param[4];
                // Coordinates are sent as text from the boxed Double, so 35.5 becomes "35.5". They
                // are the Intent values unchanged; only the geocoder lookup converts them. The
                // same pair is reused for the parking position.
                d.Latitude = String.valueOf(mLatitude);
                d.Longitude = String.valueOf(mLongitude);
                d.ParkLatitude = String.valueOf(mLatitude);
                d.ParkLongitude = String.valueOf(mLongitude);
                d.RegistState = "1";
                requestData.add(d);

                /*WEBサービス呼び出し*/
                com.caldavo.system.CALDAVOLocationService.serverapi.SendLocation webService =
                        new com.caldavo.system.CALDAVOLocationService.serverapi.SendLocation(
                                AppSettings.WebServiceUrl(),
                                AppSettings.PlsKey()
                        );
                LOG.ProcessLog(TAG, "WEBサービス呼び出し", "",
                        "");
                // Execute runs on the AsyncTask background thread, so the network call does not
                // block the UI.
                com.caldavo.system.CALDAVOLocationService.serverapi.SendLocation.Response response = webService.Execute(requestData);

                /*正常終了の場合*/
                if (response != null && response.ResultCode.equals("0")) {

                    /*レスポンスデータの登録*/
                    LOG.ProcessLog(TAG, "送信データの登録", "",
                            "");
                    // Only a non-null reply with ResultCode "0" is stored, by passing its LOCATION
                    // data to Insert. Any other reply, including null, ends as failure with the
                    // retry message code.
                    webService.Insert(getApplicationContext(), response.LOCATION);

                } else {
                    /*地点情報の送信に失敗しました。もう一度送信をお試しください*/
                    MessageCode = "PD00A00010W";
                    return false;
                }

                return true;

            } catch (Exception e) {
                // Exceptions are rethrown unchanged, leaving doInBackground to log them and set
                // MessageCode.
                throw e;
            }
        }

        /**
         * 非同期処理 - 送信処理後の処理
         *
         * @param result
         */
        @Override
        protected void onPostExecute(Boolean result) {

            try {

                /*プログレスのクローズ*/
                progressDialog.close();

                /*送信失敗の場合*/
                if (!result) {
                    /*アラートダイアログの表示*/
                    ComMessage.showAlertDialog(getApplicationContext(), getSupportFragmentManager(), MessageCode, null, "").show();

                    // On failure the screen stays open with the entered values still in the
                    // fields, so the user can press send again.
                    return;
                }

                /*画面遷移*/
                ActLocationEntry.this.finish();
                ActivityTransition.overridePendingTransition(ActLocationEntry.this, 3);

                LOG.FunctionLog(TAG, "地点情報登録スレッド", "",
                        "start");

            } catch (Exception e) {
                LOG.ErrorLog(TAG, "地点情報登録スレッド", e);
            }

        }

    }

    /**
     * 非同期処理(初期メイン処理)
     */
    private class asyncInitializing extends AsyncTask<Double, Void, Boolean> {

        /**
         * プログレスのダイアログ
         */
        private DlgProgress progressDialog = null;

        /**
         * 住所
         */
        private String mAddress = "";

        /**
         * 初期メイン処理（非同期） - 初期化
         */
        @Override
        protected void onPreExecute() {
            try {

                LOG.FunctionLog(TAG, "初期表示スレッド", "",
                        "start");
                // This dialog covers the whole initialisation. It is closed in the finally block
                // of onPostExecute.
                progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I", "", "");
                progressDialog.show(getSupportFragmentManager(), getLocalClassName());

            } catch (Exception e) {
                LOG.ErrorLog(TAG, "初期設定スレッド", e);
            }
        }

        /**
         * 初期メイン処理（非同期処理）
         *
         * @param param 緯度,経度
         */
        @Override
        protected Boolean doInBackground(Double... param) {
            try {

                // param[0] is latitude and param[1] longitude, in the order onCreate passes them
                // to execute.
                Double Latitude = param[0];
                Double Longitude = param[1];

                /*アクセスログの出力*/
                LOG.ProcessLog(TAG, "アクセスログの出力", "",
                        "");
                // The access log and the option refresh run before the geocoder call. An exception
                // from either skips the address lookup, so mAddress keeps its initial empty
                // string.
                ComLog.AccessLog(getApplicationContext(), SCREEN_ID);

                /*オプション機能利用可否の取得*/
                LOG.ProcessLog(TAG, "オプション機能利用可否の取得", "",
                        "");
                ComOther.getOptionUsedOnOff(getApplicationContext());

                /*緯度、経度から住所取得*/
                mAddress = this.getAddress(Latitude, Longitude);

                return true;

            } catch (Exception e) {
                LOG.ErrorLog(TAG, "初期設定スレッド", e);
                // onPostExecute does not check this result. The layout is built and the action bar
                // shown either way, with an empty address after a failure.
                return false;
            }

        }

        /**
         * 初期メイン処理（非同期） - レイアウト設定・アクションバーを開く
         *
         * @param result 処理開始結果
         */
        @Override
        protected void onPostExecute(Boolean result) {

            try {

                /*レイアウトの設定*/
                LOG.ProcessLog(TAG, "レイアウトの設定", "",
                        "");
                // setLayout calls setContentView, so no field or button exists before this point.
                // It also attaches the send button's listener.
                setLayout();

                /*アクションバーの表示*/
                LOG.ProcessLog(TAG, "アクションバーの表示", "",
                        "");
                Actionbar.showActionbar(getResources().getString(R.string.LocationEntry),
                        "1",
                        "0",
                        "0");

                LOG.FunctionLog(TAG, "初期表示スレッド", "",
                        "end");

            } catch (Exception e) {
                LOG.ErrorLog(TAG, "初期設定スレッド", e);
            } finally {
                // Closing in finally removes the progress dialog even when layout setup or the
                // action bar throws.
                progressDialog.close();
            }

        }

        /**
         * 初期メイン処理 - レイアウトの設定
         *
         * @throws Exception
         */
        private void setLayout() throws Exception {
            // Inflating the layout here replaces any earlier content. Every field starts empty
            // except the address, which gets mAddress, possibly empty.
            try {

                /*レイアウトの表示*/
                setContentView(R.layout.act_location_entry);

                ((EditText) ActLocationEntry.this.findViewById(R.id.TxtLocationName)).setText("");
                ((EditText) ActLocationEntry.this.findViewById(R.id.TxtLocationKana)).setText("");
                ((EditText) ActLocationEntry.this.findViewById(R.id.TxtAddress)).setText(mAddress);
                ((EditText) ActLocationEntry.this.findViewById(R.id.TxtUserName)).setText("");
                ((EditText) ActLocationEntry.this.findViewById(R.id.TxtNotes)).setText("");

                /*ボタンのイベント設定*/
                Button BtnSendLocation = (Button) findViewById(R.id.BtnSendLocation);
                // The activity itself is the listener, so clicks arrive in onClick, which filters
                // by view id.
                BtnSendLocation.setOnClickListener(ActLocationEntry.this);

            } catch (Exception E) {
                // Errors are rethrown so onPostExecute logs them; its finally block still closes
                // the progress dialog.
                throw E;
            }
        }

        /**
         * 初期メイン処理 - 緯度、経度から住所取得
         *
         * @param Latitude
         * @param Longitude
         */
        private String getAddress(Double Latitude, Double Longitude) throws Exception {

            /* Geocoder未サポート時、空の住所を返却(住所設定せず) */
            if (!Geocoder.isPresent()) {
                // With no Geocoder backend on the device, the address field is simply left blank
                // and initialisation continues normally.
                return "";
            }

            List<Address> addresses = null;

            // Locale.JAPAN requests Japanese-language results, which the "日本、" removal below
            // depends on.
            Geocoder geocoder = new Geocoder(ActLocationEntry.this, Locale.JAPAN);
            try {
                // The point is in the Tokyo datum (as on the map); the Geocoder takes WGS84.
                double[] point = new ComCoordConverter().tokyo2wgs(Latitude, Longitude);
                // At most one result is requested.
                addresses = geocoder.getFromLocation(point[0], point[1], 1);

                String strWork = null;
                if (addresses != null && addresses.size() > 0) {
                    strWork = addresses.get(0).getAddressLine(1);
                    if(strWork == null){
                        strWork = addresses.get(0).getAddressLine(0);
                        if(strWork != null){
                            strWork = strWork.replaceAll("日本、", "");
                        }
                    }

                    if(strWork != null){
                        // The minus-sign character is replaced with its full-width form in
                        // whichever line was chosen. If neither line exists, strWork stays null
                        // and the method returns null, not an empty string.
                        strWork = strWork.replaceAll("−", "－");
                    }
                } else {
                    // An empty or null result list gives an empty address.
                    return "";
                }

                return strWork;

            } catch (IOException e) {
                // An IOException from the lookup, such as when the network service is unavailable,
                // gives an empty address instead of failing initialisation. Other exceptions are
                // rethrown to doInBackground.
                return "";
            } catch (Exception e) {
                throw e;
            }
        }
    }

}
