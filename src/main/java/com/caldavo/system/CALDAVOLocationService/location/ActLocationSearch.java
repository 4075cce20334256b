/*
 * Searches locations on the server by row name or by typed or spoken text, lists the hits, and
 * returns the tapped location to the caller with RESULT_OK before closing. Every search runs
 * through asyncSearchLocation, whichever of onCreate, a row ToggleButton, the search button or
 * onActivityResult after speech input starts it. Its background step calls SearchLocation, which
 * replaces the shared LocationDataList only on success. onPostExecute then binds that list to a
 * new ListAdapter and shows the hit count. Each call passes exactly one non-null argument, either
 * a search string or a row name.
 */
package com.caldavo.system.CALDAVOLocationService.location;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ActivityTransition;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.ComMessage;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress;
import com.caldavo.system.CALDAVOLocationService.common.message.OnDialogClickListener;
import com.caldavo.system.CALDAVOLocationService.serverapi.SearchLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * 「地点検索」画面を表すActivity<br>
 * 行名（あ・か・さ…）または読み・住所の文字列で地点を検索し、選択された地点を呼び出し元
 * （地図画面、スケジュール編集画面：リクエストコード 8220）へ RESULT_OK で返す。
 */
public class ActLocationSearch extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        OnDialogClickListener, ComActionbar.OnActionbarClickListener {

    /** 検索結果の一覧 */
    private List<ListData> LocationDataList = new ArrayList<ListData>();

    /**
     * アクティビティが生成されたときの入口メッソド
     *
     * @param savedInstanceState 更新状態の場合、アクティビティの状態
     */
    protected void onCreate(Bundle savedInstanceState) {

        try {
            // TAG, SCREEN_ID and SCREEN_TYPE are assigned before super.onCreate, so they already
            // hold this screen's values for anything BaseActivity does during its own onCreate.
            TAG = ActLocationSearch.class.getSimpleName();
            SCREEN_ID = "PLSA08220";      // 地点検索
            SCREEN_TYPE = "SUB";

            super.onCreate(savedInstanceState);

            // アクションバーのセット
            Actionbar = new ComActionbar(this, "1");

            // レイアウトのセット
            setContentView(R.layout.act_location_search);

            // 画面部品の設定
            ((ListView) findViewById(R.id.LstLocation)).setOnItemClickListener(this);
            findViewById(R.id.IbnSearch).setOnClickListener(this);
            findViewById(R.id.IbnSpeak).setOnClickListener(this);
            findViewById(R.id.BtnClear).setOnClickListener(this);
            // onClick later casts each child of this group to ToggleButton, so the group must hold
            // only ToggleButtons; a child of another type makes that cast throw, and the exception
            // is only logged.
            ViewGroup LlyRowStringGroup = (ViewGroup) findViewById(R.id.LlyRowStringGroup);
            for (int i = 0; i < LlyRowStringGroup.getChildCount(); i++) {
                LlyRowStringGroup.getChildAt(i).setOnClickListener(this);
            }

            // アクションバーの表示
            Actionbar.showActionbar(getResources().getString(R.string.LocationSearch), "1", "0", "0");

            // 初期表示は行名「全」で検索する
            new asyncSearchLocation().execute(null, "全");

        } catch (Exception ex) {
            LOG.ErrorLog(TAG, "初期処理", ex);
        }
    }

    /**
     * アクティビティが破棄されたときの処理を表すメソッド
     */
    protected void onDestroy() {

        try {
            super.onDestroy();

            LOG.ProcessLog(TAG, "画面破棄", "", "Viewのクリンアップ");
            ComOther.cleanupView(findViewById(R.id.lay_location_search));

        } catch (Exception ex) {
            LOG.ErrorLog(TAG, "画面破棄", ex);
        }
    }

    /**
     * ボタン押下時の処理を表すメソッド
     *
     * @param v タッチされたボタンView
     */
    public void onClick(View v) {

        try {
            EditText TxtSearchString = (EditText) findViewById(R.id.txt_search);

            // ToggleButtons are tested before the id switch, so a row button is handled here
            // whatever its id; the loop checks only the tapped button and greys the others, so the
            // row buttons act as one exclusive group.
            if (v instanceof ToggleButton) {
                // 行名検索：ボタンの文字を行名として送る
                LOG.ProcessLog(TAG, "ボタン押下", "", "「地点検索（行名）」ボタン");
                ComOther.setKeybordOff(this, TxtSearchString);
                ViewGroup LlyRowStringGroup = (ViewGroup) findViewById(R.id.LlyRowStringGroup);
                for (int i = 0; i < LlyRowStringGroup.getChildCount(); i++) {
                    ToggleButton Tgl = (ToggleButton) LlyRowStringGroup.getChildAt(i);
                    Tgl.setChecked(Tgl == v);
                    Tgl.setTextColor(Tgl == v ? Color.WHITE : Color.GRAY);
                }
                // The button's visible text becomes the row name, and the search string is null,
                // so doInBackground converts nothing.
                new asyncSearchLocation().execute(null, ((ToggleButton) v).getText().toString());

            } else {
                switch (v.getId()) {
                    case R.id.IbnSearch:
                        // 文字列検索
                        LOG.ProcessLog(TAG, "ボタン押下", "", "「検索」ボタン");
                        ComOther.setKeybordOff(this, TxtSearchString);
                        // An empty field still starts a search, with an empty search string and no
                        // row name; the row toggles keep their current checked state.
                        new asyncSearchLocation().execute(TxtSearchString.getText().toString(), null);
                        break;

                    case R.id.IbnSpeak:
                        // 音声入力
                        LOG.ProcessLog(TAG, "ボタン押下", "", "「音声」ボタン");
                        // Request code 0 ties the recognizer's answer to onActivityResult, which
                        // ignores every other code; free-form recognition is requested.
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Please Speech");
                        startActivityForResult(intent, 0);
                        break;

                    case R.id.BtnClear:
                        // クリア
                        LOG.ProcessLog(TAG, "ボタン押下", "", "「クリア」ボタン");
                        TxtSearchString.setText("");
                        break;

                    default:
                        break;
                }
            }

        } catch (Exception ex) {
            LOG.ErrorLog(TAG, "ボタン押下", ex);
        }
    }

    /**
     * 音声入力の結果取得
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            LOG.FunctionLog(TAG, "遷移先Activityからのリターン", "", "start");

            // A foreign request code, cancelled recognition or missing data ends here silently,
            // and the current list stays as it is.
            if (requestCode != 0 || resultCode != RESULT_OK || data == null) {
                return;
            }

            ArrayList<String> sResult = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first candidate is used, and a null or empty first entry is dropped rather
            // than searched. The text is also written into the search field, so a later tap on the
            // search button repeats the same query.
            if (sResult == null || sResult.size() <= 0 || sResult.get(0) == null || sResult.get(0).length() <= 0) {
                return;
            }

            // 認識した文字列で文字列検索する
            ((EditText) findViewById(R.id.txt_search)).setText(sResult.get(0));
            new asyncSearchLocation().execute(sResult.get(0), null);

            LOG.FunctionLog(TAG, "遷移先Activityからのリターン", "", "end");

        } catch (Exception ex) {
            LOG.ErrorLog(TAG, "遷移先Activityからのリターン", ex);
        }
    }

    /**
     * リストのアイテムが選択された時の処理を表すメソッド
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        try {
            LOG.FunctionLog(TAG, "リストアイテム選択", "", "start");

            // The adapter holds the ListData objects built in SearchLocation, so this is the same
            // object that is shown in the tapped row.
            ListData item = (ListData) parent.getItemAtPosition(position);
            LOG.ProcessLog(TAG, "リストアイテム選択", "", "LocationId=" + item.LocationId + ", LocationName=" + item.LocationName);

            // 呼び出し元へ選択された地点を返す（緯度経度は日本測地系）
            Bundle bundle = new Bundle();
            // These extra keys form the contract with the calling screen; WorkingHours travels as
            // an int and the coordinates as doubles, already parsed in SearchLocation.
            bundle.putString("LocationId", item.LocationId);
            bundle.putString("LocationName", item.LocationName);
            bundle.putString("LocationKana", item.LocationKana);
            bundle.putString("Address", item.Address);
            bundle.putInt("WorkingHours", item.WorkingHours);
            bundle.putDouble("Latitude", item.Latitude);
            bundle.putDouble("Longitude", item.Longitude);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            // setResult has to come before finish, because the result is delivered to the caller
            // when the activity finishes.
            setResult(RESULT_OK, intent);

            // 画面を閉じる
            this.finish();
            ActivityTransition.overridePendingTransition(this, 3);

            LOG.FunctionLog(TAG, "リストアイテム選択", "", "end");

        } catch (Exception ex) {
            LOG.ErrorLog(TAG, "リストアイテム選択", ex);
        }
    }

    /**
     * アクションバー「戻る」押下時の処理を表すメソッド
     */
    public void onActionbarBackClick() {
        super.onActionbarBackClick();
    }

    /**
     * 地点を検索して一覧データを作成する
     *
     * @param SearchString 検索文字列（読み・住所）
     * @param RowString 行名
     * @return 戻り値 true:取得成功、false:取得失敗
     */
    private boolean SearchLocation(String SearchString, String RowString) throws Exception {

        LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
        // Runs on the AsyncTask worker thread; the URL and key are read from AppSettings again on
        // every search.
        SearchLocation search = new SearchLocation(AppSettings.WebServiceUrl(), AppSettings.PlsKey());
        SearchLocation.Response response = search.Execute(SearchString, RowString);
        // On a null response or any ResultCode other than "0", the method returns false without
        // touching LocationDataList, so onPostExecute leaves the previous hits on screen and shows
        // the warning.
        if (response == null || !"0".equals(response.ResultCode)) {
            return false;
        }

        // The new list is built in a local variable and swapped in only at the end, so a failure
        // part way through leaves the old list intact.
        List<ListData> list = new ArrayList<ListData>();
        // A null LOCATION list still counts as success with zero hits, so the list becomes empty
        // and the count shows 0.
        if (response.LOCATION != null) {
            for (SearchLocation.ResponseData Location : response.LOCATION) {
                ListData item = new ListData();
                item.LocationId = Location.LocationId;
                item.LocationName = Location.LocationName;
                item.LocationKana = Location.LocationKana;
                item.Address = Location.Address;
                // WorkingHours on the response may be null; for example, a location without hours
                // is returned with WorkingHours 0.
                item.WorkingHours = (Location.WorkingHours == null) ? 0 : Location.WorkingHours;
                // Latitude and Longitude arrive as strings, and Double.parseDouble throws on null
                // or non-numeric text. That aborts the whole search through doInBackground's
                // catch, so one bad row among twenty discards all twenty and the warning is shown.
                item.Latitude = Double.parseDouble(Location.Latitude);
                item.Longitude = Double.parseDouble(Location.Longitude);
                list.add(item);
            }
        }
        LocationDataList = list;
        return true;
    }

    /*
     * @see BaseActivity#onOKClick(String)
     */
    public void onOKClick(String function) {
        super.onOKClick(function);
    }

    /*
     * @see BaseActivity#onCancelClick(String)
     */
    public void onCancelClick(String function) {
        super.onCancelClick(function);
    }

    /*
     * @see BaseActivity#onSendReportClick(String)
     */
    public void onSendReportClick(String function) {
        super.onSendReportClick(function);
    }

    /*
     * @see BaseActivity#onRebootClick(String)
     */
    public void onRebootClick(String function) {
        super.onRebootClick(function);
    }

    /**
     * 地点一覧のアダプター
     */
    private class ListAdapter extends ArrayAdapter<ListData> {

        private LayoutInflater layoutInflater;

        public ListAdapter(Context context, List<ListData> list) {
            super(context, 0, list);
            this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row is reused as it is; all three text fields are set on every call, so
            // no text from an earlier position survives.
            if (convertView == null) {
                convertView = this.layoutInflater.inflate(R.layout.act_location_search_row_data, null);
            }
            ListData item = getItem(position);
            ((TextView) convertView.findViewById(R.id.TxtLocationName)).setText(item.LocationName);
            ((TextView) convertView.findViewById(R.id.TxtLocationKana)).setText(item.LocationKana);
            ((TextView) convertView.findViewById(R.id.TxtAddress)).setText(item.Address);
            return convertView;
        }
    }

    /**
     * [asyncSearchLocation 地点検索]<br>
     * 引数1: 検索文字列、引数2: 行名（どちらか一方が null）
     */
    private class asyncSearchLocation extends AsyncTask<String, Void, Boolean> {

        /**
         * Created in onPreExecute and closed in onPostExecute; each task instance has its own
         * dialog.
         */
        private DlgProgress progressDialog = null;

        @Override
        protected void onPreExecute() {

            try {
                LOG.FunctionLog(TAG, "地点検索スレッド", "", "start");
                progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I", "", "");
                progressDialog.show(getSupportFragmentManager(), getLocalClassName());

            } catch (Exception ex) {
                LOG.ErrorLog(TAG, "地点検索スレッド", ex);
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                // params[0] is the search string and params[1] the row name, in the order given to
                // execute; only a non-null search string goes through convHanToZen before the
                // server call.
                String SearchString = params[0];
                if (SearchString != null) {
                    SearchString = ComOther.convHanToZen(SearchString, false);
                }
                // The boolean from SearchLocation is boxed into the task result; any exception,
                // from the server call or from parsing, becomes false instead.
                return SearchLocation(SearchString, params[1]);

            } catch (Exception ex) {
                LOG.ErrorLog(TAG, "地点検索スレッド", ex);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

            try {
                // The dialog is closed before the result is checked, so it goes away on failure
                // too.
                progressDialog.close();

                if (!result) {
                    ComMessage.showAlertDialog(getApplicationContext(), getSupportFragmentManager(),
                            "PD00A00010W", null).show();
                    return;
                }

                // 一覧と件数の表示
                ListView LstLocation = (ListView) findViewById(R.id.LstLocation);
                // Each search wraps the current LocationDataList in a new adapter rather than
                // notifying the old one, and setSelection(0) scrolls back to the first hit.
                LstLocation.setAdapter(new ListAdapter(ActLocationSearch.this, LocationDataList));
                LstLocation.setSelection(0);
                ((TextView) findViewById(R.id.TxtHitCount)).setText(String.valueOf(LocationDataList.size()));

                LOG.FunctionLog(TAG, "地点検索スレッド", "", "end");

            } catch (Exception ex) {
                LOG.ErrorLog(TAG, "地点検索スレッド", ex);
            }
        }
    }

    /**
     * 一覧の行データ
     */
    private class ListData {
        String LocationId;
        String LocationName;
        String LocationKana;
        String Address;
        int WorkingHours;
        double Latitude;
        double Longitude;
    }
}
