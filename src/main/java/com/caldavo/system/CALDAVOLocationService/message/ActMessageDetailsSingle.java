/*
 * Shows one message read from the local SQLite table T_MESSAGE and may send an open notification
 * for it. onCreate reads three key values from the Intent and starts asyncInitializing. Its
 * onPreExecute shows a progress dialog. doInBackground writes the access log, loads the option
 * flags, fills DetailsData and, when the flags match, calls SendOpenMessage. onPostExecute then
 * builds the layout on the UI thread and closes the dialog. DetailsData is the state shared across
 * these steps: it is written in doInBackground and read only after it, in onPostExecute and
 * setLayout.
 */
package com.caldavo.system.CALDAVOLocationService.message;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComLog;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress;
import com.caldavo.system.CALDAVOLocationService.common.message.OnDialogClickListener;
import com.caldavo.system.CALDAVOLocationService.serverapi.SendOpenMessage;
import com.caldavo.system.CALDAVOLocationService.settings.ConstFontSize;

import java.util.ArrayList;
import java.util.List;

public class ActMessageDetailsSingle extends BaseActivity
	implements OnDialogClickListener,
			   View.OnClickListener,
			   ComActionbar.OnActionbarClickListener {

	/**
	 * These three Intent extras together pick the message row; getDetailsData binds them, in this
	 * order, to the three placeholders of its query.
	 */
	private String SendUserId = null;
	private String SendDatetime = null;
	private String ReplyUserId = null;

	/**
	 * Stays null until doInBackground assigns the result of getDetailsData; onPostExecute,
	 * setLayout and SendOpenMessage all read it from here.
	 */
	private DataMessage DetailsData = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {
			// TAG, SCREEN_ID and SCREEN_TYPE are assigned before super.onCreate, so they are
			// already set when the base class's onCreate runs.
			this.TAG = ActMessageDetailsSingle.class.getSimpleName();
			super.SCREEN_ID = "PLSA02030";
			super.SCREEN_TYPE = "SUB";

			super.onCreate(savedInstanceState);

			super.Actionbar = new ComActionbar(this, "1");

			// getStringExtra returns null for any extra the caller did not put in the Intent.
			this.SendUserId = this.getIntent().getStringExtra("SendUserId");
			this.SendDatetime = this.getIntent().getStringExtra("SendDatetime");
			this.ReplyUserId = this.getIntent().getStringExtra("ReplyUserId");

			// The database read and the web call run on a background thread; this class calls
			// setContentView only later, in onPostExecute.
			asyncInitializing asyncOrigin = new asyncInitializing();
			asyncOrigin.execute();

		} catch (Exception e) {
			// Any exception here is only logged and the activity stays open.
			LOG.ErrorLog(this.TAG, "初期処理", e);
		}
	}


	@Override
	protected void onResume(){
		super.onResume();
	}


	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}


	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	protected void onStop(){
		super.onStop();
	}


	@Override
	protected void onDestroy(){
		try {
			super.onDestroy();

			// Cleanup runs after super.onDestroy, on the view tree under LayReceiveMessage.
			LOG.ProcessLog(this.TAG, "画面破棄", "", "Viewのクリンアップ");
			ComOther.cleanupView(findViewById(R.id.LayReceiveMessage));

		} catch (Exception e) {
			LOG.ErrorLog(this.TAG, "画面破棄", e);
		}
	}


	@Override
	public boolean onKeyDown(int KeyCode, KeyEvent Event){
		return super.onKeyDown(KeyCode, Event);
	}


	@Override
	public void onOKClick(String Result) {
		super.onOKClick(Result);
	}


	@Override
	public void onCancelClick(String Result) {
		super.onCancelClick(Result);
	}


	@Override
	public void onActionbarBackClick() {
		super.onActionbarBackClick();
	}


	@Override
	public void onSendReportClick(String Result) {
		super.onSendReportClick(Result);
	}


	@Override
	public void onRebootClick(String Result) {
		super.onRebootClick(Result);
	}


	@Override
	public void onClick(View v) {

		try {

			// Only the two phone-number labels send clicks here, and setLayout attaches this
			// listener only when ComOther.isTelNo accepts the trimmed number. The number dialed is
			// the label's text, which is the untrimmed stored value.
			switch (v.getId()) {

			case R.id.txt_ForwardReplyTelNo: // 返信者「連絡先」ラベル
				LOG.ProcessLog(this.TAG, "ボタン押下", "", "返信者「連絡先」ラベル");
				ComOther.callTelephone(this,
						((TextView) findViewById(R.id.txt_ForwardReplyTelNo)).getText().toString());
				break;

			case R.id.txt_ReceiveSendTelNo: // 送信者「連絡先」ラベル
				LOG.ProcessLog(this.TAG, "ボタン押下", "", "送信者「連絡先」ラベル");
				ComOther.callTelephone(this,
						((TextView) findViewById(R.id.txt_ReceiveSendTelNo)).getText().toString());
				break;
			}
		} catch (Exception e) {
			LOG.ErrorLog(this.TAG, "ボタン押下", e);
		}
	}


	/******************************************************
	 * 初期設定 クラス
	 *
	 */
	private class asyncInitializing extends AsyncTask <Void, Void, Boolean> {

		/**
		 * Created in onPreExecute and closed in the finally block of onPostExecute, so it stays on
		 * screen for the whole load.
		 */
		private DlgProgress progressDialog = null;


		@Override
		protected void onPreExecute() {
			try {
				LOG.FunctionLog(TAG, "初期表示スレッド", "", "start");

				//---------------------------------------------
				// プログレスダイアログ
				//---------------------------------------------
				this.progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I", "", "");
				// The dialog's fragment tag is the activity's local class name.
				this.progressDialog.show(getSupportFragmentManager(), ActMessageDetailsSingle.this.getLocalClassName());

			} catch (Exception e) {
				LOG.ErrorLog(TAG, "初期設定スレッド", e);
			}
		}


		@Override
		protected Boolean doInBackground(Void... voids) {

			try {

				LOG.ProcessLog(TAG, "アクセスログの出力", "", "");
				// Runs in this order before the message is read: the access log for SCREEN_ID
				// first, then the option flags.
				ComLog.AccessLog(getApplicationContext(), SCREEN_ID);

				LOG.ProcessLog(TAG, "オプション機能利用可否の取得", "", "");
				ComOther.getOptionUsedOnOff(getApplicationContext());

				LOG.ProcessLog(TAG, "メッセージ情報の取得", "", "");
				// getDetailsData never returns null; when no row matches, every field is null, the
				// equals call below throws NullPointerException, and the catch returns false.
				DetailsData = this.getDetailsData(getApplicationContext());

				LOG.ProcessLog(TAG, "メッセージ開封通知", "",
						   "送受信区分=" + DetailsData.SendReceiveFlag +
						   ", 開封区分（返信者）=" + DetailsData.ReplyOpenFlag +
						   ", 開封区分（送信者）=" + DetailsData.SendOpenFlag);

				// The open notice is sent only when SendReceiveFlag is "1", ReplyOpenFlag is "1"
				// and SendOpenFlag is "0". Its Boolean result is ignored. If it throws, this
				// method returns false, but DetailsData is already filled, so onPostExecute still
				// shows the message.
				if (DetailsData.SendReceiveFlag.equals("1") &&
					DetailsData.ReplyOpenFlag.equals("1") &&
					DetailsData.SendOpenFlag.equals("0")) {
					this.SendOpenMessage();
				}
			} catch (Exception e) {
				LOG.ErrorLog(TAG, "初期設定スレッド", e);
				return false;
			}

			return true;
		}


		@Override
		protected void onPostExecute(Boolean result) {

			try {

				// When doInBackground returned false without reading a message, there is nothing
				// to show, so the screen is closed.
				if (!result && (DetailsData == null || DetailsData.SendReceiveFlag == null)) {
					ActMessageDetailsSingle.this.finish();
					return;
				}

				LOG.ProcessLog(TAG, "レイアウトの設定", "", "");
				this.setLayout();

				LOG.ProcessLog(TAG, "アクションバーの表示", "", "");
				// The message subject is used as the action bar title.
				Actionbar.showActionbar(DetailsData.Subject, "1", "0", "0");

				LOG.FunctionLog(TAG, "初期表示スレッド", "", "end");

			} catch (Exception e) {
				LOG.ErrorLog(TAG, "初期設定スレッド", e);

			} finally {
				// Runs on every path, including the early finish and any failure in setLayout.
				this.progressDialog.close();
			}
		}


		/******************************************************
		 * メッセージ詳細表示・レイアウト設定
		 *
		 * @throws Exception
		 *
		 */
		private void setLayout () throws Exception {

			try {

				//---------------------------------------------
				// 画面レイアウトの設定
				//---------------------------------------------
				setContentView(R.layout.act_message_details_single);

				//---------------------------------------------
				// 送受信区分：2
				//---------------------------------------------
				if (DetailsData.SendReceiveFlag.equals("2")) {
					((LinearLayout) findViewById(R.id.grp_ReceiveContents)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.grp_ForwardContents)).setVisibility(View.GONE);

					TextView txtBody = (TextView) findViewById(R.id.txt_ReceiveSendContents);
					txtBody.setText(DetailsData.Body);
					txtBody.setMovementMethod(ScrollingMovementMethod.getInstance());
					// Text size comes from the app's font setting mapped through ConstFontSize;
					// the same lookup is repeated for each sized label.
					txtBody.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));

					TextView txtSendDatetime = (TextView) findViewById(R.id.txt_ReceiveSendDatetime);
					txtSendDatetime.setText(getString(R.string.MessageDetail_Title_ReceiveSendDatetime) + " " + ComOther.toDateTimeFormat(DetailsData.SendDatetime));

					TextView txtSendUserName = (TextView) findViewById(R.id.txt_ReceiveSendUserName);
					txtSendUserName.setText(DetailsData.SendUserName);
					txtSendUserName.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));

					// The number is trimmed only for the check. A valid number is shown as stored,
					// underlined and clickable. Otherwise the trimmed text is shown with no
					// listener, so onClick never fires for it.
					if (ComOther.isTelNo(DetailsData.SendTelNo.trim())) {
						TextView txtSendTelNo = (TextView) findViewById(R.id.txt_ReceiveSendTelNo);
						txtSendTelNo.setText(DetailsData.SendTelNo);
						txtSendTelNo.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));
						txtSendTelNo.getPaint().setUnderlineText(true);
						txtSendTelNo.setOnClickListener(ActMessageDetailsSingle.this);
					} else {
						TextView txtSendTelNo = (TextView) findViewById(R.id.txt_ReceiveSendTelNo);
						txtSendTelNo.setText(DetailsData.SendTelNo.trim());
					}

					// Only "1" shows the Message_Reply label; any other value shows
					// Message_UnReply. A null ReplyOnOff throws here, and onPostExecute logs it
					// with the layout only partly filled.
					if (DetailsData.ReplyOnOff.equals("1")) {
						TextView txtReplyOnOff = (TextView) findViewById(R.id.txt_ReceiveReplyOnOff);
						txtReplyOnOff.setText(getString(R.string.Message_Reply));
						txtReplyOnOff.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));
					} else {
						TextView txtReplyOnOff = (TextView) findViewById(R.id.txt_ReceiveReplyOnOff);
						txtReplyOnOff.setText(getString(R.string.Message_UnReply));
						txtReplyOnOff.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));
					}

					TextView txtReplyComment = (TextView) findViewById(R.id.txt_ReceiveReplyContents);
					txtReplyComment.setText(DetailsData.ReplyComment);
					txtReplyComment.setMovementMethod(ScrollingMovementMethod.getInstance());
					txtReplyComment.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));

					TextView txtReplyDatetime = (TextView) findViewById(R.id.txt_ReceiveReplyDatetime);
					txtReplyDatetime.setText(getString(R.string.MessageDetail_Title_ReceiveReplyDatetime) + " " + ComOther.toDateTimeFormat(DetailsData.ReplyDatetime));

				//---------------------------------------------
				// 送受信区分：2以外
				//---------------------------------------------
				} else {
					((LinearLayout) findViewById(R.id.grp_ReceiveContents)).setVisibility(View.GONE);
					((LinearLayout) findViewById(R.id.grp_ForwardContents)).setVisibility(View.VISIBLE);

					TextView txtBody = (TextView) findViewById(R.id.txt_ForwardSendContents);
					txtBody.setText(DetailsData.Body);
					txtBody.setMovementMethod(ScrollingMovementMethod.getInstance());
					txtBody.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));

					TextView txtSendDatetime = (TextView) findViewById(R.id.txt_ForwardSendDatetime);
					txtSendDatetime.setText(getString(R.string.MessageDetail_Title_ForwardSendDatetime) + " " + ComOther.toDateTimeFormat(DetailsData.SendDatetime));

					// When ReplyOnOff is not "1", the reply area shows the Message_ReplyOff text
					// instead of the comment, and the reply time label is hidden.
					if (DetailsData.ReplyOnOff.equals("1")) {
						TextView txtReplyComment = (TextView) findViewById(R.id.txt_ForwardReplyContents);
						txtReplyComment.setText(DetailsData.ReplyComment);
						txtReplyComment.setMovementMethod(ScrollingMovementMethod.getInstance());
						txtReplyComment.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));

						TextView txtReplyDatetime = (TextView) findViewById(R.id.txt_ForwardReplyDatetime);
						txtReplyDatetime.setText(getString(R.string.MessageDetail_Title_ForwardReplyDatetime) + " " + ComOther.toDateTimeFormat(DetailsData.ReplyDatetime));
					} else {
						TextView txtReplyComment = (TextView) findViewById(R.id.txt_ForwardReplyContents);
						txtReplyComment.setText(getString(R.string.Message_ReplyOff));
						txtReplyComment.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));

						TextView txtReplyDatetime = (TextView) findViewById(R.id.txt_ForwardReplyDatetime);
						txtReplyDatetime.setVisibility(View.GONE);
					}

					// In the forward group, the person and phone shown are the replier's, not the
					// sender's.
					TextView txtSendUserName = (TextView) findViewById(R.id.txt_ForwardReplyUserName);
					txtSendUserName.setText(DetailsData.ReplyUserName);
					txtSendUserName.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));

					// Same rule as the sender's number: only a number that passes isTelNo gets an
					// underline and a click listener.
					if (ComOther.isTelNo(DetailsData.ReplyTelNo.trim())) {
						TextView txtSendTelNo = (TextView) findViewById(R.id.txt_ForwardReplyTelNo);
						txtSendTelNo.setText(DetailsData.ReplyTelNo);
						txtSendTelNo.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));
						txtSendTelNo.getPaint().setUnderlineText(true);
						txtSendTelNo.setOnClickListener(ActMessageDetailsSingle.this);
					} else {
						TextView txtSendTelNo = (TextView) findViewById(R.id.txt_ForwardReplyTelNo);
						txtSendTelNo.setText(DetailsData.ReplyTelNo.trim());
					}
				}

			} catch (Exception e) {
				// Rethrowing hands the failure to onPostExecute, whose catch logs it.
				throw e;
			}
		}


		/******************************************************
		 * メッセージテーブル抽出
		 *
		 * @return DataMessage
		 * @throws Exception
		 *
		 */
		private DataMessage getDetailsData(Context con) throws Exception {

			// Fields stay null unless a row is found, and this object is returned in both cases.
			DataMessage Result = new DataMessage();

			SQLiteDatabase db = null;
			Cursor cur = null;

			try {

				//---------------------------------------------
				// データベース接続
				//---------------------------------------------
		        db = (new ComSQLite(con).getReadableDatabase());

				//---------------------------------------------
				// メッセージテーブル抽出（SQL作成）
				//---------------------------------------------
				String sql = " SELECT *\n" +
							 "FROM\n" +
							 "    T_MESSAGE\n" +
							 "WHERE\n" +
							 "    SendUserId = ?\n" +
							 "AND SendDatetime = ?\n" +
							 "AND ReplyUserId = ?;";

				String SendUserId = ActMessageDetailsSingle.this.SendUserId;
				String SendDatetime = ActMessageDetailsSingle.this.SendDatetime;
				String ReplyUserId = ActMessageDetailsSingle.this.ReplyUserId;

				// The placeholders are bound in the order SendUserId, SendDatetime, ReplyUserId.
				cur = db.rawQuery(sql, new String[] { SendUserId, SendDatetime, ReplyUserId });

				// Only the first matching row is read; any further matches are ignored.
				if (cur.moveToNext()) {
					Result.SendUserId = cur.getString(cur.getColumnIndex("SendUserId"));
					Result.SendUserName = cur.getString(cur.getColumnIndex("SendUserName"));
					Result.SendDatetime = cur.getString(cur.getColumnIndex("SendDatetime"));
					Result.SendTelNo = cur.getString(cur.getColumnIndex("SendTelNo"));
					Result.Subject = cur.getString(cur.getColumnIndex("Subject"));
					Result.Body = cur.getString(cur.getColumnIndex("Body"));
					Result.AttachOnOff = cur.getString(cur.getColumnIndex("AttachOnOff"));
					Result.AttachFilename = cur.getString(cur.getColumnIndex("AttachFilename"));
					Result.ReplyType = cur.getString(cur.getColumnIndex("ReplyType"));
					Result.SendOpenFlag = cur.getString(cur.getColumnIndex("SendOpenFlag"));
					Result.ReplyUserId = cur.getString(cur.getColumnIndex("ReplyUserId"));
					Result.ReplyUserName = cur.getString(cur.getColumnIndex("ReplyUserName"));
					Result.ReplyDatetime = cur.getString(cur.getColumnIndex("ReplyDatetime"));
					Result.ReplyTelNo = cur.getString(cur.getColumnIndex("ReplyTelNo"));
					Result.ReplyComment = cur.getString(cur.getColumnIndex("ReplyComment"));
					Result.ReplyOpenFlag = cur.getString(cur.getColumnIndex("ReplyOpenFlag"));
					Result.ReplyOnOff = cur.getString(cur.getColumnIndex("ReplyOnOff"));
					Result.ReplyFlag = cur.getString(cur.getColumnIndex("ReplyFlag"));
					Result.SendReceiveFlag = cur.getString(cur.getColumnIndex("SendReceiveFlag"));
				}

			} catch (Exception e) {
				throw e;

			} finally {

				// Both the database and the cursor are closed in finally, so they are released
				// whether or not the read throws.
				if ((db != null) && (db.isOpen())) {
					db.close();
				}

				if ((cur != null) && (!cur.isClosed())) {
					cur.close();
				}

			}
			return Result;
		}


		/******************************************************
		 * メッセージ開封通知送信
		 *
		 * @throws Exception
		 *
		 */
		private Boolean SendOpenMessage () throws Exception {


			try {

				//---------------------------------------------
				// リクエストデータの作成
				//---------------------------------------------
				LOG.ProcessLog(TAG, "リクエストデータの作成", "", "");

				List<SendOpenMessage.RequestData> Requests;
				Requests = new ArrayList<SendOpenMessage.RequestData>();

				SendOpenMessage.RequestData Request = new SendOpenMessage.RequestData();
				// The request copies every DetailsData field. Only SendOpenFlag is forced to "1",
				// and Body and ReplyComment pass through convNewLineToRepstring.
				Request.SendUserId = DetailsData.SendUserId;
				Request.SendUserName = DetailsData.SendUserName;
				Request.SendDatetime = DetailsData.SendDatetime;
				Request.SendTelNo = DetailsData.SendTelNo;
				Request.Subject = DetailsData.Subject;
				Request.Body = ComOther.convNewLineToRepstring(DetailsData.Body);
				Request.AttachOnOff = DetailsData.AttachOnOff;
				Request.AttachFilename = DetailsData.AttachFilename;
				Request.ReplyType = DetailsData.ReplyType;
				Request.SendOpenFlag = "1";
				Request.ReplyUserId = DetailsData.ReplyUserId;
				Request.ReplyUserName = DetailsData.ReplyUserName;
				Request.ReplyDatetime = DetailsData.ReplyDatetime;
				Request.ReplyTelNo = DetailsData.ReplyTelNo;
				Request.ReplyComment = ComOther.convNewLineToRepstring(DetailsData.ReplyComment);
				Request.ReplyOpenFlag = DetailsData.ReplyOpenFlag;
				Request.ReplyOnOff = DetailsData.ReplyOnOff;
				Request.ReplyFlag = DetailsData.ReplyFlag;
				Request.SendReceiveFlag = DetailsData.SendReceiveFlag;
				Requests.add(Request);

				// The local variable has the same name as its class, so the later Update, Execute
				// and UpdateSent calls go through this instance. It is built from the web service
				// URL and key in AppSettings.
				SendOpenMessage SendOpenMessage = new SendOpenMessage(AppSettings.WebServiceUrl(), AppSettings.PlsKey());

				//---------------------------------------------
				// 内部データ登録
				//---------------------------------------------
				LOG.ProcessLog(TAG, "内部データ登録", "", "");
				// Update takes the single request and runs before the web service call, so it
				// happens even if the call later fails or returns a non-zero code.
				SendOpenMessage.Update(getApplicationContext(), Request);

				//---------------------------------------------
				// WEBサービス呼び出し
				//---------------------------------------------
				LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
				// Execute takes the list, which here always holds exactly one request.
				SendOpenMessage.Response Response = SendOpenMessage.Execute(Requests);

				//---------------------------------------------
				// 内部データ更新
				//---------------------------------------------
				if (Response != null) {
					// Only ResultCode "0" leads to UpdateSent and RESULT_OK for the calling
					// screen. A null response or any other code falls through and returns false.
					if (Response.ResultCode.equals("0")) {

						LOG.ProcessLog(TAG, "内部データ更新", "", "");
						SendOpenMessage.UpdateSent(getApplicationContext(), Requests);
						ActMessageDetailsSingle.this.setResult(Activity.RESULT_OK);
						return true;

					}
				}

			} catch (Exception e) {
				// Rethrown so that doInBackground's catch logs it and returns false.
				throw e;
			}
			return false;
		}

	}
}
