/*
 * Lets the user pick a user from a list fetched from a web service, and hands the pick back to the
 * calling screen. onCreate only starts asyncInitializing, which loads the full list for row name
 * "全" in the background; its onPostExecute then sets the layout, wires the controls and fills the
 * row-name list, so no views exist until that task finishes. Later searches run asyncSearchUser,
 * whether by a toggle's row name, by typed text or by speech. Its background step calls SearchUser
 * to replace one of the two list fields, and its UI step refills the matching adapter and shows
 * that list's panel. Tapping a non-header row ends the activity with GroupId, UserId and the name
 * in the result Intent.
 */
package com.caldavo.system.CALDAVOLocationService.login;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.ComMessage;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress;
import com.caldavo.system.CALDAVOLocationService.common.message.OnDialogClickListener;
import com.caldavo.system.CALDAVOLocationService.serverapi.SearchUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for buttons, list rows, message dialogs and the action bar; the dialog
 * and action-bar callbacks only forward to BaseActivity.
 */
public class ActUserSearch extends BaseActivity implements
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        OnDialogClickListener,
        ComActionbar.OnActionbarClickListener{

    // 継承元の設定
    // OnClickListener ボタンクリックイベント
    // AdapterView.OnItemClickListener ListViewの項目クリックイベント

    private clsUserRowStringAdapter UserRowStringAdapter;

    /**
     * Null until the first search-string result reaches setUserData, which creates it then and
     * refills it on later results.
     */
    private clsUserSearchStringAdapter UserSearchStringAdapter;

    /**
     * Rows for the row-name list, header rows included; SearchUser assigns a new list here on each
     * successful row-name fetch, and setUserData copies it into the adapter.
     */
    List<clsUserListData> UserRowStringDataList = new ArrayList<clsUserListData>();

    /**
     * Rows for the search-string list, which never contains header rows; replaced by SearchUser on
     * each successful text or speech search.
     */
    List<clsUserListData> UserSearchStringDataList = new ArrayList<clsUserListData>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            // 履歴管理用 TAG へ クラス名を設定する
            TAG = ActUserSearch.class.getSimpleName();

            // 画面IDを設定する
            SCREEN_ID = "PLSA01030";      // 担当者検索

            // 画面種別を設定する
            SCREEN_TYPE = "SUB";

            // Runs after TAG, SCREEN_ID and SCREEN_TYPE are assigned, so those values are already
            // set when BaseActivity's onCreate runs.
            super.onCreate(savedInstanceState);

            // アクションバーの生成
            Actionbar = new ComActionbar(this, "0");

            // 画面初期化（非同期）
            new ActUserSearch.asyncInitializing().execute();

        } catch (Exception err) {
            // Errors are logged and not rethrown, so the activity keeps running.
            LOG.ErrorLog(TAG, "初期処理", err);

        }
    }

    /**
     * プロセス再アクティベート
     */
    @Override
    protected void onResume() {

        // 親のonResumeを実行
        super.onResume();
    }

    @Override
    public void onAttachedToWindow() {

        // 親のonAttachedToWindowを実行
        super.onAttachedToWindow();
    }

    /**
     * プロセス・オーバーレイ
     */
    @Override
    protected void onStop() {

        // 親のonStopを実行
        super.onStop();
    }

    /**
     * 画面破棄
     */
    @Override
    protected void onDestroy() {

        // The view tree under lay_user_search is handed to ComOther.cleanupView only after
        // super.onDestroy has run.
        try {
            // 親のonDestroyを実行
            super.onDestroy();

            // ログ出力
            LOG.ProcessLog(TAG, "画面破棄", "", "Viewのクリンアップ");

            // Viewのクリンアップ
            ComOther.cleanupView(findViewById(R.id.lay_user_search));

        } catch (Exception err) {
            LOG.ErrorLog(TAG, "画面破棄", err);
        }
    }

    /**
     * ボタンクリックイベント処理
     */
    public void onClick(View v) {

        try {
            // ToggleButtons are tested by type before the id switch, so every toggle in the
            // row-name group starts a row-name search, whatever its id.
            if (v instanceof ToggleButton) {
                // ログ出力
                LOG.ProcessLog(TAG, "ボタン押下", "", "「担当者検索（行名）」ボタン");

                //画面処理 担当者検索（行名）
                searchRowStringUser(v);

            } else {
                // The ids handled below are the buttons that setLayout registers; clicks from any
                // other view fall to default and do nothing.
                switch (v.getId()) {

                    case R.id.BtnClear:

                        // ログ出力
                        LOG.ProcessLog(TAG, "ボタン押下", "", "「クリア」ボタン");

                        //画面処理 クリア
                        clearSearch();

                        break;

                    // An empty text box still yields a non-null string, so pressing search with no
                    // text takes the search-string path, not the row-name path.
                    case R.id.IbnSearch:

                        // ログ出力
                        LOG.ProcessLog(TAG, "ボタン押下", "", "「検索」ボタン");

                        //画面処理 担当者検索
                        searchSearchStringUser();

                        break;

                    case R.id.IbnSpeak:

                        // ログ出力
                        LOG.ProcessLog(TAG, "ボタン押下", "", "「音声」ボタン");

                        //画面処理 音声入力
                        speakSearchString();

                        break;

                    default:
                        break;
                }
            }

        } catch (Exception err) {
            // Exceptions rethrown by the helper methods end here and are only logged.
            LOG.ErrorLog(TAG, "ボタン押下", err);
        }
    }

    /**
     *  画面処理 担当者検索（行名）
     * @throws Exception 例外処理
     */
    private void searchRowStringUser(View v) throws Exception {

        // Sends a null search string with the toggle's current text as the row name. The null
        // first element is what later steers SearchUser, setIndex, setUserData and
        // changeDispVisible to the row-name list.
        try {
            try {
                EditText TxtSearchString = (EditText)findViewById(R.id.txt_search);

                // キーボードの非表示
                ComOther.setKeybordOff(this, TxtSearchString);

                // 引数1: SearchString （null）
                String SearchString = null;

                // 引数2: RowString （チェックされているボタンのテキスト値）
                String RowString = ((ToggleButton)v).getText().toString();

                // Argument order is fixed: index 0 is the search string and index 1 the row name,
                // as doInBackground reads them.
                String[] args = new String[]{SearchString, RowString};

                // 担当者検索
                // ログ出力
                LOG.ProcessLog(TAG, "担当者検索スレッドの呼び出し", "", "");

                // 担当者検索スレッド
                new asyncSearchUser().execute(args);

                // すべての検索ボタンのチェックを外す
                // チェックされているボタンのチェックを付ける
                changeToggleButtonCheckedChange(v);

            } catch (Exception e) {
                // The nested try blocks add no handling of their own; the exception goes on to
                // onClick's catch.
                throw e;
            }
        } finally {
        }
    }

    /**
     * チェックされているボタンのチェックを付ける
     * @param v ToggleButton
     */
    private void changeToggleButtonCheckedChange(View v) throws Exception {

        try {
            try {

                ViewGroup LlyRowStringGroup = (ViewGroup)findViewById(R.id.LlyRowStringGroup);

                // Makes the toggles act as one radio group. Only the clicked view ends up checked
                // with white text, and every other ToggleButton in LlyRowStringGroup is unchecked
                // with gray text; children that are not toggles are left alone.
                for(int i = 0; i < LlyRowStringGroup.getChildCount(); i++ ) {

                    if (LlyRowStringGroup.getChildAt(i) instanceof ToggleButton) {

                        // Compares by reference, so only the exact view passed in from onClick
                        // counts as selected.
                        if(LlyRowStringGroup.getChildAt(i) == v) {
                            ((ToggleButton)LlyRowStringGroup.getChildAt(i)).setChecked(true);
                            ((ToggleButton)LlyRowStringGroup.getChildAt(i)).setTextColor(Color.WHITE);
                        } else {
                            ((ToggleButton)LlyRowStringGroup.getChildAt(i)).setChecked(false);
                            ((ToggleButton)LlyRowStringGroup.getChildAt(i)).setTextColor(Color.GRAY);
                        }
                    }
                }

            } catch (Exception e) {
                throw e;
            }
        } finally {
        }
    }

    /**
     *  画面処理 担当者検索
     * @throws Exception 例外処理
     */
    private void searchSearchStringUser() throws Exception {

        // Reads the text before hiding the keyboard and sends it with a null row name; any
        // conversion of the text happens later in doInBackground, not here.
        try {
            try {

                // 検索文字列
                EditText TxtSearchString = (EditText)findViewById(R.id.txt_search);

                // 検索文字列
                String SearchString = TxtSearchString.getText().toString();

                // キーボードの非表示
                ComOther.setKeybordOff(this, TxtSearchString);

                // 引数1: SearchString （検索文字列）
                // 引数2: RowString （null）
                String[] args = new String[]{SearchString, null};

                // 担当者検索スレッドの呼び出し
                // ログ出力
                LOG.ProcessLog(TAG, "担当者検索スレッドの呼び出し", "", "");

                // 担当者検索スレッド
                new asyncSearchUser().execute(args);

            } catch (Exception e) {
                throw e;
            }
        } finally {
        }
    }

    /**
     *  画面処理 音声入力
     * @throws Exception 例外処理
     */
    private void speakSearchString() throws Exception {

        // Starts speech recognition with request code 0; onActivityResult takes the recognized
        // text and runs the same search-string path as the search button.
        try {
            try {
                // 音声入力
                // インテントとして「ACTION_RECOGNIZE_SPEECH」を生成
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

                // 言語モデルを設定
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

                // プロンプトを設定
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Please Speech");

                //音声認識インテント起動
                startActivityForResult(intent, 0);

            } catch (Exception e) {
                throw e;
            }
        } finally {
        }
    }

    /**
     * 検索状態のクリア処理
     * @throws Exception 例外処理
     */
    private void clearSearch() throws Exception {

        try {
            try {

                // ログ出力
                LOG.ProcessLog(TAG, "検索状態のクリア処理", "", "");

                // Each local holds the layout with the other one's id. By id, the effect is that
                // LlyRowString becomes visible and LlySearchString is hidden, which returns the
                // screen to the row-name list.
                LinearLayout LlySearchString = (LinearLayout)findViewById(R.id.LlyRowString);
                LinearLayout LlyRowString = (LinearLayout)findViewById(R.id.LlySearchString);

                //（１）一覧をクリア（行名）に切り替える
                LlySearchString.setVisibility(View.VISIBLE);
                LlyRowString.setVisibility(View.GONE);

                //（２）検索文字列をクリアする
                EditText TxtSearchString = (EditText)findViewById(R.id.txt_search);
                // Only the text box is cleared; neither list's data nor the toggle checks are
                // reset.
                TxtSearchString.setText("");

            } catch (Exception e) {
                throw e;
            }
        } finally {
        }
    }

    /**
     * 音声入力の結果取得
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {

            // The early return needs both a request code other than 0 and a result other than
            // RESULT_OK. If either one matches, execution continues and depends on the null checks
            // that follow.
            try {
                // ログ出力
                LOG.FunctionLog(TAG, "遷移先Activityからのリターン", "", "start");

                //音声入力時以外は処理しない
                if (requestCode != 0 && resultCode != RESULT_OK) {
                    return;
                }

                // Without an Intent there are no results to read, so nothing is searched.
                if (data == null) {
                    return;
                }

                //入力結果の取得
                ArrayList<String> sResult = data.getStringArrayListExtra(
                        RecognizerIntent.EXTRA_RESULTS);


                String SearchString = null;
                // Only the first candidate in EXTRA_RESULTS is used; a missing or empty list
                // leaves SearchString null.
                if (sResult != null  && sResult.size() > 0) {
                    SearchString = sResult.get(0);
                }

                // Null or empty speech text stops here, leaving the text box and both lists
                // unchanged.
                if (SearchString == null || SearchString.length() <= 0) {
                    return;
                }

                EditText TxtSearchString = (EditText)findViewById(R.id.txt_search);

                // テキストの設定
                TxtSearchString.setText(SearchString);

                // Same argument shape as the search button uses: the recognized text as the search
                // string and a null row name.
                String[] args = new String[]{SearchString, null};

                // 担当者検索
                // ログ出力
                LOG.ProcessLog(TAG, "担当者検索スレッドの呼び出し", "", "");

                // 担当者検索スレッド
                new asyncSearchUser().execute(args);

                // ログ出力
                LOG.FunctionLog(TAG, "遷移先Activityからのリターン", "", "end");

            } catch (Exception err) {
                // 例外処理
                LOG.ErrorLog(TAG, "遷移先Activityからのリターン", err);
            }
        } finally {
        }
    }

    /**
     * リストの行が選択された場合
     */
    @Override
    public void onItemClick(AdapterView<?> parent,
                            android.view.View view, int position, long id) {

        try {

            try {

                // ログ出力
                LOG.FunctionLog(TAG, "一覧の項目選択", "", "start");

                // コンテキストに選択されたListViewの情報を取得しておく
                clsUserListData UserListData = null;

                // 選択ListView取得
                switch (parent.getId()) {

                    // 行名
                    case R.id.LstRowStringUser:

                        ListView LstRowStringUser = (ListView) parent;
                        UserListData = (clsUserListData) LstRowStringUser.getItemAtPosition(position);
                        break;

                    // 検索文字列
                    case R.id.LstSearchStringUser:

                        ListView LstSearchStringUser = (ListView) parent;
                        UserListData = (clsUserListData) LstSearchStringUser.getItemAtPosition(position);
                        break;

                    default:
                        break;
                }

                // ヘッダ行の場合
                if (UserListData.IndexRow == true) {

                    // 処理しない
                    return;
                }

                //引数格納
                Intent intent = new Intent();

                // データの格納
                Bundle data = new Bundle();
                // Header rows have already been rejected, so these values come from a server row.
                // The keys are GroupId, UserId and USerName, spelled as here, and the result is
                // set with code 0; the caller must read them with the same keys.
                data.putString("GroupId", UserListData.GroupId);
                data.putString("UserId", UserListData.UserId);
                data.putString("USerName", UserListData.UserName);

                // 引数格納
                intent.putExtras(data);

                // ログ出力
                LOG.ProcessLog(TAG, "遷移元画面に戻る　GroupId=", "", UserListData.GroupId +  ", UserId=" + UserListData.UserId + ", UserName=" + UserListData.UserName );

                // 遷移元画面に結果を返す
                setResult(0, intent);

                // アクティビティの終了
                finish();

                // ログ出力
                LOG.FunctionLog(TAG, "一覧の項目選択", "", "start");

            } catch (Exception err) {
                // 例外処理
                LOG.ErrorLog(TAG, "一覧の項目選択", err);

            }
        } finally {
        }
    }

    /**
     * アクションバーの「＜　戻る」がクリックされたイベント
     */
    @Override
    public void onActionbarBackClick() {
        // Back handling is left entirely to BaseActivity.
        super.onActionbarBackClick();
    }

    /**
     * 担当者マスタから一覧リストを取得する
     * @param SearchString 検索に使用する文字列
     * @param RowString 検索に使用する行名
     * @return 戻り値 true:取得成功、false:取得失敗
     * @throws Exception 例外処理
     */
    private boolean SearchUser(String SearchString, String RowString) throws Exception {

        // Stays false unless the service answers with ResultCode "0".
        boolean Result = false;

        try {

            try {

                // WEBへアクセス
                SearchUser search = new SearchUser(AppSettings.WebServiceUrl(), AppSettings.PlsKey());

                // A blocking web call. SearchUser is called only from the doInBackground of the
                // two tasks, so it always runs off the UI thread.
                SearchUser.Response response = search.Execute(SearchString, RowString);

                // A null response or any other ResultCode counts as failure and leaves both list
                // fields untouched. On success, a non-null SearchString (even an empty one) writes
                // UserSearchStringDataList; a null one writes UserRowStringDataList.
                if (response != null && response.ResultCode.equals("0")) {

                    clsUserListData clsUserListData;

                    // 表示リストの生成
                    List<clsUserListData> clsUserListDataList = new ArrayList<clsUserListData>();

                    // Each server row becomes a non-header clsUserListData, kept in the order
                    // returned; setIndex groups headers by walking that order.
                    for (SearchUser.ResponseData responseData : response.USER) {

                        clsUserListData = new clsUserListData();

                        clsUserListData.UserId = responseData.UserId;
                        clsUserListData.UserName = responseData.UserName;
                        clsUserListData.UserKana = responseData.UserKana;
                        clsUserListData.GroupId = responseData.GroupId;
                        clsUserListData.GroupName = responseData.GroupName;
                        clsUserListData.IndexRow = false;

                        clsUserListDataList.add(clsUserListData);
                    }

                    // インデックス ADD
                    clsUserListDataList = setIndex(SearchString, RowString, clsUserListDataList);

                    // 検索文字列の場合
                    if (SearchString != null) {

                        // 一覧リストの設定（検索文字列）
                        UserSearchStringDataList = clsUserListDataList;

                    } else {

                        // 行名の場合
                        // 一覧リストの設定（行名）
                        UserRowStringDataList = clsUserListDataList;
                    }

                    // 成功の場合
                    Result = true;

                } else {

                    // 失敗の場合
                    Result = false;
                }

            } catch (Exception err) {
                throw err;
            }

        } finally {
        }

        // True only after one of the list fields has been replaced; the caller rebuilds the
        // matching adapter afterwards on the UI thread.
        return Result;
    }

    /**
     * インデックス文字の追加
     * @param SearchString 検索に使用する文字列
     * @param RowString 検索に使用する行名
     * @param clsUserListDataList 表示リスト
     * @return 戻り値 インデックス文字追加後のリスト
     * @throws Exception 例外処理
     */
    private List<clsUserListData> setIndex(String SearchString, String RowString, List<clsUserListData> clsUserListDataList) throws Exception {

        try {

            try {
                // 行名の場合、インデックス行を追加する
                if (SearchString == null) {
                    // oldData holds the last header inserted, not the last user row, so each user
                    // row is compared with the letter of the current group.
                    clsUserListData oldData = null;

                    // size() is read again on every pass because headers are inserted inside the
                    // loop. An insert at i shifts the user row to i+1, which the next pass visits
                    // and finds matching. Example with readings かとう, がもう, きむら: i=0 adds a header
                    // holding "かとう"; i=1 and i=2 both normalize to か and add nothing; i=3 sees き
                    // and inserts header "き" before きむら; i=4 matches. Result: header, かとう, がもう,
                    // header, きむら.
                    for (int i = 0; i < clsUserListDataList.size(); i++) {

                        // The first row always gets a header. That header stores the whole reading
                        // without ReplaceIndexValue, so the adapter shows its raw first character,
                        // for example が for がもう.
                        if (oldData == null) {
                            clsUserListData newData = new clsUserListData();
                            newData.UserKana = clsUserListDataList.get(i).UserKana;
                            newData.IndexRow = true;

                            clsUserListDataList.add(i, newData);

                            oldData = clsUserListDataList.get(i);

                        } else {

                            // A null or empty reading compares as a single space, so a run of rows
                            // without a reading shares one header whose letter is a space.
                            String OldIndex = " ";
                            if (oldData.UserKana != null && oldData.UserKana.length() > 0) {
                                OldIndex = oldData.UserKana.substring(0, 1);
                                OldIndex = ReplaceIndexValue(OldIndex);
                            }

                            String NewIndex = " ";
                            if (clsUserListDataList.get(i).UserKana != null && clsUserListDataList.get(i).UserKana.length() > 0) {
                                NewIndex = clsUserListDataList.get(i).UserKana.substring(0, 1);
                                NewIndex = ReplaceIndexValue(NewIndex);
                            }

                            // A header is inserted only when the normalized letter changes, and
                            // this header stores the normalized letter, not the reading.
                            if (!OldIndex.equals(NewIndex)) {
                                clsUserListData newData = new clsUserListData();
                                newData.UserKana = NewIndex;
                                newData.IndexRow = true;

                                clsUserListDataList.add(i, newData);

                                oldData = clsUserListDataList.get(i);
                            }
                        }

                    }
                }

                // For search-string results (SearchString non-null) the list comes back unchanged,
                // with no headers.
                return clsUserListDataList;

            } catch (Exception e) {
                throw e;
            }

        } finally {

        }
    }

    /**
     * インデックス文字の置き換え
     * @param Kana 読み
     * @return 読みの先頭の文字
     * @throws Exception 例外処理
     */
    private String ReplaceIndexValue(String Kana) throws Exception {

        // Folds the voiced and semi-voiced hiragana of the か, さ, た and は rows into their plain
        // kana, for example が to か and ぽ to ほ. Any other character, including katakana and
        // letters, is returned as given. Both callers pass a one-character substring and never
        // null.
        try {

            // 濁音・半濁音は清音に置き換え、それ以外はそのまま
            // か行
            if (Kana.equals("か") || Kana.equals("が")) {
                Kana = "か";

            // き行
            } else if(Kana.equals("き") || Kana.equals("ぎ")) {
                Kana = "き";

                // く行
            } else if(Kana.equals("く") || Kana.equals("ぐ")) {
                Kana = "く";

                // け行
            } else if(Kana.equals("け") || Kana.equals("げ")){
                Kana = "け";

                // こ行
            } else if(Kana.equals("こ") || Kana.equals("ご")) {
                Kana = "こ";

                // さ行
            } else if(Kana.equals("さ") || Kana.equals("ざ")) {
                Kana = "さ";

                // し行
            } else if(Kana.equals("し") || Kana.equals("じ")){
                Kana = "し";

                // す行
            } else if(Kana.equals("す") || Kana.equals("ず")){
                Kana = "す";

                // せ行
            } else if(Kana.equals("せ") || Kana.equals("ぜ")){
                Kana = "せ";

                // そ行
            } else if(Kana.equals("そ") || Kana.equals("ぞ")){
                Kana = "そ";

                // た行
            } else if(Kana.equals("た") || Kana.equals("だ")) {
                Kana = "た";

                // ち行
            } else if(Kana.equals("ち") || Kana.equals("ぢ")) {
                Kana = "ち";

                // つ行
            } else if(Kana.equals("つ") || Kana.equals("づ")){
                Kana = "つ";

                // て行
            } else if(Kana.equals("て") || Kana.equals("で")){
                Kana = "て";

                // と行
            } else if(Kana.equals("と") || Kana.equals("ど")) {
                Kana = "と";

                // は行
            } else if(Kana.equals("は") || Kana.equals("ば") || Kana.equals("ぱ")) {
                Kana = "は";

                // ひ行
            } else if(Kana.equals("ひ") || Kana.equals("び") || Kana.equals("ぴ")) {
                Kana = "ひ";

                // ふ行
            } else if(Kana.equals("ふ") || Kana.equals("ぶ") || Kana.equals("ぷ")) {
                Kana = "ふ";

                // へ行
            } else if(Kana.equals("へ") || Kana.equals("べ") || Kana.equals("ぺ")) {
                Kana = "へ";

                // ほ行
            } else if(Kana.equals("ほ") || Kana.equals("ぼ") || Kana.equals("ぽ")){
                Kana = "ほ";
            }

            return Kana;

        } catch (Exception e) {
            throw e;
        }
        finally {
        }
    }

    /**
     * 担当者一覧リストの設定
     * @param SearchString 検索文字列
     * @param RowString 行
     * @throws Exception 例外処理
     */
    private void setUserData(String SearchString, String RowString) throws Exception{

        // Runs on the UI thread from the tasks' onPostExecute. A non-null SearchString selects the
        // search-string list; otherwise the row-name list is set.
        try {
            try {

                // 検索文字列に値がある場合 検索文字列リストを設定
                if(SearchString != null) {

                    // On first use the adapter is built on the current field list and attached.
                    // Later calls refill it instead, because ArrayAdapter keeps the list it was
                    // built with, while SearchUser has since put a new list in the field.
                    if (UserSearchStringAdapter == null) {

                        // 表示データの生成
                        UserSearchStringAdapter = new clsUserSearchStringAdapter(this, 0, UserSearchStringDataList);

                        //　ListViewデータの指定
                        ListView LstSearchStringUser = (ListView) findViewById(R.id.LstSearchStringUser);

                        // 表示データとListViewを関連付け
                        LstSearchStringUser.setAdapter(UserSearchStringAdapter);
                        LstSearchStringUser.setOnItemClickListener(this);

                    } else {

                        // clear() empties the adapter's own backing list; the newly fetched rows
                        // are then copied in, followed by one notifyDataSetChanged.
                        UserSearchStringAdapter.clear();
                        for (clsUserListData listdata : UserSearchStringDataList){
                            UserSearchStringAdapter.add(listdata);
                        }
                        UserSearchStringAdapter.notifyDataSetChanged();
                    }
                } else {

                    // 検索文字列、行名のどちらも値が無い場合
                    // 値が無い場合は無条件に行名リストを設定
                    // 行名リストを設定
                    if (UserRowStringAdapter == null) {

                        // 表示データの生成
                        UserRowStringAdapter = new clsUserRowStringAdapter(this, 0, UserRowStringDataList);

                        //　ListViewデータの指定
                        ListView LstRowStringUser = (ListView) findViewById(R.id.LstRowStringUser);

                        // 表示データとListViewを関連付け
                        LstRowStringUser.setAdapter(UserRowStringAdapter);
                        LstRowStringUser.setOnItemClickListener(this);

                    } else {

                        // Same refill as the search-string branch, with header rows included.
                        UserRowStringAdapter.clear();
                        for (clsUserListData listdata : UserRowStringDataList){
                            UserRowStringAdapter.add(listdata);
                        }
                        UserRowStringAdapter.notifyDataSetChanged();
                    }
                }

            } catch (Exception e) {
                throw e;
            }

        } finally {

        }
    }

    /**
     * OKボタン
     * @param	MessageNo ダイアログID
     */
    @Override
    public void onOKClick(String MessageNo) {
        // Only forwards; every dialog button keeps BaseActivity's handling.
        super.onOKClick(MessageNo);
    }

    /**
     * キャンセルボタン
     * @param	MessageNo ダイアログID
     */
    @Override
    public void onCancelClick(String MessageNo) {
        super.onCancelClick(MessageNo);
    }

    /**
     * 送信レポートボタン
     * @param	MessageNo ダイアログID
     */
    @Override
    public void onSendReportClick(String MessageNo) {
        super.onSendReportClick(MessageNo);
    }

    /**
     * 再起動ボタン
     * @param	MessageNo ダイアログID
     */
    @Override
    public void onRebootClick(String MessageNo) {
        super.onRebootClick(MessageNo);
    }


    /**
     * 担当者表示データ
     */
    public class clsUserListData {

        String UserId;

        String UserName;

        /**
         * Reading used for header letters; setIndex and the row adapter only look at its first
         * character.
         */
        String UserKana;

        String GroupId;

        String GroupName;

        /**
         * True for header rows inserted by setIndex. Such rows carry only UserKana, and
         * onItemClick ignores taps on them.
         */
        boolean IndexRow;
    }

    /*
     * 行名、検索文字列に一致する担当者リストの取得
     */
    private class asyncSearchUser extends AsyncTask<String, Void, Boolean> {

        /**
         * Filled in doInBackground and read in onPostExecute, so onPostExecute sees the converted
         * search string rather than the raw one.
         */
        private String SearchString = null;
        private String RowString = null;

        /**
         * Created in onPreExecute and closed in onPostExecute, both on the UI thread; if creating
         * it throws, the error is only logged and the field stays null.
         */
        private DlgProgress progressDialog = null;

        @Override
        protected void onPreExecute() {

            try {

                // ログ出力
                LOG.FunctionLog(TAG, "担当者検索スレッド", "", "start");

                //プログレスダイアログ表示
                progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I", "", "");

                // インジケーターを表示
                progressDialog.show(getSupportFragmentManager(), getLocalClassName());

            } catch (Exception err) {

                // 例外処理
                LOG.ErrorLog(TAG, "担当者検索スレッド", err);
            }

        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {

                // ログ出力
                LOG.ProcessLog(TAG, "WEBサービス用パラメータ取得", "", "");
                // params[0] is the search string and params[1] the row name; every caller here
                // passes exactly one of them as null.
                SearchString = params[0];
                RowString = params[1];

                // Only the search string goes through ComOther.convHanToZen; the row name is sent
                // as given.
                if (SearchString != null) {
                    SearchString = ComOther.convHanToZen(SearchString, false);
                }

                // ログ出力
                LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");

                // 担当者検索
                if (SearchUser(SearchString, RowString) == false) {

                    return false;
                }

            } catch (Exception err) {

                // 例外処理
                LOG.ErrorLog(TAG, "担当者検索スレッド", err);

                // 例外処理の場合
                return false;
            }

            // 成功の場合
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // On failure only the alert is shown; both lists and the visible panel keep what they
            // showed before.
            try {

                // ログ出力
                LOG.ProcessLog(TAG, "後処理", "", "");

                // プログレスダイアログをクローズ
                progressDialog.close();

                // 結果がfalseの場合
                if (result.equals(false)) {

                    // メッセージダイアログを表示
                    ComMessage.showAlertDialog(getApplicationContext(),
                            getSupportFragmentManager(),
                            "PD00A00010W", null).show();

                } else {

                    // リストの設定
                    setUserData(SearchString, RowString);

                    // Visibleの変更
                    changeDispVisible(SearchString, RowString);

                    // ログ出力
                    LOG.FunctionLog(TAG, "担当者検索スレッド", "", "end");
                }

            } catch (Exception err) {

                // 例外処理
                LOG.ErrorLog(TAG, "担当者検索スレッド", err);
            }
        }

        /**
         * Shows the panel of the list just refreshed and hides the other. The hit count shows the
         * number of search-string rows, while row-name searches always show 0.
         */
        private void changeDispVisible(String SearchString, String RowString) throws Exception{

            try {
                try {

                    LinearLayout LlySearchString = (LinearLayout)findViewById(R.id.LlySearchString);
                    LinearLayout LlyRowString = (LinearLayout)findViewById(R.id.LlyRowString);
                    TextView TxtHitCount = (TextView)findViewById(R.id.TxtHitCount);

                    if(SearchString != null) {

                        // 一覧（検索文字列）の表示
                        LlySearchString.setVisibility(View.VISIBLE);
                        LlyRowString.setVisibility(View.GONE);
                        TxtHitCount.setText(String.valueOf(UserSearchStringDataList.size()));

                        // 先頭行を表示
                        ListView LstSearchStringUser = (ListView) findViewById(R.id.LstSearchStringUser);
                        // setSelection(0) moves the list back to its first row, so a new result is
                        // not shown at the old scroll position.
                        LstSearchStringUser.setSelection(0);
                    } else {

                        // 一覧（行名）の表示
                        LlySearchString.setVisibility(View.GONE);
                        LlyRowString.setVisibility(View.VISIBLE);
                        TxtHitCount.setText("0");

                        // 先頭行を表示
                        ListView LstRowStringUser = (ListView) findViewById(R.id.LstRowStringUser);
                        LstRowStringUser.setSelection(0);
                    }

                } catch (Exception e) {
                    throw e;
                }
            } finally {
            }
        }
    }

    /*
     * 画面，ボタン等の初期化
     */
    private class asyncInitializing extends AsyncTask<Void, Void, Boolean> {

        private DlgProgress progressDialog = null;

        @Override
        protected void onPreExecute() {
            try {

                // ログ出力
                LOG.FunctionLog(TAG, "初期表示スレッド", "", "start");

                //プログレスダイアログ表示
                progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I", "", "");

                // インジケーターを表示
                progressDialog.show(getSupportFragmentManager(), getLocalClassName());

            } catch (Exception err) {

                // 例外処理
                LOG.ErrorLog(TAG, "初期表示スレッド", err);

            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Fetches the full list with row name "全". A failure returns false, but onPostExecute
            // still builds the screen.
            try {

                // ログ出力
                LOG.ProcessLog(TAG, "オプション機能利用可否の取得", "", "");

                // オプション機能利用可否の取得
                ComOther.getOptionUsedOnOff(getApplicationContext());

                // ログ出力
                LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");

                // 担当者一覧の取得
                if (SearchUser(null, "全") == false) {

                    // 取得異常終了
                    return false;
                }

            } catch (Exception err) {

                // 例外処理
                LOG.ErrorLog(TAG, "初期表示スレッド", err);

                // エラーの場合
                return false;
            }

            // 成功の場合
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            try {

                // The layout is set only here, after the load, so the controls exist only from
                // this point. setUserData runs even on failure, and then builds the adapter over
                // the initial empty list.
                try {

                    // ログ出力
                    LOG.ProcessLog(TAG, "プログレスダイアログの消去", "", "");

                    // プログレスダイアログをクローズ
                    progressDialog.close();


                    // 画面のレイアウトの設定
                    setLayout();

                    // Actionbarの表示
                    Actionbar.showActionbar(getResources().getString(R.string.UserSearch), "1", "0", "0");

                    // ログ出力
                    LOG.ProcessLog(TAG, "データ表示", "", "");

                    // 担当者一覧の表示
                    setUserData(null, "全");

                    // 取得が異常終了の場合
                    if(result.equals(false)){

                        // メッセージダイアログを表示
                        ComMessage.showAlertDialog(getApplicationContext(),
                                getSupportFragmentManager(),
                                "PD00A00010W", null).show();

                    } else {

                        // ログ出力
                        LOG.FunctionLog(TAG, "初期表示スレッド", "", "end");
                    }

                } catch (Exception err) {

                    // 例外処理
                    LOG.ErrorLog(TAG, "初期表示スレッド", err);
                }

            } finally {

            }
        }

        /**
         * Starts with the row-name panel shown and the search-string panel hidden. It registers
         * the activity as listener for both lists, the three buttons, and each ToggleButton that
         * is a direct child of LlyRowStringGroup.
         */
        private void setLayout() throws Exception {

            try {

                try {

                    // 画面のレイアウトの設定
                    setContentView(R.layout.act_user_search);

                    // 選択リストの非表示
                    LinearLayout LlySearchString = (LinearLayout)findViewById(R.id.LlySearchString);
                    LlySearchString.setVisibility(View.GONE);

                    // 選択リストの表示（行名）
                    LinearLayout LlyRowString = (LinearLayout)findViewById(R.id.LlyRowString);
                    LlyRowString.setVisibility(View.VISIBLE);

                    //　ListViewデータの指定
                    ListView LstSearchStringUser = (ListView) findViewById(R.id.LstSearchStringUser);
                    LstSearchStringUser.setOnItemClickListener(ActUserSearch.this);
                    ListView LstRowStringUser = (ListView) findViewById(R.id.LstRowStringUser);
                    LstRowStringUser.setOnItemClickListener(ActUserSearch.this);


                    // ImageButton
                    ImageButton BtnSearch = (ImageButton) findViewById(R.id.IbnSearch);
                    BtnSearch.setOnClickListener(ActUserSearch.this);
                    ImageButton BtnSpeak = (ImageButton) findViewById(R.id.IbnSpeak);
                    BtnSpeak.setOnClickListener(ActUserSearch.this);

                    // Button
                    Button BtnClear = (Button) findViewById(R.id.BtnClear);
                    BtnClear.setOnClickListener(ActUserSearch.this);

                    // ToggleButton
                    ViewGroup LlyRowStringGroup = (ViewGroup)findViewById(R.id.LlyRowStringGroup);

                    // Only direct children are scanned; a toggle nested in another layout inside
                    // the group would get no click listener here.
                    for(int i = 0; i < LlyRowStringGroup.getChildCount(); i++ ) {

                        if (LlyRowStringGroup.getChildAt(i) instanceof ToggleButton) {
                            ((ToggleButton)LlyRowStringGroup.getChildAt(i)).setOnClickListener(ActUserSearch.this);
                        }
                    }

                } catch (Exception e) {
                    throw e;
                }

            } finally {

            }
        }
    }

    /**
     * Backs the row-name list, where header rows and user rows are mixed.
     */
    private class clsUserRowStringAdapter extends ArrayAdapter<clsUserListData> {

        private LayoutInflater layoutInflater;


        /**
         * setUserData passes 0 as the resource id; getView inflates its own layouts, so that id is
         * never used to build rows.
         */
        public clsUserRowStringAdapter(final Context context, final int textViewResourceId, final List<clsUserListData> objects) {
            super(context, textViewResourceId, objects);

            // レイアウトインフレーター
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getViewTypeCount() {
            //　表示の種類を返す
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            try {

                try {
                    // A new row view is inflated on every call and convertView is not used;
                    // IndexRow chooses between the user-row layout and the header layout.
                    View view = null;
                    clsUserListData clsUserListData = this.getItem(position);

                    if (clsUserListData.IndexRow == false) {

                        view = layoutInflater.inflate(R.layout.act_user_search_row_data, null);

                        // 担当者IDの設定
                        ((TextView)view.findViewById(R.id.TxtUserId)).setText(clsUserListData.UserId);

                        // 担当者名の設定
                        ((TextView)view.findViewById(R.id.TxtUserName)).setText(clsUserListData.UserName);

                        // グループIDの設定
                        ((TextView)view.findViewById(R.id.TxtGroupId)).setText(clsUserListData.GroupId);

                        // グループ名の設定
                        ((TextView)view.findViewById(R.id.TxtGroupName)).setText(clsUserListData.GroupName);

                    } else {

                        view = layoutInflater.inflate(R.layout.act_user_search_row_index, null);

                        // インデックスの表示
                        TextView TxtIndex = (TextView)(view.findViewById(R.id.TxtIndex));

                        // A header shows one character: the first of UserKana, or blank when there
                        // is none.
                        if(clsUserListData.UserKana != null && clsUserListData.UserKana.length() > 0) {
                            TxtIndex.setText(clsUserListData.UserKana.substring(0, 1));
                        } else {
                            TxtIndex.setText("");
                        }
                    }

                    return view;

                } catch (Exception e) {

                    // 例外処理
                    LOG.ErrorLog(TAG, "検索行名アダプタークラス", e);

                    // On failure the error is logged and null is returned to the ListView.
                    return null;

                }
            } finally {

            }
        }
    }

    /**
     * Backs the search-string list, which never holds header rows, so one layout serves every row.
     */
    private class clsUserSearchStringAdapter extends ArrayAdapter<clsUserListData> {

        private LayoutInflater layoutInflater;


        public clsUserSearchStringAdapter(final Context context, final int textViewResourceId, final List<clsUserListData> objects) {
            super(context, textViewResourceId, objects);

            // レイアウトインフレーター
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getViewTypeCount() {
            //　表示の種類を返す
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            try {

                try {
                    View view = null;
                    clsUserListData clsUserListData = this.getItem(position);

                    // Same user-row layout and fields as the non-header branch of the row-name
                    // adapter.
                    view = layoutInflater.inflate(R.layout.act_user_search_row_data, null);

                    // 担当者IDの設定
                    ((TextView)view.findViewById(R.id.TxtUserId)).setText(clsUserListData.UserId);

                    // 担当者名の設定
                    ((TextView)view.findViewById(R.id.TxtUserName)).setText(clsUserListData.UserName);

                    // グループIDの設定
                    ((TextView)view.findViewById(R.id.TxtGroupId)).setText(clsUserListData.GroupId);

                    // グループ名の設定
                    ((TextView)view.findViewById(R.id.TxtGroupName)).setText(clsUserListData.GroupName);

                    return view;

                } catch (Exception e) {

                    // 例外処理
                    LOG.ErrorLog(TAG, "検索文字列アダプタークラス", e);

                    return null;

                }
            } finally {

            }
        }
    }
}
