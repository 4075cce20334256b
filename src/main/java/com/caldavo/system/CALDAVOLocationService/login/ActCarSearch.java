/*
 * Shows a vehicle list fetched from the SearchCar web service and returns the tapped vehicle to
 * the calling screen. On creation, asyncInitializing loads every vehicle with an empty search
 * string, binds the list and only then attaches the search, clear and item listeners. The search
 * button runs asyncSearchCar with the typed text, which rebuilds the list and shows the hit count.
 * The clear button reruns the initial load. Both tasks build the adapter in doInBackground into
 * the shared ListAdapter field, and each task's own setLayout attaches it.
 */
package com.caldavo.system.CALDAVOLocationService.login;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ActivityTransition;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress;
import com.caldavo.system.CALDAVOLocationService.common.message.OnDialogClickListener;
import com.caldavo.system.CALDAVOLocationService.serverapi.SearchCar;

import java.util.ArrayList;
import java.util.List;

/**
 * 「車両検索」画面を表すActivity
 */
public class ActCarSearch extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        OnDialogClickListener, ComActionbar.OnActionbarClickListener {

    /**
     * Holds the adapter built by the last finished background load. Each task replaces it in
     * doInBackground, and that task's setLayout attaches it to lst_car. It is null until the first
     * load completes.
     */
    private ListAdapter ListAdapter = null;

    /**
     * アクティビティが生成されたときの入口メッソド
     *
     * @param savedInstanceState 更新状態の場合、アクティビティの状態
     */
    protected void onCreate(Bundle savedInstanceState) {

        try {
            TAG = ActCarSearch.class.getSimpleName();
            SCREEN_ID = "PLSA01040";
            SCREEN_TYPE = "SUB";

            super.onCreate(savedInstanceState);

            // アクションバーのセット
            Actionbar = new ComActionbar(this, "0");

            // レイアウトのセット
            setContentView(R.layout.act_car_search);

            // 画面表示処理を実行する
            asyncInitializing syncInitializing = new asyncInitializing();
            // Button and list listeners are attached only when this task reaches setLayout, so
            // taps made before the first load finishes have no handler.
            syncInitializing.execute();

        } catch (Exception ex) {
            // A failure here is only logged, and the activity stays open showing the bare layout.
            LOG.ErrorLog(TAG, "初期処理", ex);
        }
    }

    /**
     * アクティビティが再起動されるときの処理を表すメソッド
     *
     */
    protected void onResume() {
        super.onResume();
    }

    /**
     * アクティビティのウィンドウが生成されたときの処理を表すメソッド
     */
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * アクティビティが停止したときの処理を表すメソッド
     */
    protected void onStop() {
        super.onStop();

    }

    /**
     * アクティビティが破棄されたときの処理を表すメソッド
     */
    protected void onDestroy() {

        try {

            super.onDestroy();

            LOG.ProcessLog(TAG, "画面破棄", "", "Viewのクリンアップ");
            // Clears the views under LayCarSearch through ComOther.cleanupView once the superclass
            // has run its own teardown. Any exception is logged and not rethrown.
            ComOther.cleanupView(findViewById(R.id.LayCarSearch));

        } catch (Exception ex) {
            LOG.ErrorLog(TAG, "画面破棄", ex);
        }
    }

    /**
     * ボタン押下時の処理を表すメソッド
     *
     * @param view タッチされたボタンView
     */
    public void onClick(View view) {

        try {

            // Only IbnSearch and BtnClear are routed here, both registered in
            // asyncInitializing.setLayout. Any other id falls through to the empty default.
            switch (view.getId()) {
                case R.id.IbnSearch:
                    // 検索
                    LOG.ProcessLog(TAG, "ボタン押下", "", "「検索」ボタン");
                    SearchList();
                    break;

                case R.id.BtnClear:
                    // クリア
                    LOG.ProcessLog(TAG, "ボタン押下", "", "「クリア」ボタン");
                    ClearList();
                    break;
                default:
            }

        } catch (Exception ex) {
            // Errors from starting either task are logged here rather than shown to the user.
            LOG.ErrorLog(TAG, "ボタン押下", ex);
        }
    }

    /**
     * [SearchList処理スレッド]<br>
     * 「検索」ボタン押下時の処理を実行する。<br>
     *
     * @throws Exception
     */
    private void SearchList() throws Exception {

        try {

            // 入力された検索文字列を取得
            EditText et = findViewById(R.id.txt_search);
            // The text is read on the UI thread and handed to the task as its only parameter. An
            // empty field sends an empty string, which fetches the same full list as the initial
            // load.
            String SearchString = et.getText().toString();

            // 検索実行のため先にキーボードを隠す
            ComOther.setKeybordOff(this, (EditText) findViewById(R.id.txt_search));

            LOG.ProcessLog(TAG, "データ検索スレッドの呼び出し", "", "");
            // 各画面情報更新処理を別スレッドで実行する
            asyncSearchCar syncSearchCar = new asyncSearchCar();
            syncSearchCar.execute(SearchString);

        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * [ClearList処理スレッド]<br>
     * 「クリア」ボタン押下時の処理を実行する。<br>
     *
     * @throws Exception
     */
    private void ClearList() throws Exception {

        try {
            LOG.ProcessLog(TAG, "データ検索スレッドの呼び出し", "", "");

            // 各画面情報更新処理を別スレッドで実行する
            asyncInitializing syncInitializing = new asyncInitializing();
            // Clearing does not filter locally. It repeats the full web request, empties the
            // search field and hides the hit count through asyncInitializing.setLayout.
            syncInitializing.execute();

        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 子Activityが終了してきたときの戻り処理を実行する。<br>
     *
     * @param requestCode リクエスト元の画面
     * @param resultCode 戻ってきた画面での処理結果
     * @param data 戻ってきた画面で選択された情報
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            // Nothing is done with the returned result; only start and end are logged.
            LOG.FunctionLog(TAG, "遷移先Activityからのリターン", "", "start");
            LOG.FunctionLog(TAG, "遷移先Activityからのリターン", "", "end");

        } catch (Exception ex) {
            LOG.ErrorLog(TAG, "遷移先Activityからのリターン", ex);
        }

    }

    /**
     * リストのアイテムが選択された時の処理を表すメソッド
     *
     * @param parent アイテムが選択されたListView
     * @param view 選択されたアイテムのView
     * @param position 選択されたアイテムの位置
     * @param id 選択されたアイテムのID
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        try {
            LOG.FunctionLog(TAG, "リストアイテム選択", "", "start");

            // 選択されたデータを取得
            String CarId = ((TextView) view.findViewById(R.id.TxtCarId)).getText().toString();
            String CarName = ((TextView) view.findViewById(R.id.TxtCarName)).getText().toString();
            String CarNo = ((TextView) view.findViewById(R.id.TxtCarNo)).getText().toString();
            LOG.ProcessLog(TAG, "リストアイテム選択", "", "CarId=" + CarId + ", CarName=" + CarName + ", CarNo=" + CarNo);

            // 画面とパラメータを設定
            Intent intent = new Intent();

            // パラメータを設定
            Bundle bundle = new Bundle();
            bundle.putString("CarId", CarId);
            bundle.putString("CarName", CarName);
            bundle.putString("CarNo", CarNo);
            intent.putExtras(bundle);
            // setResult runs before finish so the caller receives RESULT_OK with CarId, CarName
            // and CarNo in its extras.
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
     * ListAdaper用データリストを取得する。<br>
     *
     * @param SearchString 検索文字列
     * @return 車両ListAdapterのデータリスト
     */
    private List<ListData> getListData(String SearchString) throws Exception {

        List<ListData> listData = new ArrayList<>();

        try {
            // 半角カナを全角カナに変更
            String searchString = "";
            // A null argument becomes an empty string, so SearchCar is always called with either
            // the converted text or an empty string.
            if (SearchString != null) {
                searchString = ComOther.convHanToZen(SearchString, false);
            }

            // WebAPI部分 車両検索コールし一覧データを取得
            LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
            SearchCar searchCar = new SearchCar(AppSettings.WebServiceUrl(), AppSettings.PlsKey());
            SearchCar.Response response = searchCar.Execute(searchString);
            // 正常応答の場合、一覧データを作成
            if (response != null && response.ResultCode.equals("0")) {
                for (SearchCar.ResponseData Car : response.CAR) {
                    ListData item = new ListData();
                    item.CarId = Car.CarId;
                    item.CarName = Car.CarName;
                    item.CarNo = Car.CarNo;
                    item.GroupName = Car.GroupName;
                    listData.add(item);
                }
            }

        } catch (Exception ex) {
            throw ex;
        }

        return listData;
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

    private class ListAdapter extends ArrayAdapter<ListData> {

        // レイアウト生成用インターフェイス
        private LayoutInflater layoutInflater;

        /**
         * コンストラクタ<br>
         * 画面上のリストとの紐づけを行う。<br>
         *
         * @param context        コンテキスト情報
         * @param textViewId     レイアウトファイル指定
         * @param list           リスト情報
         */
        public ListAdapter(Context context, int textViewId, List<ListData> list) {

            // Both tasks pass 0 as the resource id. It is not used for rows, because getView
            // inflates act_car_search_row_data itself and never calls the superclass getView.
            super(context, textViewId, list);

            // レイアウト生成用インターフェイスの取得
            this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * リスト表示を行う。<br>
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused as they are, and all four text fields are overwritten for
            // each position, so no value from an earlier row stays visible. On a failure the error
            // is logged and the row is returned without being filled.
            try {

                // 表示行のデータを取得
                final ListData item = getItem(position);

                // Viewが未生成の場合はここで生成する
                if (convertView == null) {
                    // データ表示のViewを取得(act_car_search_row_data.xml)
                    convertView = this.layoutInflater.inflate(R.layout.act_car_search_row_data, null);
                }

                // 車両ID
                ((TextView) convertView.findViewById(R.id.TxtCarId)).setText(item.CarId);
                // 車両名称
                ((TextView) convertView.findViewById(R.id.TxtCarName)).setText(item.CarName);
                // グループ名
                ((TextView) convertView.findViewById(R.id.txt_group_name)).setText(item.GroupName);
                // 車番号
                ((TextView) convertView.findViewById(R.id.TxtCarNo)).setText(item.CarNo);


            } catch (Exception ex) {
                LOG.ErrorLog(TAG, "検索行名アダプタークラス", ex);
            }

            // 作成した行のViewを返す
            return convertView;

        }

    }

    /**
     * [asyncSearchCar 車両検索]<br>
     * 検索処理を非同期スレッドで実行する。<br>
     */
    private class asyncSearchCar extends AsyncTask<String, Void, Boolean> {

        private String SearchString = null;
        private DlgProgress progressDialog = null;

        @Override
        protected void onPreExecute() {

            try {
                LOG.FunctionLog(TAG, "車両検索スレッド", "", "start");

                // Progress Dialogを表示
                progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I", "", "");
                // The dialog is shown before doInBackground starts and is closed in the finally
                // block of onPostExecute.
                progressDialog.show(getSupportFragmentManager(), ActCarSearch.this.getLocalClassName());

            } catch (Exception ex) {
                LOG.ErrorLog(TAG, "車両検索スレッド", ex);
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                // 検索条件の取得
                SearchString = params[0];

                // 取得したデータをリスト行に設定
                ListAdapter = new ListAdapter(ActCarSearch.this, 0, getListData(SearchString));

                // Automatic notifyDataSetChanged after add, remove or clear is turned off. The
                // adapter receives its full list at construction, and nothing here changes it
                // afterwards.
                ListAdapter.setNotifyOnChange(false);

            } catch (Exception ex) {
                LOG.ErrorLog(TAG, "車両検索スレッド", ex);
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // This runs even when the background step failed. In that case the screen is left
            // as it was and no hit count is updated.
            try {
                LOG.FunctionLog(TAG, "車両検索スレッド", "", "start");

                if (result) {
                    LOG.ProcessLog(TAG, "レイアウトの設定", "", "");
                    // 画面表示設定処理
                    setLayout();
                }
                LOG.FunctionLog(TAG, "車両検索スレッド", "", "end");

            } catch (Exception ex) {
                LOG.ErrorLog(TAG, "車両検索スレッド", ex);
            } finally {
                // Dialog表示を停止
                progressDialog.close();
            }
        }

        /**
         * スレッド結果を画面に反映する。
         *
         * @throws Exception
         */
        private void setLayout() throws Exception {

            try {
                // 結果リストの設定
                ListView ListView = findViewById(R.id.lst_car);
                ListView.setAdapter(ListAdapter);
                // Scrolls back to the first row so a new search does not keep the previous scroll
                // position.
                ListView.setSelection(0);

                // 検索結果件数の表示
                LinearLayout laySearchResult = findViewById(R.id.txt_search_result);
                laySearchResult.setVisibility(View.VISIBLE);
                // 全ての件数を取得
                int allcnt = ListView.getCount();
                // 検索結果の件数表示
                ((TextView) findViewById(R.id.TxtHitCount)).setText(String.valueOf(allcnt));

            } catch (Exception ex) {
                throw ex;
            }
        }
    }

    /**
     * [asyncInitializing 初期表示]<br>
     * 初期表示処理を非同期スレッドで実行する。<br>
     *
     */
    private class asyncInitializing extends AsyncTask<Void, Void, Boolean> {

        private DlgProgress progressDialog = null;

        @Override
        protected void onPreExecute() {

            try {
                LOG.FunctionLog(TAG, "初期表示スレッド", "", "start");

                // Progress Dialogを表示
                progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I", "", "");
                progressDialog.show(getSupportFragmentManager(), ActCarSearch.this.getLocalClassName());

            } catch (Exception ex) {
                LOG.ErrorLog(TAG, "初期表示スレッド", ex);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // 取得したデータをリスト行に設定
                // 初期は全車両を表示
                ListAdapter = new ListAdapter(ActCarSearch.this, 0, getListData(""));
                ListAdapter.setNotifyOnChange(false);

            } catch (Exception ex) {
                LOG.ErrorLog(TAG, "初期表示スレッド", ex);
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Unlike asyncSearchCar, the result flag is not checked here. setLayout and the action
            // bar also run after a failed load, attaching whatever ListAdapter currently holds.
            try {
                LOG.ProcessLog(TAG, "レイアウトの設定", "", "");
                // 画面表示設定処理
                setLayout();

                // アクションバーの表示
                Actionbar.showActionbar(getResources().getString(R.string.CarSearch), "1", "0", "0");

                LOG.FunctionLog(TAG, "初期表示スレッド", "", "end");

            } catch (Exception ex) {
                LOG.ErrorLog(TAG, "初期表示スレッド", ex);
            } finally {
                // Dialog表示を停止
                progressDialog.close();
            }
        }

        /**
         * スレッド結果を画面に反映する。
         *
         * @throws Exception
         */
        private void setLayout() throws Exception {

            try {
                // 画面部品のデザイン
                LinearLayout laySearchResult = findViewById(R.id.txt_search_result);

                EditText Edit = findViewById(R.id.txt_search);
                // Emptying the field makes the next search start from blank text, matching the
                // full list now shown.
                Edit.setText("");

                // The hit count stays hidden after an initial or cleared load and reappears only
                // in asyncSearchCar.setLayout.
                laySearchResult.setVisibility(View.GONE);

                // 結果リストの設定
                ListView ListView = findViewById(R.id.lst_car);
                ListView.setAdapter(ListAdapter);
                // Listeners are reassigned on every clear. Each setter replaces the previous
                // listener, so no handler is added twice.
                ListView.setOnItemClickListener(ActCarSearch.this);

                // 「検索」ボタンの設定
                ImageButton IbnSearch = findViewById(R.id.IbnSearch);
                IbnSearch.setOnClickListener(ActCarSearch.this);

                // 「クリア」ボタンの設定
                Button BtnClear = findViewById(R.id.BtnClear);
                BtnClear.setOnClickListener(ActCarSearch.this);


            } catch (Exception ex) {
                throw ex;
            }
        }
    }

    /**
     * Plain holder for one vehicle row, copied field by field from SearchCar.ResponseData in
     * getListData. GroupName is only displayed, never returned to the caller.
     */
    public class ListData {
        String CarId;
        String CarName;
        String CarNo;
        String GroupName;
    }

}
