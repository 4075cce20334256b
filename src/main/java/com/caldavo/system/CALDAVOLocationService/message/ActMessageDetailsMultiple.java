/*
 * Shows one sent message (its body and send time) together with the list of replies it received,
 * keyed by the sender ID and send time passed in the starting Intent. onCreate stores those two
 * keys and starts asyncInitializing, which logs access, loads option settings and reads the
 * message header into DetailsData on a worker thread, then on the UI thread builds the layout,
 * queries the reply rows and binds them through ListAdapter. Tapping a reply opens
 * ActMessageDetailsSingle with the two keys plus the reply's user ID. When that screen returns
 * RESULT_OK, asyncRefresh re-queries and rebinds the list, and RESULT_OK is passed on to this
 * screen's own caller.
 */
package com.caldavo.system.CALDAVOLocationService.message;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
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
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress;
import com.caldavo.system.CALDAVOLocationService.common.message.OnDialogClickListener;
import com.caldavo.system.CALDAVOLocationService.settings.ConstFontSize;

import java.util.ArrayList;
import java.util.List;

/**
 * メッセージの詳細（複数）画面
 */
public class ActMessageDetailsMultiple extends BaseActivity
        implements OnDialogClickListener, AdapterView.OnItemClickListener, View.OnClickListener, ComActionbar.OnActionbarClickListener {

	// 送信者ＩＤ
	private String SendUserId = null;

	// 送信日時
	private String SendDatetime = null;

	// 表示用データ
	private DataMessage DetailsData = null;

	// リストアダプター
	private ListAdapter ListAdapter = null;

	/**
	 * 初期処理
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// TAG, SCREEN_ID and SCREEN_TYPE are assigned before super.onCreate, so they already hold
		// this screen's values when the base class's onCreate runs. The Intent keys are read
		// before the init task starts because its queries bind them as parameters.
		try {
			// Activity名の取得
			TAG = ActMessageDetailsMultiple.class.getSimpleName();

			// 画面ＩＤ
			SCREEN_ID = "PLSA02031";

			// 画面タイプの設定 [THM MAIN SUB]
			SCREEN_TYPE = "SUB";

			// 親の処理
			super.onCreate(savedInstanceState);

			// アクションバーの制御
			Actionbar = new ComActionbar(this, "1");

			// 送信者ＩＤ
			SendUserId = this.getIntent().getStringExtra("SendUserId");

			// 送信日時
			SendDatetime = this.getIntent().getStringExtra("SendDatetime");

			// 初期処理
			new asyncInitializing().execute();

		} catch(Exception e) {

			// ログ出力
			LOG.ErrorLog(TAG, "初期処理", e);
		}
	}

	/*
	 * ＜画面制御＞
	 *
	 * inflate > ( generate >>>> initiallize )
	 * > CreateView > ( ApplicationCreate )
	 * > StartActivity > Start > ( restore )
	 * > ActivityResult
	 * > ResumeFragment > Resume
	 * > PostResume
	 * > Active
	 *
	 * >>> 表示中 <<<
	 *
	 * > PauseFragment > SaveState > Stop
	 *
	 * >>> 非表示中 <<<
	 *
	 * > ResumeFragment > ReStart > Resume
	 * > PostResume
	 * > Active
	 *
	 * >>> 表示中 <<<
	 *
	 * > PauseFragment > SaveState > Stop
	 *
	 * >>> 非表示中 <<<
	 *
	 * > Destroy
	 */

	@Override
	protected void onResume() {

		// 親の処理
		super.onResume();
	}

	/**
	 * Like onResume, onPause and onStop, this override only delegates to the base class.
	 */
	@Override
	public void onAttachedToWindow() {

		// 親の処理
		super.onAttachedToWindow();
	}

	@Override
	protected void onPause() {

		// 親の処理
		super.onPause();
	}

	@Override
	protected void onStop() {

		// 親の処理
		super.onStop();
	}

	@Override
	protected void onDestroy() {

		// The base class teardown runs first. The view tree under LayReceiveMessage is then passed
		// to ComOther.cleanupView, and any exception is logged instead of thrown.
		try {
			// 親の処理
			super.onDestroy();

			// ログ出力
			LOG.ProcessLog(TAG, "画面破棄", "", "Viewのクリンアップ");

			// Viewのクリンアップ
			ComOther.cleanupView(findViewById(R.id.LayReceiveMessage));

		} catch(Exception e) {

			// ログ出力
			LOG.ErrorLog(TAG, "画面破棄", e);
		}
	}

	/**
	 * キー入力イベント
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {

		// 親の処理
		return super.onKeyDown(keyCode, e);
	}

	/**
	 * 確認ダイアログから応答を受け取った際に呼び出されるメソッド
	 */
	@Override
	public void onOKClick(String dialog_type) {

		// 親の処理
		super.onOKClick(dialog_type);
	}

	/**
	 * 確認ダイアログからキャンセルを受け取った際に呼び出されるメソッド
	 */
	@Override
	public void onCancelClick(String dialog_type) {

		// 親の処理
		super.onCancelClick(dialog_type);
	}

	/**
	 * アクションバーBACKキーボタン押下
	 */
	@Override
	public void onActionbarBackClick() {

		// 親の処理
		super.onActionbarBackClick();
	}

	/**
	 * 不具合レポート送信
	 */
	@Override
	public void onSendReportClick(String text) {

		// 親の処理
		super.onSendReportClick(text);
	}

	/**
	 * アプリケーション再起動
	 */
	@Override
	public void onRebootClick(String text) {

		// 親の処理
		super.onRebootClick(text);
	}

	/**
	 * ボタン押下実装
	 */
	@Override
	public void onClick(View v) {

		try {
			// Each phone-number label dials whatever text that TextView shows at the moment of the
			// click. Clicks from views with any other ID fall through and do nothing.
			switch(v.getId()) {

			// 返信者「連絡先」ラベル
			case R.id.txt_ForwardReplyTelNo:

				// ログ出力
				LOG.ProcessLog(TAG, "ボタン押下", "", "返信者「連絡先」ラベル");

				// カスタム電話発信
				ComOther.callTelephone(this, ((TextView) findViewById(R.id.txt_ForwardReplyTelNo)).getText().toString());

				// Without this break, control would fall into the sender label's case and dial a
				// second number.
				break;

			// 送信者「連絡先」ラベル
			case R.id.txt_ReceiveSendTelNo:

				// ログ出力
				LOG.ProcessLog(TAG, "ボタン押下", "", "送信者「連絡先」ラベル");

				// カスタム電話発信
				ComOther.callTelephone(this, ((TextView) findViewById(R.id.txt_ReceiveSendTelNo)).getText().toString());

				// No default branch is present, so unknown view IDs are ignored silently.
				break;

			}

		} catch(Exception e) {

			// ログ出力
			LOG.ErrorLog(TAG, "ボタン押下", e);
		}
	}

	/**
	 * リスト選択
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The reply user ID is read back from the row's own txt_KeyReplyUserId view, which getView
		// filled from ListData.ReplyUserId, rather than from the adapter item. Together with the
		// two screen keys, it identifies the single reply shown on the next screen.
		try {
			// 関数ログ出力
			LOG.FunctionLog(TAG, "リストアイテム選択", "", "start");

			// 返信者IＤ
			String ReplyUserId = ((TextView) view.findViewById(R.id.txt_KeyReplyUserId)).getText().toString();

			// ログ出力
			LOG.ProcessLog(TAG, "「メッセージ詳細（単一）」画面へ遷移", "",
					"送信者ID=" + SendUserId + ", 送信日時=" + SendDatetime + ", 返信者ID=" + ReplyUserId);

			// インテントの生成
			Intent intent = new Intent(getApplicationContext(), ActMessageDetailsSingle.class);

			// インテントにアクションを詰める
			intent.setAction(Intent.ACTION_VIEW);

			// 送信者ＩＤ
			intent.putExtra("SendUserId", SendUserId);
			// 送信日時
			intent.putExtra("SendDatetime", SendDatetime);
			// 返信者ＩＤ
			intent.putExtra("ReplyUserId", ReplyUserId);

			// 画面遷移
			startActivityForResult(intent, Const.REQUESTCODE_MESSAGE_DETEAIL_SINGLE);
			// The custom transition is applied right after starting the activity, so it replaces
			// the default animation for this navigation.
			ActivityTransition.overridePendingTransition(this, 1);

			// 関数ログ出力
			LOG.FunctionLog(TAG, "リストアイテム選択", "", "end");

		} catch(Exception e) {

			// ログ出力
			LOG.ErrorLog(TAG, "リストアイテム選択", e);
		}
	}

	/**
	 * 遷移先Activityからのリターン
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		try {
			// 親の処理
			super.onActivityResult(requestCode, resultCode, data);

			// 関数ログ出力
			LOG.FunctionLog(TAG, "遷移先Activityからのリターン", "", "start");

			// Only the single-detail request code is handled. For a result code other than
			// RESULT_OK, nothing is reloaded and this activity's result is left unchanged.
			switch(requestCode) {

			// 「メッセージ詳細（単一）」画面
			case Const.REQUESTCODE_MESSAGE_DETEAIL_SINGLE:

				// 正常
				if(resultCode == RESULT_OK) {

					// ログ出力
					LOG.ProcessLog(TAG, "返信一覧の再表示", "", "「メッセージ詳細（単一）」画面から復帰");

					// 再表示
					new asyncRefresh().execute();

					// 戻り値の設定
					setResult(RESULT_OK);
				}

				// setResult(RESULT_OK) above lets the screen that opened this one learn that a
				// reply may have changed, after this screen's list has already been scheduled for
				// reload.
				break;

			}

			// 関数ログ出力
			LOG.FunctionLog(TAG, "遷移先Activityからのリターン", "", "end");

		} catch(Exception e) {

			// ログ出力
			LOG.ErrorLog(TAG, "遷移先Activityからのリターン", e);
		}
	}

	/*
	 * ＜共通＞
	 */

	/**
	 * リストデータの取得
	 *
	 * @return List<ListData>
	 */
	private List<ListData> getListData(Context context) throws Exception {

		// DB
		SQLiteDatabase mDb = null;

		// The cursor is declared outside the try so the finally block can close it on both the
		// success and the exception path.
		Cursor mCursor = null;

		// Selects reply rows for this message (SendUserId and SendDatetime match, SendReceiveFlag
		// = "1") in ascending ReplyUserId order, for example IDs "A01", "A02", "B10" in that
		// order. Each row becomes one ListData, and zero matching rows give an empty list and an
		// empty ListView.
		try {
			// DB接続
			mDb = new ComSQLite(context).getReadableDatabase();

			// DB検索
			mCursor = mDb.rawQuery(
					"" +
							"SELECT" + "\n" +
							"    " + "SendOpenFlag" + "\n" +
							",   " + "ReplyUserId" + "\n" +
							",   " + "ReplyUserName" + "\n" +
							",   " + "ReplyComment" + "\n" +
							",   " + "ReplyDatetime" + "\n" +
							",   " + "ReplyOpenFlag" + "\n" +
							",   " + "ReplyOnOff" + "\n" +
							"FROM" + "\n" +
							"    " + "T_MESSAGE" + "\n" +
							"WHERE" + "\n" +
							"    " + "SendUserId" + " = ?" + "\n" +
							"AND " + "SendDatetime" + " = ?" + "\n" +
							"AND " + "SendReceiveFlag" + "  = ?" + "\n" +
							"ORDER BY" + "\n" +
							"    " + "ReplyUserId" + " ASC;"
					, new String[] { SendUserId, SendDatetime, "1" }
					);

			// リスト格納の生成
			List<ListData> listData = new ArrayList<ListData>();

			while(mCursor.moveToNext()) {

				// データの生成
				ListData data = new ListData();

				// All seven columns read here appear in the SELECT list, so each getColumnIndex
				// lookup finds its column. A column added here must also be added to the query.
				data.SendOpenFlag = mCursor.getString(mCursor.getColumnIndex("SendOpenFlag"));
				data.ReplyUserId = mCursor.getString(mCursor.getColumnIndex("ReplyUserId"));
				data.ReplyUserName = mCursor.getString(mCursor.getColumnIndex("ReplyUserName"));
				data.ReplyComment = mCursor.getString(mCursor.getColumnIndex("ReplyComment"));
				data.ReplyDatetime = mCursor.getString(mCursor.getColumnIndex("ReplyDatetime"));
				data.ReplyOpenFlag = mCursor.getString(mCursor.getColumnIndex("ReplyOpenFlag"));
				data.ReplyOnOff = mCursor.getString(mCursor.getColumnIndex("ReplyOnOff"));

				// データの設定
				listData.add(data);
			}

			// The list is built fully before return, so the adapter never holds a cursor, and the
			// finally block can close the database.
			return listData;

		} catch(Exception e) {

			// Exceptions are rethrown unchanged, so the caller's setLayout and then onPostExecute
			// decide how to log them.
			throw e;

		} finally {

			// This runs on every exit path, so both the database handle and the cursor are
			// released whether the loop finished or threw.
			if(mDb != null && mDb.isOpen()) {
				mDb.close();
			}
			if(mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
		}
	}

	/**
	 * リストデータクラス
	 *
	 */
	private class ListData {

		// 送信者「開封フラグ」
		String SendOpenFlag = null;

		// 返信者ＩＤ
		String ReplyUserId = null;

		// 返信者「ニックネーム」
		String ReplyUserName = null;

		// 返信内容
		String ReplyComment = null;

		// 返信日時
		String ReplyDatetime = null;

		// 返信者「開封フラグ」
		String ReplyOpenFlag = null;

		// 返信ONOFF
		String ReplyOnOff = null;
	}

	/**
	 * リストアダプタークラス
	 * 
	 *
	 */
	private class ListAdapter extends ArrayAdapter<ListData> {

		// XMLからのビュー生成
		private LayoutInflater layoutInflater = null;

		/**
		 * コンストラクタ
		 *
		 * @param context  コンテキスト
		 * @param resource
		 * @param objects  リストデータ
		 */
		public ListAdapter(Context context, int resource, List<ListData> objects) {

			// 親のコンストラクタ
			super(context, resource, objects);

			// コンテキストからインフレータの生成
			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * A fresh row layout is inflated for every position, and each view in it is filled from
		 * the ListData at that position. The read-state label comes from two flags: ReplyOnOff "0"
		 * with ReplyOpenFlag "0" shows the unopened text in black. ReplyOnOff "0" with any other
		 * ReplyOpenFlag shows the reply-off text in black. Any ReplyOnOff other than "0", such as
		 * "1", shows the reply-on text in red.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			try {
				// 対象データの取得
				ListData item = getItem(position);

				// リストViewの取得
				convertView = layoutInflater.inflate(R.layout.act_message_details_multiple_row, null);

				// 送信者「開封済アイコン」
				ImageView imgview = (ImageView) convertView.findViewById(R.id.img_ReplyOpen);

				// Only "0" (closed envelope) and "1" (open envelope) are mapped. Any other
				// SendOpenFlag value leaves the image defined in the row layout.
				if(item.SendOpenFlag.equals("0")) {

					// 送信者「開封未アイコン」の表示
					imgview.setImageResource(R.drawable.ic_email);
				}

				else if(item.SendOpenFlag.equals("1")) {

					// 送信者「開封済アイコン」の表示
					imgview.setImageResource(R.drawable.ic_email_open);
				}

				// 返信者「既読」ラベル
				TextView txtview = (TextView) convertView.findViewById(R.id.txt_ReplyOnOff);

				if(item.ReplyOnOff.equals("0")) {

					// This inner test is reached only when ReplyOnOff is "0", so ReplyOpenFlag
					// matters only for replies whose ON/OFF flag is "0".
					if(item.ReplyOpenFlag.equals("0")) {

						// 返信者「未開封」ラベルテキスト
						txtview.setText(getString(R.string.Message_UnOpened));
						// The text color is set on every branch because each row is inflated fresh
						// and its color must match the chosen label.
						txtview.setTextColor(Color.BLACK);
					}

					else {

						// 返信者「既読OFF」ラベルの表示
						txtview.setText(getString(R.string.Message_ReplyOff));
						txtview.setTextColor(Color.BLACK);
					}
				}

				else {

					// 返信者「既読ON」ラベルの表示
					txtview.setText(getString(R.string.Message_ReplyOn));
					// Red is used only for the reply-on case, which marks it apart from the two
					// black states.
					txtview.setTextColor(Color.RED);
				}

				// 返信者ＩＤ
				txtview = (TextView) convertView.findViewById(R.id.txt_KeyReplyUserId);
				// onItemClick reads this text back to decide which reply to open, so the view must
				// always carry the row's ReplyUserId.
				txtview.setText(item.ReplyUserId);

				// 返信者「ニックネーム」
				txtview = (TextView) convertView.findViewById(R.id.txt_ReplyUserName);
				// Only the nickname follows the user's font-size setting in the row. The comment
				// and datetime keep the sizes from the layout.
				txtview.setText(item.ReplyUserName);
				// フォントサイズの設定
				txtview.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));

				// 返信内容
				txtview = (TextView) convertView.findViewById(R.id.txt_ReplyComment);
				// The comment is set as stored, with no trimming or formatting.
				txtview.setText(item.ReplyComment);

				// 返信日時
				txtview = (TextView) convertView.findViewById(R.id.txt_ReplyDatetime);
				// The raw stored datetime is passed through ComOther.toDateTimeFormat, the same
				// formatter used for the send time in the header.
				txtview.setText(ComOther.toDateTimeFormat(item.ReplyDatetime));

			} catch(Exception e) {

				// ログ出力
				LOG.ErrorLog(TAG, "返信一覧表示アダプター", e);
			}

			// If an exception occurs before inflation, the convertView passed in (which may be
			// null) is returned. If it occurs after inflation, the partly filled row is returned.
			return convertView;
		}
	}

	/**
	 * 初期処理
	 *
	 *
	 */
	private class asyncInitializing extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The dialog is shown in onPreExecute and closed in the finally block of onPostExecute, so
		 * it stays up across the whole task whatever the outcome.
		 */
		private DlgProgress progressDialog = null;

		@Override
		protected void onPreExecute() {

			try {
				// 関数ログ出力
				LOG.FunctionLog(TAG, "初期表示スレッド", "", "start");

				// The dialog is created from the application context and shown through this
				// activity's support fragment manager, tagged with the activity's local class
				// name.
				progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I", "", "");
				progressDialog.show(getSupportFragmentManager(), getLocalClassName());

			} catch(Exception e) {

				// ログ出力
				LOG.ErrorLog(TAG, "初期設定スレッド", e);
			}
		}

		/**
		 * Runs off the UI thread. Access logging, option lookup and the header query happen in
		 * that order, and the first exception stops the rest and returns false.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				// アクセスログの出力
				LOG.ProcessLog(TAG, "アクセスログの出力", "", "");
				// The access log is recorded under SCREEN_ID, which onCreate set before this task
				// was started.
				ComLog.AccessLog(getApplicationContext(), SCREEN_ID);

				// オプション機能利用可否の取得
				LOG.ProcessLog(TAG, "オプション機能利用可否の取得", "", "");
				ComOther.getOptionUsedOnOff(getApplicationContext());

				// メッセージ情報の取得
				LOG.ProcessLog(TAG, "メッセージ情報の取得", "", "");
				// DetailsData is written here on the worker thread and read by onPostExecute and
				// setLayout on the UI thread after this method returns.
				DetailsData = getDetailsData(getApplicationContext());

			} catch(Exception e) {

				// ログ出力
				LOG.ErrorLog(TAG, "初期設定スレッド", e);

				return false;
			}

			// onPostExecute does not inspect this value and builds the layout in either case.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			try {
				// ログ出力
				LOG.ProcessLog(TAG, "レイアウトの設定", "", "");
				// setLayout has to run before anything that looks up views, because it is where
				// setContentView installs the layout.
				setLayout();

				// ログ出力
				LOG.ProcessLog(TAG, "アクションバーの表示", "", "");
				// The message subject read by getDetailsData becomes the action bar title.
				Actionbar.showActionbar(DetailsData.Subject, "1", "0", "0");

				// 関数ログ出力
				LOG.FunctionLog(TAG, "初期表示スレッド", "", "end");

			} catch(Exception e) {

				// ログ出力
				LOG.ErrorLog(TAG, "初期設定スレッド", e);

			} finally {

				// Closing in finally ensures the dialog is dismissed even when setLayout or the
				// action bar call throws.
				progressDialog.close();
			}
		}

		/**
		 * レイアウト設定
		 *
		 *
		 */
		private void setLayout() throws Exception {

			// setContentView is called only here, so asyncRefresh's setLayout, which looks up
			// lst_ReplyMessage without inflating, depends on this method having run first. The
			// reply query in getListData also runs here, on the UI thread.
			try {
				// メッセージ一覧画面の設定
				setContentView(R.layout.act_message_details_multiple);

				// 送信内容
				TextView txtview = (TextView) findViewById(R.id.txt_ForwardSendContents);
				// The scrolling movement method lets a long body scroll inside the TextView.
				txtview.setText(DetailsData.Body);
				// The body also follows the user's font-size setting, like the reply nicknames.
				txtview.setMovementMethod(ScrollingMovementMethod.getInstance());
				// フォントサイズの設定
				txtview.setTextSize(ConstFontSize.getFontSize(AppSettings.FontSize()));

				// 送信日時
				txtview = (TextView) findViewById(R.id.txt_ForwardSendDatetime);
				// The label resource and the formatted send time are joined with one space, for
				// example a label and a time such as "2024/01/05 10:30" become that label, a
				// space, then that time.
				txtview.setText(getString(R.string.MessageDetail_Title_ForwardSendDatetime) + " " + ComOther.toDateTimeFormat(DetailsData.SendDatetime));

				// リストアダプターの生成
				ListAdapter = new ListAdapter(ActMessageDetailsMultiple.this, 0, getListData(ActMessageDetailsMultiple.this));

				// リストViewの設定
				// リストViewの取得
				ListView listView = (ListView) findViewById(R.id.lst_ReplyMessage);
				// アダプターの設定
				listView.setAdapter(ListAdapter);
				// リスナーの設定
				listView.setOnItemClickListener(ActMessageDetailsMultiple.this);

			} catch(Exception e) {

				// The exception is rethrown so that onPostExecute logs it and still closes the
				// progress dialog.
				throw e;
			}
		}

		/**
		 * 詳細表示用データの取得
		 *
		 * @return DataMessage ... 表示用データ
		 */
		private DataMessage getDetailsData(Context context) throws Exception {

			// データ格納の生成
			DataMessage data = new DataMessage();

			// DB
			SQLiteDatabase mDb = null;
			// Declared outside the try so that the finally block can close it.
			Cursor mCursor = null;

			// Matches rows on SendUserId and SendDatetime only, with no SendReceiveFlag filter,
			// and copies every column of the first row into a new DataMessage. If no row matches,
			// the DataMessage is returned with none of these fields assigned.
			try {
				// DB接続
				mDb = new ComSQLite(context).getReadableDatabase();

				// DB検索
				mCursor = mDb.rawQuery(
						"" +
								" SELECT *" + "\n" +
								"FROM" + "\n" +
								"    " + "T_MESSAGE" + "\n" +
								"WHERE" + "\n" +
								"    " + "SendUserId" + " = ?" + "\n" +
								"AND " + "SendDatetime" + " = ?;"
						, new String[] { SendUserId, SendDatetime }
						);

				// 先頭行のみ取得
				if(mCursor.moveToNext()) {

					// 送信者ＩＤ
					data.SendUserId = mCursor.getString(mCursor.getColumnIndex("SendUserId"));

					// 送信者「ニックネーム」
					data.SendUserName = mCursor.getString(mCursor.getColumnIndex("SendUserName"));

					// 送信日時
					data.SendDatetime = mCursor.getString(mCursor.getColumnIndex("SendDatetime"));

					// 送信者「連絡先」
					data.SendTelNo = mCursor.getString(mCursor.getColumnIndex("SendTelNo"));

					// 件名
					data.Subject = mCursor.getString(mCursor.getColumnIndex("Subject"));

					// 本文
					data.Body = mCursor.getString(mCursor.getColumnIndex("Body"));

					// 添付ファイルマーク
					data.AttachOnOff = mCursor.getString(mCursor.getColumnIndex("AttachOnOff"));

					// 添付ファイルへのパス
					data.AttachFilename = mCursor.getString(mCursor.getColumnIndex("AttachFilename"));

					// 返信種別
					data.ReplyType = mCursor.getString(mCursor.getColumnIndex("ReplyType"));

					// 送信者「開封フラグ」
					data.SendOpenFlag = mCursor.getString(mCursor.getColumnIndex("SendOpenFlag"));

					// 返信者ＩＤ
					data.ReplyUserId = mCursor.getString(mCursor.getColumnIndex("ReplyUserId"));

					// 返信者「ニックネーム」
					data.ReplyUserName = mCursor.getString(mCursor.getColumnIndex("ReplyUserName"));

					// 返信日時
					data.ReplyDatetime = mCursor.getString(mCursor.getColumnIndex("ReplyDatetime"));

					// 返信者「連絡先」
					data.ReplyTelNo = mCursor.getString(mCursor.getColumnIndex("ReplyTelNo"));

					// 返信内容
					data.ReplyComment = mCursor.getString(mCursor.getColumnIndex("ReplyComment"));

					// 返信者「開封フラグ」
					data.ReplyOpenFlag = mCursor.getString(mCursor.getColumnIndex("ReplyOpenFlag"));

					// 返信者「ON／OFF」
					data.ReplyOnOff = mCursor.getString(mCursor.getColumnIndex("ReplyOnOff"));

					// 返信フラグ
					data.ReplyFlag = mCursor.getString(mCursor.getColumnIndex("ReplyFlag"));

					// 送受信フラグ
					data.SendReceiveFlag = mCursor.getString(mCursor.getColumnIndex("SendReceiveFlag"));
				}

			} catch(Exception e) {

				// Rethrown so that doInBackground catches it, logs it and returns false.
				throw e;

			} finally {

				// Both resources are released here on every path, before the populated DataMessage
				// is returned.
				if(mDb != null && mDb.isOpen()) {
					mDb.close();
				}
				if(mCursor != null && !mCursor.isClosed()) {
					mCursor.close();
				}
			}

			// The returned object is never null: either it holds the first matching row or it is
			// newly created and unfilled.
			return data;
		}
	}

	/**
	 * 再表示スレッド
	 *
	 *
	 */
	private class asyncRefresh extends AsyncTask<Void, Void, Boolean> {
		/**
		 * This dialog has the same show-then-close-in-finally lifecycle as the one in
		 * asyncInitializing.
		 */
		private DlgProgress progressDialog = null;

		@Override
		protected void onPreExecute() {

			try {
				// 関数ログ出力
				LOG.FunctionLog(TAG, "再表示スレッド", "", "start");

				progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I", "", "");
				progressDialog.show(getSupportFragmentManager(), getLocalClassName());

			} catch(Exception e) {

				// ログ出力
				LOG.ErrorLog(TAG, "再表示スレッド", e);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// No work runs on the worker thread. The reply list is re-queried in onPostExecute
			// through setLayout, on the UI thread.
			try {
			} catch(Exception e) {

				// ログ出力
				LOG.ErrorLog(TAG, "再表示スレッド", e);

				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			try {
				// ログ出力
				LOG.ProcessLog(TAG, "レイアウトの設定", "", "");
				// Only the reply list is rebuilt. The message body, send time and action bar keep
				// what asyncInitializing set.
				setLayout();

				// 関数ログ出力
				LOG.FunctionLog(TAG, "再表示スレッド", "", "end");

			} catch(Exception e) {

				// ログ出力
				LOG.ErrorLog(TAG, "再表示スレッド", e);

			} finally {

				// The dialog is closed whether or not the rebuild threw.
				progressDialog.close();
			}
		}

		/**
		 * レイアウト設定
		 *
		 *
		 */
		private void setLayout() throws Exception {

			// A new ListAdapter built from a fresh query replaces the old one in the shared field
			// and on the existing ListView, so rows that changed on the single-detail screen show
			// their new flags.
			try {
				// リストアダプターの生成
				ListAdapter = new ListAdapter(ActMessageDetailsMultiple.this, 0, getListData(ActMessageDetailsMultiple.this));

				// リストViewの設定
				// リストViewの取得
				ListView listView = (ListView) findViewById(R.id.lst_ReplyMessage);
				// アダプターの設定
				listView.setAdapter(ListAdapter);
				// リスナーの設定
				listView.setOnItemClickListener(ActMessageDetailsMultiple.this);

			} catch(Exception e) {

				// The exception is rethrown so that onPostExecute logs it and the finally block
				// still closes the dialog.
				throw e;
			}
		}
	}
}
