/*
 * Shows one stored message and lets the user answer it, either with typed text or with accept and
 * decline buttons. The message is identified by the sender ID, send time and replier ID passed in
 * the Intent. onCreate reads those three keys and starts asyncInitializing, which loads the
 * matching T_MESSAGE row into DetailsData, sends an open notice when the message is received and
 * unopened, then builds the layout and action bar on the main thread. Clicks in onClick start
 * asyncSendReplyMessage with a reply flag; it builds a request from DetailsData plus the user's
 * answer, stores it locally, sends it through the web service and, on result code "0", marks it
 * sent and closes the screen with RESULT_OK. Both tasks share DetailsData, and the reply buttons
 * get listeners only in setLayout, after loading has succeeded.
 */
package com.caldavo.system.CALDAVOLocationService.message;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ActivityTransition;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComLog;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.ComMessage;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress;
import com.caldavo.system.CALDAVOLocationService.common.message.OnDialogClickListener;
import com.caldavo.system.CALDAVOLocationService.serverapi.SendOpenMessage;
import com.caldavo.system.CALDAVOLocationService.serverapi.SendReplyMessage;
import com.caldavo.system.CALDAVOLocationService.settings.ConstFontSize;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.TextUtils;

/**
 * <PRE>
 * メッセージ返信画面のViewControlクラスです。
 * </PRE>
 */
public class ActMessageReply extends BaseActivity
                             implements OnDialogClickListener, View.OnClickListener, ComActionbar.OnActionbarClickListener {

    //---------------------------------------------------------------------
    // Private変数
    //---------------------------------------------------------------------
	/** 送信者ユーザID */
    private String SendUserId    = null;
    /** 送信日時 */
    private String SendDatetime  = null;
    /** 返信者ユーザID */
    private String ReplyUserId   = null;
    /** メッセージ詳細データ */
    private DataMessage DetailsData = null;

    //---------------------------------------------------------------------
    // オーバーライドメソッド
    //---------------------------------------------------------------------
    
    /**
     * <PRE>
     * 生成時の初期処理を実行します。
     * </PRE>
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Any exception here is only logged, so a failure leaves the activity open without a
        // loaded layout rather than crashing it.
        try {
            // 定義初期化
            this.TAG = ActMessageReply.class.getSimpleName();
            // The screen ID is later passed to ComLog.AccessLog in the initialization task, so
            // each access log entry is tagged with this screen.
            this.SCREEN_ID   = "PLSA02040";
            this.SCREEN_TYPE = "SUB";

            // TAG, SCREEN_ID and SCREEN_TYPE are assigned before this call so they already hold
            // this screen's values while the base class's onCreate runs.
            super.onCreate(savedInstanceState);
            
            // アクションバー生成（共通部の生成を行う）
            this.Actionbar = new ComActionbar(this, "1");  //※任意のID設定

            // メッセージデータの取得（Intent）
            this.SendUserId   = getIntent().getStringExtra("SendUserId");   // 送信ユーザID：Intent
            // The three extras together are the lookup key for getDetailsData, which binds them in
            // this order to SendUserId, SendDatetime and ReplyUserId in its query.
            this.SendDatetime = getIntent().getStringExtra("SendDatetime"); // 送信日時：Intent
            this.ReplyUserId  = getIntent().getStringExtra("ReplyUserId");  // 返信ユーザID：Intent
            
            // 初期処理を実行
            new asyncInitializing().execute();
        }
        catch(Exception err) {
            // A failure while reading extras or starting the task ends here, so the initialization
            // task may never run and DetailsData stays null.
            LOG.ErrorLog(this.TAG, "初期処理", err);
        }
    }

    /**
     * <PRE>
     * オンリジューム時の処理を実行します。
     * </PRE>
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * <PRE>
     * オンアタッチド時の処理を実行します。
     * </PRE>
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * <PRE>
     * オンポーズ時の処理を実行します。
     * </PRE>
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * <PRE>
     * オンストップ時の処理を実行します。
     * </PRE>
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * <PRE>
     * Viewをクリーンアップし、メモリの解放処理を行う。
     * </PRE>
     */
    @Override
    protected void onDestroy() {
        // Destruction errors are only logged so they cannot propagate out of the lifecycle
        // callback.
        try {
            super.onDestroy();
            // The view subtree under LayReceiveMessage is handed to ComOther.cleanupView after the
            // base class has finished its own teardown.
            LOG.ProcessLog(this.TAG, "画面破棄", "", "Viewのクリンアップ");
            // サブビューをView破棄
            ComOther.cleanupView(findViewById(R.id.LayReceiveMessage));
        }
        catch(Exception err) {
            LOG.ErrorLog(this.TAG, "画面破棄", err);
        }
    }

    /**
     * <PRE>
     * ハードウェアキーボードキーイベントのキー押下イベントを実行します。
     * </PRE>
     * @param keycode KeyCode
     * @param event イベント
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        return super.onKeyDown(keycode, event);
    }

    
    
    //---------------------------------------------------------------------
    // ユーザ定義共通メソッド
    //---------------------------------------------------------------------
    
    @Override
    public void onOKClick(String strCallBackCode) {
        // The dialog callbacks below add nothing of their own and defer entirely to BaseActivity.
        super.onOKClick(strCallBackCode);
    }
    
    @Override
    public void onCancelClick(String strCallBackCode) {
        super.onCancelClick(strCallBackCode);
    }
    
    @Override
    public void onActionbarBackClick() {
        super.onActionbarBackClick();
    }
    
    @Override
    public void onSendReportClick(String strCallBackCode) {
        super.onSendReportClick(strCallBackCode);
    }
    
    @Override
    public void onRebootClick(String strCallBackCode) {
        super.onRebootClick(strCallBackCode);
    }
        
    //---------------------------------------------------------------------
    // ユーザ定義共通メソッド
    //---------------------------------------------------------------------

    /**
     * <PRE>
     * ボタンクリック時の処理を実行します。
     * </PRE>
     * @param v  View
     */
    @Override
    public void onClick(View v) {
        // Every branch only starts work or logs, and any exception, for example a missing view, is
        // caught and logged so a click never crashes the screen.
        try {
            // 押されたボタンにより処理を分ける
            switch(v.getId()) {
                // Text-reply send button; the "0" argument is ignored for text replies, where the
                // reply flag always stays "0" in doInBackground.
                case R.id.btn_send_message:
                    LOG.ProcessLog(this.TAG, "ボタン押下", "", "「メッセージを送信」ボタン");
                    new asyncSendReplyMessage().execute("0");
                    break;
                // Accept button; "2" becomes the reply flag and selects the accept comment string
                // in asyncSendReplyMessage.
                case R.id.btn_ok:
                    LOG.ProcessLog(this.TAG, "ボタン押下", "", "「了解」ボタン");
                    new asyncSendReplyMessage().execute("2");
                    break;
                // Decline button; "1" becomes the reply flag and selects the decline comment
                // string.
                case R.id.btn_ng:
                    LOG.ProcessLog(this.TAG, "ボタン押下", "", "「辞退」ボタン");
                    new asyncSendReplyMessage().execute("1");
                    break;
                // Clicks reach this case only when setLayout found a valid phone number, because
                // only that branch attaches this listener to the label.
                case R.id.txt_ReceiveSendTelNo:
                    // 送信者連絡先リンク
                    LOG.ProcessLog(this.TAG, "ボタン押下", "", "送信者「連絡先」ラベル");
                    TextView txtReceiveSendTelNo = (TextView)findViewById(R.id.txt_ReceiveSendTelNo);
                    // The dial target is whatever text the label currently shows, which setLayout
                    // set from DetailsData.SendTelNo.
                    ComOther.callTelephone(this, txtReceiveSendTelNo.getText().toString());
                    break;
                default:
                    break;
            }
        }
        catch(Exception err) {
            LOG.ErrorLog(this.TAG, "ボタン押下", err);
        }
    }
    
    //---------------------------------------------------------------------
    // 非同期タスク
    //---------------------------------------------------------------------

    /**
     * <PRE>
     * 初期処理スレッドクラスです。
     * </PRE>
     */
    private class asyncInitializing extends AsyncTask<Void, Void, Boolean> {

        //-------------------------------------
        // ダイアログ
        //-------------------------------------
        /** プログレスダイアログ */
        private DlgProgress progressDialog = null;

        //-------------------------------------
        // オーバーライドメソッド
        //-------------------------------------
        
        /**
         * <PRE>
         * 事前処理を実行します。※メインスレッド
         * </PRE>
         */  
        @Override
        protected void onPreExecute() {
            // Errors while showing the dialog are only logged, and doInBackground still runs
            // afterwards.
            try {
                LOG.FunctionLog(TAG, "初期表示スレッド", "", "start");
                
                // プログレスダイアログの表示
            	progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I", "", "");
            	// The dialog stays up until onPostExecute closes it in its finally block, which
            	// covers both success and failure.
            	progressDialog.show(getSupportFragmentManager(), getLocalClassName());
            }
            catch(Exception err) {
                LOG.ErrorLog(TAG, "初期設定スレッド", err);
            }
        }

        /**
         * <PRE>
         * メイン処理を実行します。
         * </PRE>
         * @return 実行結果 戻り値true=正常、false=エラー。
         */  
        @Override
        protected Boolean doInBackground(Void... name) {
            // Any exception in the steps below turns into a false result, and onPostExecute then
            // finishes the activity without showing the message.
            try {
                //-------------------------------------
                // アクセスログの出力
                //-------------------------------------
                LOG.ProcessLog(TAG, "アクセスログの出力", "", "");
                ComLog.AccessLog(getApplicationContext(), SCREEN_ID);

                //-------------------------------------
                // オプション機能利用可否の取得（WebService）
                //-------------------------------------
                LOG.ProcessLog(TAG, "オプション機能利用可否の取得", "", "");
                // Refreshes the optional-feature availability from the web service before the
                // message is read; its result is not used by this screen.
                ComOther.getOptionUsedOnOff(getApplicationContext());
                
                //-------------------------------------
                // メッセージ情報の取得
                //-------------------------------------
                LOG.ProcessLog(TAG, "メッセージ情報の取得", "", "");
                
                // 詳細データを取得する
                DetailsData = getDetailsData(getApplicationContext());

                //-------------------------------------
                // メッセージ開封通知
                //-------------------------------------
                LOG.ProcessLog(TAG, "メッセージ開封通知", "", "送受信区分=" + DetailsData.SendReceiveFlag + 
                                                                   ", 開封区分（返信者）=" + DetailsData.ReplyOpenFlag);
                // 送受信区分=受信、かつ返信者が未開封の場合
                if(DetailsData.SendReceiveFlag.equals("2") && DetailsData.ReplyOpenFlag.equals("0")) {
                    // メッセージ開封通知の送信
                    SendOpenMessage();
                }
            }
            catch(Exception err) {
                // Covers database and network failures alike; the screen does not separate them
                // and simply closes.
                LOG.ErrorLog(TAG, "初期設定スレッド", err);
                return false;
            }
            // True is returned even when the open notice was skipped or its server result code was
            // not "0", since SendOpenMessage's return value is ignored.
            return true;
        }

        /**
         * <PRE>
         * 事後処理を実行します。※メインスレッド
         * </PRE>
         * @param result 実行結果 戻り値true=正常、false=エラー。
         */ 
        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread, so building views with setLayout here is allowed.
            try {
                // 初期処理エラー時は画面を閉じる
                if(!result) {
                    LOG.FunctionLog(TAG, "初期表示スレッド", "", "error end");
                    // The activity closes before setLayout runs, so on failure the message layout
                    // is never shown; the finally block still closes the dialog.
                    ActMessageReply.this.finish();
                    return;
                }
                //-------------------------------------
                // レイアウト設定
                //-------------------------------------
                LOG.ProcessLog(TAG, "レイアウトの設定", "", "");
                
                // 詳細データを表示する
                setLayout();

                //-------------------------------------
                // アクションバーの表示
                //-------------------------------------
                LOG.ProcessLog(TAG, "アクションバーの表示", "", "");
                
                // The message subject becomes the action bar title; the three flag arguments are
                // passed as fixed strings to ComActionbar.
                Actionbar.showActionbar(DetailsData.Subject, "1", "0", "0");
          
                LOG.FunctionLog(TAG, "初期表示スレッド", "", "end");
            }
            catch(Exception err) {
                // Layout errors are logged and the screen stays open in whatever state setLayout
                // reached.
                LOG.ErrorLog(TAG, "初期設定スレッド", err);
            }
            finally {
                // プログレスダイアログの終了
                progressDialog.close();
            }
        }
        
        //---------------------------------------------------------------------
        // ユーザ定義共通メソッド
        //---------------------------------------------------------------------
        
        /**
         * <PRE>
         * 詳細データを表示します。
         * </PRE>
         */
        private void setLayout() throws Exception {
            // setContentView is called here rather than in onCreate, so the message views exist
            // only after the data has loaded successfully.
            try {
                // レイアウトの設定
                setContentView(R.layout.act_message_reply);

                // 本文
                TextView ReceiveSendContents = (TextView)findViewById(R.id.txt_ReceiveSendContents);
                ReceiveSendContents.setText(DetailsData.Body);
                // A scrolling movement method lets a long body scroll inside its TextView instead
                // of stretching the screen.
                ReceiveSendContents.setMovementMethod(ScrollingMovementMethod.getInstance());
                // 表示倍率を設定
                ReceiveSendContents.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));
                
                // 送信者日時
                TextView ReceiveSendDatetime = (TextView)findViewById(R.id.txt_ReceiveSendDatetime);
                // The label prefix comes from resources and the raw SendDatetime value is
                // reformatted by ComOther.toDateTimeFormat for display.
                ReceiveSendDatetime.setText(getString(R.string.MessageDetail_Title_ReceiveSendDatetime) + " " +
                                            ComOther.toDateTimeFormat(DetailsData.SendDatetime));
                // 送信者名
                TextView ReceiveSendUserName = (TextView)findViewById(R.id.txt_ReceiveSendUserName);
                ReceiveSendUserName.setText(DetailsData.SendUserName);
                // 表示倍率を設定
                ReceiveSendUserName.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));
                
                // 送信者連絡先
                if(ComOther.isTelNo(DetailsData.SendTelNo.trim())) {
                    // The trimmed number decides which branch runs; the valid branch shows the
                    // untrimmed value, while the invalid branch shows the trimmed one.
                    TextView txtReceiveSendTelNo = (TextView)findViewById(R.id.txt_ReceiveSendTelNo);
                    // A valid number gets the font scale, an underline and this activity as click
                    // listener, so tapping it reaches the dial case in onClick.
                    txtReceiveSendTelNo.setText(DetailsData.SendTelNo);
                    // 表示倍率を設定
                    txtReceiveSendTelNo.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));
                    // 下線を表示する
                    txtReceiveSendTelNo.getPaint().setUnderlineText(true);
                    // イベントリスナを設定する
                    txtReceiveSendTelNo.setOnClickListener(ActMessageReply.this);
                }
                else {
                    // An invalid number is shown as plain text with no listener and no font
                    // scaling, so tapping it does nothing.
                    TextView txtReceiveSendTelNo = (TextView)findViewById(R.id.txt_ReceiveSendTelNo);
                    txtReceiveSendTelNo.setText(DetailsData.SendTelNo.trim());
                }
                
                // テキスト返信タイプの場合
                if(DetailsData.ReplyType.equals("0")) {
                    // ReplyType "0" is the text-reply type: the comment input group and send
                    // button are shown and the accept and decline buttons are hidden.
                    LinearLayout grpReceiveReplyContents = (LinearLayout)findViewById(R.id.grp_ReceiveReplyContents);
                    grpReceiveReplyContents.setVisibility(View.VISIBLE);
                    
                    // 返信本文
                    EditText ReceiveReplyContents = (EditText)findViewById(R.id.txt_ReceiveReplyContents);
                    // The reply box always starts empty; the stored ReplyComment is not preloaded
                    // into it.
                    ReceiveReplyContents.setText("");
                    // 表示倍率を設定
                    ReceiveReplyContents.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));

                    // フォーカスが外れたらソフトキーボードを閉じる
                    ReceiveReplyContents.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            // Hiding the keyboard when the reply box loses focus keeps it from
                            // covering the buttons after the user moves away from the input.
                            if (!hasFocus) {
                                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                // HIDE_NOT_ALWAYS hides the soft keyboard unless it was opened
                                // explicitly with SHOW_FORCED.
                                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }
                    });

                    // メッセージを送信ボタン
                    Button btn_send_message = (Button)findViewById(R.id.btn_send_message);
                    btn_send_message.setVisibility(View.VISIBLE);
                    // Only the visible button is wired to the listener, so onClick sees the send
                    // button alone for text replies.
                    btn_send_message.setOnClickListener(ActMessageReply.this);
                    // 了解ボタン
                    Button btn_ok = (Button)findViewById(R.id.btn_ok);
                    // GONE rather than INVISIBLE removes the accept and decline buttons from the
                    // layout so they take no space.
                    btn_ok.setVisibility(View.GONE);
                    // 辞退ボタン
                    Button btn_ng = (Button)findViewById(R.id.btn_ng);
                    btn_ng.setVisibility(View.GONE);
                }
                // ノンテキスト返信タイプの場合
                else {
                    // Any other ReplyType is the non-text type: the input group and send button
                    // are removed and the accept and decline buttons are shown and wired.
                    LinearLayout grpReceiveReplyContents = (LinearLayout)findViewById(R.id.grp_ReceiveReplyContents);
                    grpReceiveReplyContents.setVisibility(View.GONE);
                    // メッセージを送信ボタン
                    Button btn_send_message = (Button)findViewById(R.id.btn_send_message);
                    btn_send_message.setVisibility(View.GONE);
                    // 了解ボタン
                    Button btn_ok = (Button)findViewById(R.id.btn_ok);
                    btn_ok.setVisibility(View.VISIBLE);
                    // Clicks here start asyncSendReplyMessage with "2", and the decline button
                    // below starts it with "1".
                    btn_ok.setOnClickListener(ActMessageReply.this);
                    // 辞退ボタン
                    Button btn_ng = (Button)findViewById(R.id.btn_ng);
                    btn_ng.setVisibility(View.VISIBLE);
                    btn_ng.setOnClickListener(ActMessageReply.this);
                }
            }
            catch(Exception err) {
                // Rethrown unchanged so that onPostExecute's own handler logs it.
                throw err;
            }
        }

        /**
         * <PRE>
         * 詳細データ情報を取得します
         * </PRE>
         * @param context コンテキスト。  
         * @return DataMessage メッセージ詳細データ。
         */
        private DataMessage getDetailsData(final Context context) throws Exception {
            SQLiteDatabase db       = null;
            Cursor         cursor   = null;
            // Created up front so that when no row matches, this new object is returned without
            // any field filled from the cursor.
            DataMessage    Message  = new DataMessage();
        
            try {
                // SQLite生成、オープン
                ComSQLite sqlite = new ComSQLite(context);
                db  = sqlite.getReadableDatabase();
                // The three key values are bound as parameters to placeholders rather than placed
                // in the SQL text.
                String selectSql = " SELECT *\n" +
                                   "FROM\n" +
                                   "    T_MESSAGE\n" +
                                   "WHERE\n" +
                                   "    SendUserId = ?\n" +
                                   "AND SendDatetime = ?\n" +
                                   "AND ReplyUserId = ?;";
                
                // Bind order must match the placeholder order in the SQL: sender ID, send time,
                // then replier ID.
                cursor = db.rawQuery(selectSql, new String[] {ActMessageReply.this.SendUserId, ActMessageReply.this.SendDatetime, ActMessageReply.this.ReplyUserId});
        
                // メッセージ情報の取得
                if(cursor.moveToNext()) {
                    // 送信者ユーザID
                    Message.SendUserId      = cursor.getString(cursor.getColumnIndex("SendUserId"));
                    // 送信者ユーザ名
                    Message.SendUserName    = cursor.getString(cursor.getColumnIndex("SendUserName"));
                    // 送信日時
                    Message.SendDatetime    = cursor.getString(cursor.getColumnIndex("SendDatetime"));
                    // 送信者電話番号
                    Message.SendTelNo       = cursor.getString(cursor.getColumnIndex("SendTelNo"));
                    // 件名
                    Message.Subject         = cursor.getString(cursor.getColumnIndex("Subject"));
                    // 本文
                    Message.Body            = cursor.getString(cursor.getColumnIndex("Body"));
                    // 添付有無
                    Message.AttachOnOff     = cursor.getString(cursor.getColumnIndex("AttachOnOff"));
                    // 添付ファイル名
                    Message.AttachFilename  = cursor.getString(cursor.getColumnIndex("AttachFilename"));
                    // 返信タイプ
                    Message.ReplyType       = cursor.getString(cursor.getColumnIndex("ReplyType"));
                    // 開封区分（送信者）
                    Message.SendOpenFlag    = cursor.getString(cursor.getColumnIndex("SendOpenFlag"));
                    // 返信者ユーザID
                    Message.ReplyUserId     = cursor.getString(cursor.getColumnIndex("ReplyUserId"));
                    // 返信者ユーザ名
                    Message.ReplyUserName   = cursor.getString(cursor.getColumnIndex("ReplyUserName"));
                    // 返信日時
                    Message.ReplyDatetime   = cursor.getString(cursor.getColumnIndex("ReplyDatetime"));
                    // 返信者電話番号
                    Message.ReplyTelNo      = cursor.getString(cursor.getColumnIndex("ReplyTelNo"));
                    // 返信コメント
                    Message.ReplyComment    = cursor.getString(cursor.getColumnIndex("ReplyComment"));
                    // 開封区分（返信者）
                    Message.ReplyOpenFlag   = cursor.getString(cursor.getColumnIndex("ReplyOpenFlag"));
                    // 送信ボタン有無
                    Message.ReplyOnOff      = cursor.getString(cursor.getColumnIndex("ReplyOnOff"));
                    // 返信フラグ
                    Message.ReplyFlag       = cursor.getString(cursor.getColumnIndex("ReplyFlag"));
                    // 送受信区分
                    Message.SendReceiveFlag = cursor.getString(cursor.getColumnIndex("SendReceiveFlag"));
                }
            }
            catch(Exception err) {
                // Rethrown so that doInBackground returns false and the screen closes.
                throw err;
            }
            finally {
                // The database and cursor are closed on every path, including when the query
                // throws.
                if(db != null && db.isOpen()) {
                    db.close();
                }
                if(cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            // Only the first matching row is read; any further rows with the same key are ignored.
            return Message;
        }
        
        /**
         * <PRE>
         * メッセージ開封通知をサーバ送信を実行します。
         * </PRE>
         * @return 送信成功時true、失敗時false。
         */
        private Boolean SendOpenMessage() throws Exception {
            // Called only for a received message (SendReceiveFlag "2") whose replier open flag is
            // still "0".
            try {
                //-------------------------------------
                // リクエストデータの作成
                //-------------------------------------
                LOG.ProcessLog(TAG, "リクエストデータの作成", "", "");

                // The service takes a list, but this request always holds exactly one entry.
                List<SendOpenMessage.RequestData> listRequestData = new ArrayList<SendOpenMessage.RequestData>();

                // The request mirrors every DetailsData field except the ones rewritten below.
                SendOpenMessage.RequestData RequestData = new SendOpenMessage.RequestData();

                // 送信者ユーザID
                RequestData.SendUserId = DetailsData.SendUserId;
                // 送信者ユーザ名
                RequestData.SendUserName = DetailsData.SendUserName;
                // 送信日時
                RequestData.SendDatetime = DetailsData.SendDatetime;
                // 送信者連絡先
                RequestData.SendTelNo = DetailsData.SendTelNo;
                // 件名
                RequestData.Subject = DetailsData.Subject;
                // 内容
                RequestData.Body = ComOther.convNewLineToRepstring(DetailsData.Body);
                // 添付ON/OFF区分
                RequestData.AttachOnOff = DetailsData.AttachOnOff;
                // ファイル名
                RequestData.AttachFilename = DetailsData.AttachFilename;
                // 返信タイプ
                RequestData.ReplyType = DetailsData.ReplyType;
                // 開封区分（送信者）
                RequestData.SendOpenFlag = DetailsData.SendOpenFlag;
                // 返信者ユーザID
                RequestData.ReplyUserId = DetailsData.ReplyUserId;
                // 返信者ユーザ名
                RequestData.ReplyUserName = DetailsData.ReplyUserName;
                // 返信日時
                RequestData.ReplyDatetime = DetailsData.ReplyDatetime;
                // 返信者連絡先
                RequestData.ReplyTelNo = DetailsData.ReplyTelNo;
                // 返信コメント
                RequestData.ReplyComment = ComOther.convNewLineToRepstring(DetailsData.ReplyComment);
                // 開封区分（返信者）
                RequestData.ReplyOpenFlag = "1";
                // 返信ボタン有無
                RequestData.ReplyOnOff = DetailsData.ReplyOnOff;
                // 返信フラグ
                RequestData.ReplyFlag = DetailsData.ReplyFlag;
                // 送受信区分
                RequestData.SendReceiveFlag = DetailsData.SendReceiveFlag;

                // The same RequestData object is also passed on its own to Service.Update below.
                listRequestData.add(RequestData);

                //-------------------------------------
                // WEBサービス生成
                //-------------------------------------
                SendOpenMessage Service = new SendOpenMessage(AppSettings.WebServiceUrl(), AppSettings.PlsKey());

                //-------------------------------------
                // 内部データの登録
                //-------------------------------------
                LOG.ProcessLog(TAG, "内部データ登録", "", "");
                // The local record is written before the network call, so it is updated even when
                // the server call then fails or returns another code.
                Service.Update(getApplicationContext(), RequestData);

                //-------------------------------------
                // WEBサービス呼出し
                //-------------------------------------
                LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
                // The URL and key come from AppSettings; a null response or any ResultCode other
                // than "0" counts as failure.
                SendOpenMessage.Response response = Service.Execute(listRequestData);

                //-------------------------------------
                // 返信結果判定
                //-------------------------------------
                if(response != null && response.ResultCode.equals("0")) {
                    //-------------------------------------
                    // 内部データの更新
                    //-------------------------------------
                    LOG.ProcessLog(TAG, "内部データ更新", "", "");
                    // Only after a "0" result is the local record marked as sent with UpdateSent.
                    Service.UpdateSent(getApplicationContext(), listRequestData);
                    // メッセージ一覧を更新
                    setResult(RESULT_OK);
                    // setResult(RESULT_OK) above makes the calling screen receive RESULT_OK when
                    // this activity closes, so opening a message alone already signals that
                    // caller.
                    return true;
                }
                // Failure is reported only through this return value, which doInBackground
                // ignores, so the screen still opens normally.
                return false;
            }
            catch(Exception err) {
                // A thrown exception does propagate, making doInBackground return false and close
                // the screen.
                throw err;
            }
        }
    }

    /**
     * <PRE>
     * メッセージ返信処理スレッドクラスです。
     * </PRE>
     */
    private class asyncSendReplyMessage extends AsyncTask<String, Void, Boolean> {
    
        //-------------------------------------
        // メンバ変数
        //-------------------------------------
    	/** エラーメッセージコード */
        private String MessageCode    = null;
        /** エラー時の変換文字列 */
        private String ReplaceString  = null;
    
        //-------------------------------------
        // ダイアログ
        //-------------------------------------
        /** プログレスダイアログ */
        private DlgProgress progressDialog = null;
    
        //-------------------------------------
        // オーバーライドメソッド
        //-------------------------------------
        
        /**
         * <PRE>
         * 事前処理を実行します。※メインスレッド
         * </PRE>
         */  
        @Override
        protected void onPreExecute() {
            // Shows the same progress dialog as initialization, which blocks further input while
            // the reply is being sent.
            try {
                LOG.FunctionLog(TAG, "メッセージ返信スレッド", "", "start");
                
                // プログレスダイアログの表示
            	progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I", "", "");
            	progressDialog.show(getSupportFragmentManager(), getLocalClassName());
            }
            catch(Exception err) {
                LOG.ErrorLog(TAG, "メッセージ返信スレッド", err);
            }
        }
    
        /**
         * <PRE>
         * メイン処理を実行します。
         * </PRE>
         * @param params 画面から指定できるパラメータ
         * @return 実行結果 戻り値true=正常、false=エラー。
         */  
        @Override
        protected Boolean doInBackground(String... params) {
            // DetailsData must already be loaded here; this task is only started from buttons that
            // setLayout wires after a successful load.
            try {
                //-------------------------------------
                // ユーザ入力チェック
                //-------------------------------------
                String strReplyComment = "";    // 返信コメント
                // "0" stays the flag for text replies; for the non-text type it is replaced by the
                // button's argument.
                String strReplyFlag = "0";      // 返信フラグ
                
                // 返信タイプ判定（0=テキスト, 1=ノンテキスト）
                if(DetailsData.ReplyType.equals("0")) {
                    // 返信コメント入力チェック
                    EditText ReceiveReplyContents = (EditText)findViewById(R.id.txt_ReceiveReplyContents);
                    // 返信コメント取得
                    strReplyComment = ReceiveReplyContents.getText().toString();
                    // 未入力チェック
                    if(TextUtils.isEmpty(strReplyComment.trim())) {
                         
                        // A blank or whitespace-only comment stops the send before anything is
                        // stored or transmitted, and onPostExecute shows this warning code.
                        MessageCode   = "PD00A00003W";
                        // The reply field's title is passed as replacement text so the warning can
                        // name the missing field.
                        ReplaceString = getString(R.string.MessageReply_Title_ReceiveReplyContents);
                        return false;
                    }
                }
                // ノンテキスト返信タイプの場合
                else {
                    // 引数判定（0=メッセージを送信、1=「辞退」ボタン押下、2=「了解」ボタン押下）
                    strReplyFlag = params[0];
                    // For example, the accept button passes "2", which gives ReplyFlag "2" and the
                    // accept comment string; "0" matches neither branch and leaves the comment
                    // empty.
                    if(strReplyFlag.equals("2")) {
                        // 返信コメント（了解）
                        strReplyComment = getString(R.string.MessageReply_Contents_Ok);
                    }
                    else if(strReplyFlag.equals("1")) {
                        // 返信コメント（辞退）
                        strReplyComment = getString(R.string.MessageReply_Contents_Ng);
                    }
                }
                //-------------------------------------
                // リクエストデータの作成
                //-------------------------------------
                LOG.ProcessLog(TAG, "リクエストデータの作成", "", "");
                
                // As with the open notice, the list sent to the service holds this single request.
                List<SendReplyMessage.RequestData> listRequestData = new ArrayList<SendReplyMessage.RequestData>();
                // Values come from DetailsData except ReplyDatetime, ReplyComment, ReplyOpenFlag,
                // ReplyOnOff and ReplyFlag, which describe the new reply.
                SendReplyMessage.RequestData RequestData = new SendReplyMessage.RequestData();
                
                // 送信者ユーザID
                RequestData.SendUserId      = DetailsData.SendUserId;
                // 送信者ユーザ名
                RequestData.SendUserName    = DetailsData.SendUserName;
                // 送信日時
                RequestData.SendDatetime    = DetailsData.SendDatetime;
                // 送信者連絡先
                RequestData.SendTelNo       = DetailsData.SendTelNo;
                // 件名
                RequestData.Subject         = DetailsData.Subject;
                // 本文
                RequestData.Body            = ComOther.convNewLineToRepstring(DetailsData.Body);
                // 添付ファイル有無
                RequestData.AttachOnOff     = DetailsData.AttachOnOff;
                // 添付ファイル名
                RequestData.AttachFilename  = DetailsData.AttachFilename;
                // 返信タイプ
                RequestData.ReplyType       = DetailsData.ReplyType;
                // 送信者開封フラグ
                RequestData.SendOpenFlag    = DetailsData.SendOpenFlag;
                // 返信者ユーザID
                RequestData.ReplyUserId     = DetailsData.ReplyUserId;
                // 返信者ユーザ名
                RequestData.ReplyUserName   = DetailsData.ReplyUserName;
                // 返信日時
                RequestData.ReplyDatetime   = ComOther.getNowDateTimeMils() + "0000";
                // 返信者連絡先
                RequestData.ReplyTelNo      = DetailsData.ReplyTelNo;
                // 返信コメント（半角を全角に変換）
                RequestData.ReplyComment    = ComOther.convHanToZen(strReplyComment, true);
                // 返信者開封フラグ
                RequestData.ReplyOpenFlag   = "1"; // 開封済みとする
                // 返信有無
                RequestData.ReplyOnOff      = "1"; // 「送信ボタンを表示」固定値
                // （コメント入力で返信、ボタンによる返信を区別する）
                // 返信フラグ 
                RequestData.ReplyFlag       = strReplyFlag;
                // 送受信区分
                RequestData.SendReceiveFlag = DetailsData.SendReceiveFlag;
    
                // ReplyDatetime is the current time from getNowDateTimeMils with "0000" appended,
                // and ReplyComment is run through convHanToZen with true to convert half-width
                // characters to full-width.
                listRequestData.add(RequestData);
                
                //-------------------------------------
                // WEBサービス生成
                //-------------------------------------
                SendReplyMessage Service = new SendReplyMessage(AppSettings.WebServiceUrl(), AppSettings.PlsKey());
        
                //-------------------------------------
                // 内部データの登録（更新）
                //-------------------------------------
                LOG.ProcessLog(TAG, "内部データ登録", "", "");
        
                // 内部データ登録（更新）
                Service.Update(getApplicationContext(), RequestData);
        
                //-------------------------------------
                // WEBサービス呼出し
                //-------------------------------------
                LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
                // As in SendOpenMessage, the local Update has already happened before this call,
                // so the local record changes even if sending fails.
                SendReplyMessage.Response response = Service.Execute(listRequestData);
        
                //-------------------------------------
                // 返信結果判定（正常時のみ内部データを更新する）
                //-------------------------------------
                if(response != null && response.ResultCode.equals("0")) {
                    //-------------------------------------
                    // 内部データの更新
                    //-------------------------------------
                    LOG.ProcessLog(TAG, "内部データ更新", "", "");
        
                    // 内部データ更新
                    Service.UpdateSent(getApplicationContext(), listRequestData);
                    
                    // Only a non-null response with ResultCode "0" reaches this return; every
                    // other outcome falls through to the failure code below.
                    return true;
                }
            }
            catch(Exception err) {
                // Exceptions and non-zero results end with the same message code, so the user sees
                // one send-failure warning for both.
                LOG.ErrorLog(TAG, "メッセージ返信スレッド", err);
                MessageCode = "PD00A00010W";
                return false;
            }
            // On this path ReplaceString stays null, so the alert has no replacement text.
            MessageCode = "PD00A00010W";
            return false;
        }
    
        /**
         * <PRE>
         * 事後処理を実行します。※メインスレッド
         * </PRE>
         * @param result 実行結果 戻り値true=正常、false=エラー。
         */ 
        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // On success the reply screen closes immediately with RESULT_OK so the caller can
                // refresh its message list.
                if(result) {
                    // メッセージ一覧を更新
                    setResult(RESULT_OK);
                    // finish is called before the transition override so the chosen animation
                    // applies to this closing activity.
                    ActMessageReply.this.finish();

                    // 画面遷移エフェクトを設定する
                    ActivityTransition.overridePendingTransition(ActMessageReply.this, 3);

                    // On failure the progress dialog is closed before the alert opens, so the
                    // alert is not shown beneath it.
                    LOG.FunctionLog(TAG, "メッセージ返信スレッド", "", "end");
                }
                else {
                    // プログレスダイアログの終了
                    progressDialog.close();
                    
                    // エラーメッセージの表示
                    ComMessage.showAlertDialog(getApplicationContext(), getSupportFragmentManager(), this.MessageCode, null, this.ReplaceString).show();
                }
            }
            catch(Exception err) {
                // The finally block closes the progress dialog after every outcome, including when
                // finishing or showing the alert throws.
                LOG.ErrorLog(TAG, "メッセージ返信スレッド", err);
            }
            finally {
                // プログレスダイアログの終了
                progressDialog.close();
            }
        }
    }
}
