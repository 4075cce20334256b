/*
 * Each refresh runs asyncInitializing. Its worker step may write an access log, then reloads the
 * option flags, downloads new messages through downloadMessage and reads T_MESSAGE through
 * getListData, which folds the rows of one sent message into a single ListData. onPostExecute
 * swaps the result into ListDataList, sets the layout on the first run and binds a new
 * ListAdapter. Refreshes are started by onCreate, by a RESULT_OK return from a details or reply
 * screen, and by SerSendTempStore, whose listener is registered only between onResume and onPause.
 */
package com.caldavo.system.CALDAVOLocationService.message;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ActivityTransition;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComLog;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.Const;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.ComMessage;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress;
import com.caldavo.system.CALDAVOLocationService.receiver.SerSendTempStore;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadMessage;
import com.caldavo.system.CALDAVOLocationService.settings.ConstFontSize;

import java.util.ArrayList;
import java.util.List;

/**
 * メッセージ一覧画面（PLSA02010）です。
 * Downloads the user's messages into T_MESSAGE and lists the received ones (one row each) and the
 * sent ones (one row per message, whatever the number of recipients). A tap opens the reply screen
 * (received, not yet replied), the single details screen, or the multiple details screen (sent to
 * several).
 */
public class ActMessageList extends BaseActivity
		implements AdapterView.OnItemClickListener, SerSendTempStore.OnSendTempStoreListener {

	/** 一覧の表示データ */
	private List<ListData> ListDataList = new ArrayList<ListData>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			TAG = ActMessageList.class.getSimpleName();
			SCREEN_ID = "PLSA02010";
			SCREEN_TYPE = "MAIN";
			// No layout is set here; asyncInitializing.onPostExecute calls setContentView the
			// first time it completes, once the option flags used for the action bar have been
			// loaded.
			super.onCreate(savedInstanceState);

			// アクションバー生成
			Actionbar = new ComActionbar(this, "1");

			// 初期表示
			new asyncInitializing().execute(true);
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "初期処理", e);
		}
	}

	@Override
	protected void onResume() {
		// Because the listener is removed again in onPause, send completions that happen while
		// another screen is in front do not refresh this list.
		super.onResume();
		// 一時保存データ（メッセージ）送信後の再表示通知を受け取る
		SerSendTempStore.setOnSendTempStoreListener(this);
	}

	@Override
	protected void onPause() {
		SerSendTempStore.setOnSendTempStoreListener(null);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
			LOG.ProcessLog(TAG, "画面破棄", "", "Viewのクリンアップ");
			ComOther.cleanupView(findViewById(R.id.LayMessageList));
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "画面破棄", e);
		}
	}

	/**
	 * 一時保存データ（メッセージ）送信完了の通知です。送信スレッドから呼ばれるため、UIスレッドで再表示します。
	 */
	@Override
	public void onSendTempStore() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LOG.ProcessLog(TAG, "メッセージ一覧の再表示", "", "一時保存データ送信完了");
				// false skips the access log, which only the first load from onCreate writes.
				new asyncInitializing().execute(false);
			}
		});
	}

	/**
	 * 一覧の項目選択です。
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			LOG.FunctionLog(TAG, "リストアイテム選択", "", "start");
			ListData item = (ListData) parent.getItemAtPosition(position);

			Intent intent;
			int requestCode;
			// For example, a sent message with three recipients opens the multiple details screen,
			// and a received message with ReplyOnOff "0" opens the reply screen. A sent message
			// with one recipient, or a received message already replied to, opens the single
			// details screen.
			if (item.SendReceiveFlag.equals("1") && item.ReplyCount > 1) {
				// 複数宛の送信メッセージ
				intent = new Intent(getApplicationContext(), ActMessageDetailsMultiple.class);
				requestCode = Const.REQUESTCODE_MESSAGE_DETEAIL_MULTIPLE;
			} else if (item.SendReceiveFlag.equals("2") && item.ReplyOnOff.equals("0")) {
				// 未返信の受信メッセージ
				intent = new Intent(getApplicationContext(), ActMessageReply.class);
				requestCode = Const.REQUESTCODE_MESSAGE_REPLY;
			} else {
				intent = new Intent(getApplicationContext(), ActMessageDetailsSingle.class);
				requestCode = Const.REQUESTCODE_MESSAGE_DETEAIL_SINGLE;
			}
			LOG.ProcessLog(TAG, "画面遷移", "", "送信者ID=" + item.SendUserId + ", 送信日時=" + item.SendDatetime
					+ ", 返信者ID=" + item.ReplyUserId + ", requestCode=" + requestCode);
			// These three extras identify the message; for a grouped sent message, ReplyUserId is
			// that of the group's first row, which is the lowest ReplyUserId in sort order.
			intent.setAction(Intent.ACTION_VIEW);
			intent.putExtra("SendUserId", item.SendUserId);
			intent.putExtra("SendDatetime", item.SendDatetime);
			intent.putExtra("ReplyUserId", item.ReplyUserId);
			startActivityForResult(intent, requestCode);
			ActivityTransition.overridePendingTransition(this, 1);

			LOG.FunctionLog(TAG, "リストアイテム選択", "", "end");
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "リストアイテム選択", e);
		}
	}

	/**
	 * 遷移先Activityからのリターンです。開封・返信された場合は一覧を再表示します。
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			// Only a RESULT_OK return from one of the three message screens refreshes the list;
			// backing out without it leaves the list as it was.
			if ((requestCode == Const.REQUESTCODE_MESSAGE_DETEAIL_SINGLE || requestCode == Const.REQUESTCODE_MESSAGE_DETEAIL_MULTIPLE || requestCode == Const.REQUESTCODE_MESSAGE_REPLY) && resultCode == RESULT_OK) {
				LOG.ProcessLog(TAG, "メッセージ一覧の再表示", "", "requestCode=" + requestCode);
				new asyncInitializing().execute(false);
			}
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "遷移先Activityからのリターン", e);
		}
	}

	/**
	 * 一覧の1行（受信メッセージ1件、または送信メッセージ1件とその宛先数）です。
	 */
	private static class ListData {
		String SendReceiveFlag = null;
		String SendUserId = null;
		String SendUserName = null;
		String SendDatetime = null;
		String Subject = null;
		String ReplyUserId = null;
		String ReplyUserName = null;
		String ReplyOpenFlag = null;
		String ReplyOnOff = null;
		/** 未開封（受信：自分が未開封、送信：相手の開封・返信を未確認） */
		boolean UnOpened = false;
		/** 宛先数（送信メッセージ） */
		int ReplyCount = 1;
		/** 開封済みの宛先数 */
		int OpenCount = 0;
		/** 返信済みの宛先数 */
		int ReplyOnCount = 0;
	}

	/**
	 * T_MESSAGEから表示期間内のメッセージを読み、送信メッセージは送信者・送信日時ごとにまとめます。
	 */
	private List<ListData> getListData(Context context) throws Exception {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		List<ListData> list = new ArrayList<ListData>();
		try {
			db = new ComSQLite(context).getReadableDatabase();
			// MessageOrder "1" sorts newest first and any other value oldest first;
			// downloadMessage sends the server the same range start.
			String order = AppSettings.MessageOrder().equals("1") ? "DESC" : "ASC";
			// Within one SendDatetime, sent rows ("1") sort before received rows ("2") and then by
			// ReplyUserId. That keeps the recipients of one sent message next to each other for
			// the grouping below.
			cursor = db.rawQuery(
					" SELECT *\n" +
					"FROM\n" +
					"    T_MESSAGE\n" +
					"WHERE\n" +
					"    SendDatetime >= ?\n" +
					"ORDER BY\n" +
					"    SendDatetime " + order + "\n" +
					",   SendReceiveFlag\n" +
					",   ReplyUserId;",
					new String[] { MethodMessage.getSendDatetime(AppSettings.MessageRangeDatetime()) });

			// group points at the list entry of the sent message currently being folded; every
			// received row clears it, so only directly consecutive sent rows are merged.
			ListData group = null;
			while (cursor.moveToNext()) {
				ListData data = new ListData();
				data.SendReceiveFlag = cursor.getString(cursor.getColumnIndex("SendReceiveFlag"));
				data.SendUserId = cursor.getString(cursor.getColumnIndex("SendUserId"));
				data.SendUserName = cursor.getString(cursor.getColumnIndex("SendUserName"));
				data.SendDatetime = cursor.getString(cursor.getColumnIndex("SendDatetime"));
				data.Subject = cursor.getString(cursor.getColumnIndex("Subject"));
				data.ReplyUserId = cursor.getString(cursor.getColumnIndex("ReplyUserId"));
				data.ReplyUserName = cursor.getString(cursor.getColumnIndex("ReplyUserName"));
				data.ReplyOpenFlag = cursor.getString(cursor.getColumnIndex("ReplyOpenFlag"));
				data.ReplyOnOff = cursor.getString(cursor.getColumnIndex("ReplyOnOff"));
				String sendOpenFlag = cursor.getString(cursor.getColumnIndex("SendOpenFlag"));

				// Received rows are never merged, and they count as unopened while ReplyOpenFlag
				// is "0".
				if (data.SendReceiveFlag.equals("2")) {
					data.UnOpened = data.ReplyOpenFlag.equals("0");
					list.add(data);
					group = null;
					continue;
				}
				// A sent row counts as unopened when the recipient has opened it (ReplyOpenFlag
				// "1") but SendOpenFlag is still "0".
				boolean unOpened = data.ReplyOpenFlag.equals("1") && sendOpenFlag.equals("0");
				int opened = data.ReplyOpenFlag.equals("1") ? 1 : 0;
				int replied = data.ReplyOnOff.equals("1") ? 1 : 0;
				// Example: three sent rows share the sender and SendDatetime; recipient A opened
				// and replied, B only opened, and C did neither. They become one entry with
				// ReplyCount 3, OpenCount 2 and ReplyOnCount 1.
				if (group != null && group.SendUserId.equals(data.SendUserId)
						&& group.SendDatetime.equals(data.SendDatetime)) {
					// 同じ送信メッセージの別の宛先
					group.ReplyCount++;
					group.OpenCount += opened;
					group.ReplyOnCount += replied;
					group.UnOpened |= unOpened;
					continue;
				}
				data.UnOpened = unOpened;
				data.OpenCount = opened;
				data.ReplyOnCount = replied;
				list.add(data);
				group = data;
			}
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * 一覧のアダプターです。
	 */
	private class ListAdapter extends ArrayAdapter<ListData> {

		private LayoutInflater layoutInflater = null;

		public ListAdapter(Context context, List<ListData> objects) {
			super(context, 0, objects);
			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ListData item = getItem(position);
				// A new row view is inflated on every call, and convertView is not reused; on an
				// exception the method still returns that view, possibly only partly filled.
				convertView = layoutInflater.inflate(R.layout.act_message_list_row, null);

				// 開封アイコン
				ImageView imgOpen = (ImageView) convertView.findViewById(R.id.img_MessageOpen);
				imgOpen.setImageResource(item.UnOpened ? R.drawable.ic_email : R.drawable.ic_email_open);

				// 送受信区分・相手
				TextView txtSendReceive = (TextView) convertView.findViewById(R.id.txt_SendReceive);
				TextView txtUserName = (TextView) convertView.findViewById(R.id.txt_UserName);
				TextView txtState = (TextView) convertView.findViewById(R.id.txt_MessageState);
				if (item.SendReceiveFlag.equals("2")) {
					txtSendReceive.setText(getString(R.string.MessageList_Receive));
					txtUserName.setText(item.SendUserName);
					// Received rows show unopened, replied (in red) or not replied, checked in
					// that order.
					if (item.ReplyOpenFlag.equals("0")) {
						txtState.setText(getString(R.string.Message_UnOpened));
						txtState.setTextColor(Color.BLACK);
					} else if (item.ReplyOnOff.equals("1")) {
						txtState.setText(getString(R.string.Message_Reply));
						txtState.setTextColor(Color.RED);
					} else {
						txtState.setText(getString(R.string.Message_UnReply));
						txtState.setTextColor(Color.BLACK);
					}
				} else {
					txtSendReceive.setText(getString(R.string.MessageList_Send));
					if (item.ReplyCount > 1) {
						// In the getListData example, this shows A's name with the count 2 for the
						// other recipients.
						txtUserName.setText(getString(R.string.MessageList_ReplyUsers, item.ReplyUserName, item.ReplyCount - 1));
					} else {
						txtUserName.setText(item.ReplyUserName);
					}
					// For sent rows, any reply wins, then any open, then unopened. With
					// ReplyOnCount 1 of ReplyCount 3, the text is the reply label plus " 1/3" in
					// red; a single recipient gets no fraction.
					if (item.ReplyOnCount > 0) {
						txtState.setText(getString(R.string.Message_ReplyOn)
								+ (item.ReplyCount > 1 ? " " + item.ReplyOnCount + "/" + item.ReplyCount : ""));
						txtState.setTextColor(Color.RED);
					} else if (item.OpenCount > 0) {
						txtState.setText(getString(R.string.Message_ReplyOff));
						txtState.setTextColor(Color.BLACK);
					} else {
						txtState.setText(getString(R.string.Message_UnOpened));
						txtState.setTextColor(Color.BLACK);
					}
				}
				txtUserName.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));

				// 件名
				TextView txtSubject = (TextView) convertView.findViewById(R.id.txt_Subject);
				txtSubject.setText(item.Subject);
				txtSubject.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));

				// 送信日時
				TextView txtSendDatetime = (TextView) convertView.findViewById(R.id.txt_SendDatetime);
				txtSendDatetime.setText(ComOther.toDateTimeFormat(item.SendDatetime));
			} catch (Exception e) {
				LOG.ErrorLog(TAG, "メッセージ一覧表示アダプター", e);
			}
			return convertView;
		}
	}

	/**
	 * メッセージのダウンロードと一覧表示スレッドです。引数trueは初期表示（アクセスログを出力します）。
	 */
	private class asyncInitializing extends AsyncTask<Boolean, Void, Boolean> {

		private DlgProgress progressDialog = null;
		private List<ListData> listData = null;

		@Override
		protected void onPreExecute() {
			try {
				LOG.FunctionLog(TAG, "一覧表示スレッド", "", "start");
				progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I", "", "");
				progressDialog.show(getSupportFragmentManager(), getLocalClassName());
			} catch (Exception e) {
				LOG.ErrorLog(TAG, "一覧表示スレッド", e);
			}
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// downloaded stays false if anything in the first try throws, yet the stored list is
			// still read in the second try.
			boolean downloaded = false;
			try {
				// params[0] is true only for the run started from onCreate.
				if (params[0]) {
					LOG.ProcessLog(TAG, "アクセスログの出力", "", "");
					ComLog.AccessLog(getApplicationContext(), SCREEN_ID);
				}
				LOG.ProcessLog(TAG, "オプション機能利用可否の取得", "", "");
				ComOther.getOptionUsedOnOff(getApplicationContext());

				LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "メッセージ情報のダウンロード");
				downloaded = downloadMessage(getApplicationContext());
			} catch (Exception e) {
				LOG.ErrorLog(TAG, "一覧表示スレッド", e);
			}
			try {
				// ダウンロードできない場合も保存済みのメッセージを表示する
				LOG.ProcessLog(TAG, "メッセージ情報の取得", "", "");
				listData = getListData(getApplicationContext());
			} catch (Exception e) {
				LOG.ErrorLog(TAG, "一覧表示スレッド", e);
				// A failed read leaves listData null, and onPostExecute then keeps the previous
				// ListDataList.
				return false;
			}
			return downloaded;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// The layout and action bar are set only on the first completion, after
				// doInBackground has loaded ComOther's option flags; option 1 changes one of the
				// action bar arguments.
				if (findViewById(R.id.LayMessageList) == null) {
					setContentView(R.layout.act_message_list);
					if (ComOther.OptionValidOnOff1.equals("1")) {
						Actionbar.showActionbar(getString(R.string.MessageList), "0", "1", "1");
					} else {
						Actionbar.showActionbar(getString(R.string.MessageList), "0", "0", "1");
					}
				}
				if (listData != null) {
					ListDataList = listData;
				}
				ListView listView = (ListView) findViewById(R.id.lst_Message);
				listView.setAdapter(new ListAdapter(ActMessageList.this, ListDataList));
				listView.setOnItemClickListener(ActMessageList.this);
				LOG.FunctionLog(TAG, "一覧表示スレッド", "", "end");
			} catch (Exception e) {
				LOG.ErrorLog(TAG, "一覧表示スレッド", e);
			} finally {
				// The dialog is closed in finally, so it goes away even when binding the list
				// fails.
				progressDialog.close();
			}
			try {
				// The warning for a failed download appears after the list is bound, so the stored
				// messages stay visible behind it.
				if (!result) {
					ComMessage.showAlertDialog(getApplicationContext(), getSupportFragmentManager(), "PD00A00010W", null).show();
				}
			} catch (Exception e) {
				LOG.ErrorLog(TAG, "一覧表示スレッド", e);
			}
		}

		/**
		 * メッセージ情報をダウンロードしてT_MESSAGEに登録します。
		 * @return 成功時true
		 */
		private boolean downloadMessage(Context context) throws Exception {
			DownloadMessage download = new DownloadMessage(AppSettings.WebServiceUrl(), AppSettings.PlsKey());
			// Sends the range start, the sort order and the DownloadDateMessage kept from the last
			// download that returned rows.
			DownloadMessage.Response res = download.Execute(
					MethodMessage.getSendDatetime(AppSettings.MessageRangeDatetime()),
					AppSettings.MessageOrder(),
					AppSettings.DownloadDateMessage());
			if (res == null || !res.ResultCode.equals("0")) {
				LOG.WarningLog(TAG, "メッセージ情報のダウンロード", "", "失敗");
				return false;
			}
			if (res.MESSAGE != null && res.MESSAGE.size() > 0) {
				LOG.ProcessLog(TAG, "メッセージ情報のダウンロード", "", "データ" + res.MESSAGE.size() + "件");
				download.Insert(context, res.MESSAGE);
				// The server's DownloadDate is stored only after Insert and only when rows
				// arrived; an empty response keeps the old value.
				AppSettings.DownloadDateMessage(res.DownloadDate);
			}
			return true;
		}
	}
}
