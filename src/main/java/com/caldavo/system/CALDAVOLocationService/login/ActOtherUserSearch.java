/*
 * Lets the user pick another staff member and open that person's schedule list. On creation a
 * background task refreshes the locally stored other-user data from the web service, reads up to
 * 100 users that have schedules from SQLite and inserts kana header rows; it then inflates the
 * layout and binds the row-name list. A typed search or a row-name toggle starts a second
 * background task that queries the database again and switches which of the two list panels is
 * visible. The two list fields and two adapters are shared between these tasks and setUserData,
 * which builds an adapter on first use and refills it after that. Tapping a user row opens the
 * schedule screen, and any activity result reloads this screen from the start.
 */
package com.caldavo.system.CALDAVOLocationService.login;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import com.caldavo.system.CALDAVOLocationService.common.ActivityTransition;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.Const;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.ComMessage;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress;
import com.caldavo.system.CALDAVOLocationService.common.message.OnDialogClickListener;
import com.caldavo.system.CALDAVOLocationService.schedule.ActScheduleList;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadOtherUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 他担当者検索画面のActivityを定義します。<br>
 */
public class ActOtherUserSearch extends BaseActivity
		implements
			View.OnClickListener,
			AdapterView.OnItemClickListener,
			OnDialogClickListener,
			ComActionbar.OnActionbarClickListener {

	/** 他担当者検索結果(行名)のデータリストを保持します。 */
	List<clsSelectUserListData> OtherUserRowStringDataList = new ArrayList<clsSelectUserListData>();

	/** 他担当者検索結果(文字列)のデータリストを保持します。 */
	List<clsSelectUserListData> OtherUserSearchStringDataList = new ArrayList<clsSelectUserListData>();

	/** 他担当者検索結果(行名)のアダプターを保持します。 */
	private clsOtherUserRowStringAdapter OtherUserRowStringAdapter;

	/** 他担当者検索結果(文字列)のアダプターを保持します。 */
	private clsOtherUserSearchStringAdapter OtherUserSearchStringAdapter;

	/**
	 * Activityの初期処理を実行します。<br>
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The layout is not inflated here; asyncInitializing inflates it in onPostExecute after
		// the background load, so no view lookups work until that task has finished.
		try {
			// TAG and the screen identifiers are assigned before super.onCreate, so they already
			// hold this screen's values when BaseActivity's onCreate runs.
			TAG = ActOtherUserSearch.class.getSimpleName();
			SCREEN_ID = "PLSA05060";
			SCREEN_TYPE = "MAIN";
			super.onCreate(savedInstanceState);

			// ActionBar生成
			this.Actionbar = new ComActionbar(this, "0");

			// 初期表示
			new asyncInitializing().execute();
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "初期処理", e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// After super.onDestroy the view tree under lay_user_search is cleaned up and the
		// adapters, action bar and row-name list are released; any exception is logged rather than
		// thrown.
		try {
			super.onDestroy();

			// クリーンアップ
			LOG.ProcessLog(TAG, "画面破棄", "", "Viewのクリンアップ");
			ComOther.cleanupView(findViewById(R.id.lay_user_search));
			this.OtherUserSearchStringAdapter = null;
			this.OtherUserRowStringAdapter = null;
			this.Actionbar = null;
			this.OtherUserRowStringDataList = null;
			this.OtherUserSearchStringAdapter = null;

		} catch (Exception e) {
			LOG.ErrorLog(TAG, "画面破棄", e);
		}
	}

	/**
	 * View要素のonClickイベントです。<br>
	 * 
	 * 
	 * @param v
	 *            イベントが発生したView
	 */
	@Override
	public void onClick(final View v) {

		try {
			// Every ToggleButton in the row-name group shares this listener, so the type check
			// comes first and the button's own label becomes the row name; all other views are
			// told apart by id.
			if (v instanceof ToggleButton) {
				LOG.ProcessLog(TAG, "ボタン押下", "", "「担当者検索（行名）」ボタン");
				searchRowStringUser(v);
			} else {
				final int id = v.getId();
				if (id == R.id.BtnClear) {
					LOG.ProcessLog(TAG, "ボタン押下", "", "「クリア」ボタン");
					clearSearch();
				} else {
					// Of the views setLayout registers, only the speak and search image buttons
					// reach this switch; other ids fall through and do nothing.
					switch (id) {
						case R.id.IbnSpeak :
							// ======================================================
							// 音声ボタンタップ時の処理
							// ======================================================
							LOG.ProcessLog(TAG, "ボタン押下", "", "「音声」ボタン");
							speakSearchString();
							break;
						case R.id.IbnSearch :
							LOG.ProcessLog(TAG, "ボタン押下", "", "「検索」ボタン");
							searchSearchStringUser();
							break;
					}
				}
			}
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "ボタン押下", e);
		}
	}

	/**
	 * 行名で他担当者を検索します。<br>
	 * 
	 * 
	 * @param v
	 *            イベントが発生したView
	 * @exception Exception
	 */
	private void searchRowStringUser(final View v) throws Exception {

		try {
			// The keyboard is hidden before the query starts. params[0] stays null, so the search
			// task treats this as a row-name search: it fills the row-name list and shows that
			// panel.
			ComOther.setKeybordOff(this, (EditText) findViewById(R.id.txt_search));
			final String[] params = { null, ((ToggleButton) v).getText().toString() };
			LOG.ProcessLog(TAG, "担当者検索スレッドの呼び出し", "", "");
			new asyncSearchUser().execute(params);
			// The highlight changes right away while the query runs in the background. A
			// ToggleButton flips its own state on each tap, so forcing the tapped one to checked
			// keeps it on even when it is tapped a second time.
			changeToggleButtonCheckedChange(v);
		} finally {
		}
	}

	/**
	 * 行名トグルボタンの選択状態を変更します。<br>
	 * 
	 * 
	 * @param v
	 *            イベントが発生したView
	 * @exception Exception
	 */
	private void changeToggleButtonCheckedChange(final View v) throws Exception {

		try {
			final ViewGroup LlyRowStringGroup = (ViewGroup) findViewById(R.id.LlyRowStringGroup);
			// Only direct children of the group are visited, and non-toggle children are skipped.
			// Example: with three toggles and the second one tapped, the second becomes checked
			// with white text and the other two become unchecked with gray text.
			for (int ii = 0; ii < LlyRowStringGroup.getChildCount(); ii++) {
				if (LlyRowStringGroup.getChildAt(ii) instanceof ToggleButton) {
					if (LlyRowStringGroup.getChildAt(ii) == v) {
						((ToggleButton) LlyRowStringGroup.getChildAt(ii)).setChecked(true);
						((ToggleButton) LlyRowStringGroup.getChildAt(ii)).setTextColor(Color.WHITE);
					} else {
						((ToggleButton) LlyRowStringGroup.getChildAt(ii)).setChecked(false);
						((ToggleButton) LlyRowStringGroup.getChildAt(ii)).setTextColor(Color.GRAY);
					}
				}
			}

		} finally {
		}
	}


	/**
	 * 他担当者検索文字列のデータを取得します。<br>
	 * 
	 * 
	 * @exception Exception
	 */
	private void searchSearchStringUser() throws Exception {

		try {
			// The text is read before the keyboard is hidden. params[1] is null, so a text search
			// never uses a row name.
			final String inputText = ((EditText) findViewById(R.id.txt_search)).getText().toString();
			ComOther.setKeybordOff(this, (EditText) findViewById(R.id.txt_search));
			final String[] params = { inputText, null };
			LOG.ProcessLog(TAG, "担当者検索スレッドの呼び出し", "", "");
			new asyncSearchUser().execute(params);
		} finally {
		}
	}

	/**
	 * 音声認識ボタン押下時の動作です。<br>
	 * 
	 * 
	 * @exception Exception
	 */
	private void speakSearchString() throws Exception {

		try {
			// Starts the platform speech recognizer in free-form mode with request code 0. Its
			// result comes back through onActivityResult, which does not check the request code
			// and reruns the initial load.
			final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Please Speech");
			startActivityForResult(intent, 0);
		} finally {
		}
	}

	/**
	 * クリアボタン押下時に検索状態をクリアします。<br>
	 * 
	 * 
	 * @exception Exception
	 */
	private void clearSearch() throws Exception {

		try {
			// Returns to the row-name panel and empties the input. The lists and the hit count are
			// left as they are, so the row-name list still shows whatever was last loaded into it.
			LOG.ProcessLog(TAG, "検索状態のクリア処理", "", "");
			((LinearLayout) findViewById(R.id.LlyRowString)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.LlySearchString)).setVisibility(View.GONE);
			((EditText) findViewById(R.id.txt_search)).setText("");
		} finally {
		}
	}

	/**
	 * Activityリターンイベントです。<br>
	 * 
	 * 
	 * @param requestCode
	 *            遷移元で設定したリクエストコード
	 * @param resultCode
	 *            遷移先Activityからの結果メッセージ
	 * @param data
	 *            Intentデータ
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		try {
			// This runs for every request code, both the speech prompt's 0 and the schedule list's
			// code, and always rebuilds the screen.
			super.onActivityResult(requestCode, resultCode, data);
			LOG.FunctionLog(TAG, "遷移先Activityからのリターン", "", "start");

			LOG.ProcessLog(TAG, "メンバ変数のメモリ開放", "", "");
			// The adapters are dropped because setLayout calls setContentView again, which creates
			// new ListViews. setUserData then builds fresh adapters for them; reused adapters
			// would never be attached to the new lists.
			this.OtherUserSearchStringAdapter = null;
			this.OtherUserRowStringAdapter = null;	
			// getUserListData assigns a new row-name list in the background step before
			// setUserData reads it.
			OtherUserRowStringDataList = null;
			OtherUserSearchStringAdapter = null;

			new asyncInitializing().execute();
			LOG.FunctionLog(TAG, "遷移先Activityからのリターン", "", "end");
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "遷移先Activityからのリターン", e);
		} finally {
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		
		try {
			LOG.FunctionLog(TAG, "一覧の項目選択", "", "start");

			clsSelectUserListData selectdata = null;
			// Both lists hold clsSelectUserListData, so the item is read the same way in either
			// case; the id only confirms that the tap came from one of the two lists.
			final int param = parent.getId();
			switch (param) {
				case R.id.LstRowStringUser :
					selectdata = (clsSelectUserListData) ((ListView) parent).getItemAtPosition(position);
					break;
				case R.id.LstSearchStringUser :
					selectdata = (clsSelectUserListData) ((ListView) parent).getItemAtPosition(position);
					break;
			}
			// Header rows made by setIndexOtherUser have IndexRow set to true and no user id, so
			// tapping one does nothing.
			if (selectdata.IndexRow)
				return;
			
			try {
				
				//スケジュール一覧画面へ遷移
				final Calendar calendar = Calendar.getInstance();
				// The current time is only logged here; it is not passed to the next screen.
				LOG.ProcessLog(TAG, "｢スケジュール一覧｣画面へ遷移", "", "BusinessDay=" + calendar.toString());
				final Intent intent = new Intent(getApplicationContext(), ActScheduleList.class);
				// The schedule list receives UserMode 1 and the selected user's id. Its result
				// returns through onActivityResult with REQUESTCODE_SCHEDULE_LIST, which reloads
				// this screen.
				intent.putExtra("UserMode", 1);
				intent.putExtra("OtherUserId", selectdata.UserId);
				startActivityForResult(intent, Const.REQUESTCODE_SCHEDULE_LIST);
				ActivityTransition.overridePendingTransition(this, 1);
				
			} catch (Exception e) {
				throw e;
			} finally {
			}

			LOG.FunctionLog(TAG, "一覧の項目選択", "", "start");
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "一覧の項目選択", e);
		} finally {
		}
	}

	/**
	 * アクションバーの戻るボタン押下時に実行されます。<br>
	 * 他担当者検索画面では戻るボタン押下イベントを実装しないため、処理をオーバーライドしません。<br>
	 */
	@Override
	public void onActionbarBackClick() {
		super.onActionbarBackClick();
	}

	/**
	 * asyncクラスで使用する担当者検索処理
	 */
	private class asyncSearchUser extends AsyncTask<String, Void, Boolean> {

		/**
		 * Shown in onPreExecute and closed in onPostExecute, both on the main thread.
		 */
		private DlgProgress progressDialog = null;
		/**
		 * SearchString and RowString are stored in doInBackground so onPostExecute can tell which
		 * list was filled and which panel to show. AsyncTask makes fields set in doInBackground
		 * visible to onPostExecute.
		 */
		private String SearchString = null;
		private String RowString = null;

		@Override
		protected void onPreExecute() {

			try {
				LOG.FunctionLog(TAG, "担当者検索スレッド", "", "start");
				this.progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I", "", "");
				this.progressDialog.show(getSupportFragmentManager(), getLocalClassName());
			} catch (Exception e) {
				LOG.ErrorLog(TAG, "担当者検索スレッド", e);
			}
		}

		@Override
		protected Boolean doInBackground(final String... params) {

			try {
				LOG.ProcessLog(TAG, "WEBサービス用パラメータ取得", "", "");
				// params[0] is the typed text and params[1] the toggle label; for the two callers
				// in this class exactly one of them is non-null.
				this.SearchString = params[0];
				this.RowString = params[1];
				if (this.SearchString != null) {
					// Only the typed text is converted with convHanToZen. The converted value is
					// also what onPostExecute later uses to choose the panel.
					this.SearchString = ComOther.convHanToZen(this.SearchString, false);
				}

				LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
				// Query errors are thrown by getSerchUserListData, caught here and turned into
				// false, which makes onPostExecute show alert PD00A00010W and leave the adapters
				// untouched.
				if (!getSerchUserListData(this.SearchString, this.RowString)) {
					return false;
				}
			} catch (Exception e) {
				LOG.ErrorLog(TAG, "担当者検索スレッド", e);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean result) {

			try {
				LOG.ProcessLog(TAG, "後処理", "", "");
				// The dialog is closed before either branch, so it is dismissed on failure as well
				// as on success.
				this.progressDialog.close();

				if (!result) {
					ComMessage.showAlertDialog(getApplicationContext(), getSupportFragmentManager(), "PD00A00010W", null)
							.show();
				} else {
					// Data is bound before the panels are switched, so the hit count and the
					// scroll reset apply to a list that already holds the new rows.
					setUserData(this.SearchString, this.RowString);
					changeDispVisible(this.SearchString, this.RowString);
					LOG.FunctionLog(TAG, "担当者検索スレッド", "", "end");
				}
			} catch (Exception e) {
				LOG.ErrorLog(TAG, "担当者検索スレッド", e);
			} finally {
			}
		}

		/**
		 * 検索結果の表示状態を変更します。<br>
		 * 
		 * 
		 * @param SearchString
		 *            検索文字列
		 * @param RowString
		 *            検索行名
		 * @exception Exception
		 */
		private void changeDispVisible(final String SearchString, final String RowString) throws Exception {

			try {
				final LinearLayout LlySearchString = (LinearLayout) findViewById(R.id.LlySearchString);
				final LinearLayout LlyRowString = (LinearLayout) findViewById(R.id.LlyRowString);
				final TextView TxtHitCount = (TextView) findViewById(R.id.TxtHitCount);
				// A non-null SearchString means a text search: the search panel is shown with the
				// list size as its count, for example 7 for seven matches, and never more than 100
				// because of the query's LIMIT. A row-name search hides that panel and shows 0.
				if (SearchString != null) {
					LlySearchString.setVisibility(View.VISIBLE);
					// The visible list is scrolled back to its top in both modes.
					LlyRowString.setVisibility(View.GONE);
					TxtHitCount.setText(String.valueOf(OtherUserSearchStringDataList.size()));
					((ListView) findViewById(R.id.LstSearchStringUser)).setSelection(0);
				} else {
					LlySearchString.setVisibility(View.GONE);
					LlyRowString.setVisibility(View.VISIBLE);
					TxtHitCount.setText("0");
					((ListView) findViewById(R.id.LstRowStringUser)).setSelection(0);
				}

			} finally {
			}
		}
	}

	/**
	 * asyncクラスで使用する初期表示処理
	 */
	private class asyncInitializing extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Each run of this task creates and closes its own dialog.
		 */
		private DlgProgress progressDialog = null;

		@Override
		protected void onPreExecute() {

			try {
				LOG.FunctionLog(TAG, "初期表示スレッド", "", "start");
				this.progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I", "", "");
				this.progressDialog.show(getSupportFragmentManager(), getLocalClassName());
			} catch (Exception e) {
				LOG.ErrorLog(TAG, "初期表示スレッド", e);
			}
		}

		@Override
		@SuppressWarnings("deprecation")
		protected Boolean doInBackground(final Void... params) {

			try {
				// オプション機能利用可否切替フラグの取得
				LOG.ProcessLog(TAG, "オプション機能利用可否の取得", "", "");
				ComOther.getOptionUsedOnOff(getApplicationContext());

				// Today's date from ComOther is sent to the server as the new download date,
				// together with the previously stored one.
				String DownloadDate = (ComOther.getNowDate());
				// Download exceptions are swallowed and the boolean result is not checked, so the
				// screen still opens with whatever other-user data is already stored locally.
				try {
					LOG.ProcessLog(TAG, "ダウンロード（他担当者情報）", "", "");
					downloadOtherUser(getApplicationContext(), DownloadDate);
				} catch (Exception e) {
				}

				LOG.ProcessLog(TAG, "ダウンロード（他担当者情報）", "", "");
				// The initial load passes a null search text and the row name 全, so
				// getUserListData adds kana headers and fills the row-name list.
				if (!getUserListData(null, "全")) {
					return false;
				}
			} catch (Exception e) {
				LOG.ErrorLog(TAG, "初期表示スレッド", e);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean result) {

			try {
				LOG.ProcessLog(TAG, "プログレスダイアログの消去", "", "");
				this.progressDialog.close();

				// レイアウトの設定
				setLayout();

				// アクションバー表示
				Actionbar.showActionbar(getResources().getString(R.string.OtherUserSearch), "0", "0", "0");

				// データ表示
				LOG.ProcessLog(TAG, "データ表示", "", "");
				// setLayout must run before setUserData because it calls setContentView, and the
				// ListViews the adapters attach to exist only after that. Data is bound even when
				// the load failed, and the alert is shown afterwards.
				setUserData(null, "全");

				if (!result) {
					ComMessage.showAlertDialog(getApplicationContext(), getSupportFragmentManager(), "PD00A00010W", null)
							.show();
				} else {
					LOG.FunctionLog(TAG, "初期表示スレッド", "", "end");
				}
			} catch (Exception e) {
				LOG.ErrorLog(TAG, "初期表示スレッド", e);
			} finally {
			}
		}

		/**
		 * 画面のレイアウトを設定し、リスナーを登録します。<br>
		 * 
		 * 
		 * @exception Exception
		 */
		private void setLayout() throws Exception {

			try {

				// Replacing the content view throws away any earlier view tree, which is why
				// onActivityResult drops the old adapters before running this task again.
				ActOtherUserSearch.this.setContentView(R.layout.act_other_user_search);
				((LinearLayout) findViewById(R.id.LlySearchString)).setVisibility(View.GONE);
				((LinearLayout) findViewById(R.id.LlyRowString)).setVisibility(View.VISIBLE);

				// リスナーの登録
				((ListView) findViewById(R.id.LstSearchStringUser)).setOnItemClickListener(ActOtherUserSearch.this);
				((ListView) findViewById(R.id.LstRowStringUser)).setOnItemClickListener(ActOtherUserSearch.this);
				((ImageButton) findViewById(R.id.IbnSearch)).setOnClickListener(ActOtherUserSearch.this);
				((ImageButton) findViewById(R.id.IbnSpeak)).setOnClickListener(ActOtherUserSearch.this);
				((Button) findViewById(R.id.BtnClear)).setOnClickListener(ActOtherUserSearch.this);
				// Every ToggleButton directly inside LlyRowStringGroup gets this activity as its
				// click listener. The whole group is then hidden, so after setup the toggles are
				// wired up but not visible.
				final ViewGroup LlyRowStringGroup = (ViewGroup) findViewById(R.id.LlyRowStringGroup);
				for (int ii = 0; ii < LlyRowStringGroup.getChildCount(); ii++) {
					if (LlyRowStringGroup.getChildAt(ii) instanceof ToggleButton) {
						((ToggleButton) LlyRowStringGroup.getChildAt(ii)).setOnClickListener(ActOtherUserSearch.this);
					}
				}
				LlyRowStringGroup.setVisibility(View.GONE);

			} finally {
			}
		}
	}

	/**
	 * 他担当者検索文字列アダプタークラス<br>
	 */
	private class clsOtherUserSearchStringAdapter extends ArrayAdapter<clsSelectUserListData> {

		/**
		 * Obtained once in the constructor and used to inflate a row only when no recycled view is
		 * passed in.
		 */
		private LayoutInflater layoutInflater;

		public clsOtherUserSearchStringAdapter(final Context context, final int textViewResourceId,
				final List<clsSelectUserListData> objects) {

			super(context, textViewResourceId, objects);
			this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {

			View view = null;
			try {
				final clsSelectUserListData item = getItem(position);

				// convertView is reused when it is given. This adapter reports one view type, so
				// every recycled view has this same row layout, and all four text fields are
				// overwritten below.
				if (convertView == null) {
					view = layoutInflater.inflate(R.layout.act_other_user_search_row_data, null);
				} else {
					view = convertView;
				}
				
				//各レイアウトの内容を編集
				TextView txtOtherUserName  = (TextView) view.findViewById(R.id.txt_other_user_name);
				txtOtherUserName.setText(item.UserName);
				
				//担当者所属グループの表示
				String groupName = "";
				// GroupCount includes the main group, so one is subtracted for the "others" count.
				// With 1 group only the main name is shown; with 3 groups the text is the main
				// name followed by 、他2グループ. A count of 0 or 1 takes the first branch.
				if(item.GroupCount - 1 <= 0){
					groupName = item.MainGroupName;
				} else {
					groupName = item.MainGroupName + "、他" + (item.GroupCount - 1) + "グループ";
				}
				TextView txtOtherUserGroupName  = (TextView) view.findViewById(R.id.txt_other_user_group_name);
				txtOtherUserGroupName.setText(groupName);
				
				//スケジュール全件の表示
				TextView txtTotalScheduleCount  = (TextView) view.findViewById(R.id.txt_total_schedule_count);
				txtTotalScheduleCount.setText("" + item.ScheduleTotalCount);
				
				//スケジュール実績済み件数の表示
				TextView txtCompleteScheduleCount  = (TextView) view.findViewById(R.id.txt_complete_schedule_count);
				txtCompleteScheduleCount.setText("" + item.ScheduleResultCount);
				

			} catch (Exception e) {
				LOG.ErrorLog(TAG, "検索文字列アダプタークラス", e);
				return null;
			}

			return view;
		}

		@Override
		public int getViewTypeCount() {

			// Text-search results never contain header rows, so one layout type is enough.
			return 1;
		}
	}

	/** 他担当者検索情報格納用Class<br> */
	public class clsSelectUserListData {
		/**
		 * onItemClick passes this value as OtherUserId; header rows leave it null.
		 */
		String UserId;
		String UserName;
		/**
		 * Drives sorting and headers. On a header row it holds the value the header is displayed
		 * from rather than a user's reading.
		 */
		String UserKana;
		/**
		 * Counts every T_OTHER_USER_GROUP row for the user, including groups that are not in
		 * M_GROUP.
		 */
		int GroupCount;
		/**
		 * The user's first group by its Order column among the groups that qualify; null when none
		 * qualifies.
		 */
		String MainGroupName;
		int ScheduleTotalCount = 0;
		int ScheduleResultCount = 0;
		/**
		 * True only on header rows created by setIndexOtherUser; both the row adapter and
		 * onItemClick branch on it.
		 */
		boolean IndexRow;
	}

	/** ユーザ一覧情報格納用class */
	public class clsUserListData {

		/**
		 * Holds one group per user row. In this class only setIndex works with this type.
		 */
		String UserId;
		String UserName;
		String UserKana;
		String GroupId;
		String GroupName;
		boolean IndexRow;
	}

	/**
	 * サーバーから他担当者情報をダウンロードします。<br>
	 * 
	 * 
	 * @param parentContext
	 *            コンテキスト
	 * @param DownloadDate
	 *            ダウンロード日付
	 * @return 処理結果
	 * @exception Exception
	 */
	public boolean downloadOtherUser(final Context parentContext, final String DownloadDate) throws Exception {

		try {
			LOG.FunctionLog(TAG, "ダウンロード（他担当者情報）", "", "start");
			// The settings supply the service URL, the key and the date of the previous other-user
			// download.
			AppSettings appSettings = new AppSettings(parentContext);

			DownloadOtherUser Conn = new DownloadOtherUser(appSettings.WebServiceUrl(), appSettings.PlsKey());

			
			LOG.ProcessLog(TAG, "ダウンロード（他担当者情報）", "", "WEBサービス呼び出し");
			// Sends the previous download date and the new one. Only a non-null response with
			// ResultCode "0" replaces the local data.
			DownloadOtherUser.Response Response = Conn.Execute(appSettings.DownloadDateOtherUser(), DownloadDate);
			if (Response != null && Response.ResultCode.equals("0")) {
				LOG.ProcessLog(TAG, "ダウンロード（他担当者情報）", "", "内部データ削除");
				// Delete runs before Insert, so the local other-user data is fully replaced by
				// Response.UserInfo rather than merged with it.
				Conn.Delete(parentContext);
				LOG.ProcessLog(TAG, "ダウンロード（他担当者情報）", "", "内部データ登録");
				Conn.Insert(parentContext, Response.UserInfo);
				LOG.FunctionLog(TAG, "ダウンロード（他担当者情報）", "", "end");
				return true;
			}
			// Any other result code, or no response at all, leaves the stored data untouched and
			// returns false.
			LOG.Error(TAG, "ダウンロード（他担当者情報）", "失敗");
			return false;
		} catch (Exception e) {
			throw e;
		} finally {
		}
	}

	/**
	 * ユーザ一覧情報をデータベースから取得します。<br>
	 * 
	 * @param SearchString
	 *            検索文字列
	 * @exception Exception
	 */
	public boolean getUserListData(final String SearchString, final String RowString) throws Exception {
		
		// ====================================================
		// ユーザ一覧情報を取得
		// ====================================================
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			// A new helper and database handle are opened on each call; the finally block closes
			// them together with the cursor.
			ComSQLite helper = new ComSQLite(getApplicationContext());
			db = helper.getReadableDatabase();
			// Selects users with at least one schedule and adds their group count and the name of
			// their first group by Order that also exists in M_GROUP. Users whose kana is blank or
			// null are sorted after all others, then rows are ordered by kana and by name. At most
			// 100 users are returned, counted before header rows are added.
			c = db.rawQuery(
					"SELECT X.* \n"
					+"	,(select count(*) from T_OTHER_USER_GROUP where UserId = X.UserId) GroupCount\n"
					+"	,(select T_OTHER_USER_GROUP.GroupName from T_OTHER_USER_GROUP\n"
					+"				where UserId = X.UserId\n"
					+"				and groupId in (select groupId from M_GROUP) \n"
					+"				order by T_OTHER_USER_GROUP.[Order] LIMIT 1) MainGroupName\n"
					+ "FROM  T_OTHER_USER  X\n"
					+ "WHERE ScheduleTotalCount != 0\n"
					+ "ORDER BY\n"
					+ "   CASE\n"
					+ "      WHEN RTrim(UserKana) = '' THEN '2'\n"
					+ "      WHEN UserKana IS NULL THEN '2'\n"
					+ "      ELSE '1'\n"
					+ "   END ASC\n"
					+ "   , UserKana ASC\n"
					+ "   , UserName ASC\n"
					+ "LIMIT 100;", new String[] {});

			final List<clsSelectUserListData> userList = new ArrayList<clsSelectUserListData>();
			// moveToFirst returns false on an empty result, so no matching users gives an empty
			// list instead of an error.
			for (boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()) {
				clsSelectUserListData itemData = new clsSelectUserListData();
				itemData.UserId = c.getString(c.getColumnIndex("UserId"));
				itemData.UserName = c.getString(c.getColumnIndex("UserName"));
				itemData.UserKana = c.getString(c.getColumnIndex("UserKana"));
				itemData.ScheduleTotalCount = c.getInt(c.getColumnIndex("ScheduleTotalCount"));
				itemData.ScheduleResultCount = c.getInt(c.getColumnIndex("ScheduleResultCount"));
				itemData.GroupCount = c.getInt(c.getColumnIndex("GroupCount"));
				itemData.MainGroupName = c.getString(c.getColumnIndex("MainGroupName"));
				itemData.IndexRow = false;
				userList.add(itemData);
			}
			
			// RowString does not affect the query. With a null SearchString the rows get kana
			// headers and go to the row-name list; otherwise they go to the search list unchanged.
			if (SearchString != null) {
				OtherUserSearchStringDataList = setIndexOtherUser(SearchString, RowString, userList);

			} else {
				OtherUserRowStringDataList = setIndexOtherUser(SearchString, RowString, userList);
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		// Reached only on success; every failure is thrown, so this method never returns false.
		return true;
	}

	
	/**
	 * 担当者情報をデータベースから取得します。<br>
	 * 
	 * @param SearchString
	 *            検索文字列
	 * @exception Exception
	 */
	public boolean getSerchUserListData(final String SearchString, final String RowString) throws Exception {
		SQLiteDatabase db = null;
		Cursor c = null;

		// ====================================================
		// ユーザ一覧情報を取得
		// ====================================================
		try {
			ComSQLite helper = new ComSQLite(getApplicationContext());

			db = helper.getReadableDatabase();
			
			// M_GROUP is counted first. When it is empty, the membership filter is left out, so
			// MainGroupName still takes the first group by Order instead of being null.
			c = db.rawQuery("SELECT COUNT(*) FROM M_GROUP;",
					new String[] {});
			int groupCount = 0;
			if (c.moveToNext()) {
				groupCount = c.getInt(0);
			}
			// Closed here because c is reassigned to the main query, and the finally block only
			// sees the second cursor.
			c.close();
			String mGroupTerms = "";
			if(groupCount > 0){
				mGroupTerms = "		 	and groupId in (select groupId from M_GROUP) ";
			}

			
			//入力文字の半角・全角スペースは除去して検索する
			String inputSearchString = "";
			String[] selectionArgs = new String[] {};
			// ASCII and full-width spaces are removed from both the input and the two columns, so
			// "ab c" matches a stored name "a b c". The pattern is passed as bound arguments, and
			// any % or _ the user types acts as a LIKE wildcard. A null or empty SearchString
			// leaves the filter out with an empty argument array.
			if(SearchString != null && SearchString.length() > 0) {
				inputSearchString = SearchString.replace(" ", "");
				inputSearchString = inputSearchString.replace("　", "");
				selectionArgs = new String[] { "%" + inputSearchString + "%", "%" + inputSearchString + "%" };
				inputSearchString = "AND (REPLACE(REPLACE(UserName,' ',''),'　','') LIKE ? \n" 
								+ "	OR REPLACE(REPLACE(UserKana,' ',''),'　','') LIKE ? \n)";
			} 
			// Uses the same columns, base filter, ordering and 100-row limit as getUserListData,
			// with the optional group and text filters inserted.
			c = db.rawQuery(
					"SELECT X.* \n"
					+"	,(select count(*) from T_OTHER_USER_GROUP where UserId = X.UserId) GroupCount\n"
					+"	,(select T_OTHER_USER_GROUP.GroupName from T_OTHER_USER_GROUP\n"
					+"		 	where UserId = X.UserId\n"
					+ mGroupTerms 
					+"\n		 	order by T_OTHER_USER_GROUP.[Order] LIMIT 1) MainGroupName\n"
					+ "FROM  T_OTHER_USER  X\n"
					+ "WHERE ScheduleTotalCount != 0\n"
					+ inputSearchString 
					+ "\nORDER BY\n"
					+ "   CASE\n"
					+ "      WHEN RTrim(UserKana) = '' THEN '2'\n"
					+ "      WHEN UserKana IS NULL THEN '2'\n"
					+ "      ELSE '1'\n"
					+ "   END ASC\n"
					+ "   , UserKana ASC\n"
					+ "   , UserName ASC\n"
					+ "LIMIT 100;", selectionArgs);
			
			

			final List<clsSelectUserListData> userList = new ArrayList<clsSelectUserListData>();
			for (boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()) {
				clsSelectUserListData itemData = new clsSelectUserListData();
				itemData.UserId = c.getString(c.getColumnIndex("UserId"));
				itemData.UserName = c.getString(c.getColumnIndex("UserName"));
				itemData.UserKana = c.getString(c.getColumnIndex("UserKana"));
				itemData.ScheduleTotalCount = c.getInt(c.getColumnIndex("ScheduleTotalCount"));
				itemData.ScheduleResultCount = c.getInt(c.getColumnIndex("ScheduleResultCount"));
				itemData.GroupCount = c.getInt(c.getColumnIndex("GroupCount"));
				itemData.MainGroupName = c.getString(c.getColumnIndex("MainGroupName"));
				itemData.IndexRow = false;
				userList.add(itemData);
			}
			
			// No header rows are added here, so a row-name search shows a flat list in the
			// row-name panel. RowString is not used; SearchString alone decides which list field
			// receives the rows.
			if (SearchString != null)
				OtherUserSearchStringDataList = userList;
			else
				OtherUserRowStringDataList =userList;

		} catch (Exception e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		return true;
	}
	
	/**
	 * ユーザ一覧情報のインデックスを挿入します。<br>
	 * 検索文字列が指定されている場合は挿入しません。<br>
	 * 
	 * 
	 * @param SearchString
	 *            検索文字列
	 * @param RowString
	 *            検索行名
	 * @param userList
	 *            ユーザリスト
	 * @exception Exception
	 */
	private List<clsUserListData> setIndex(final String SearchString, final String RowString,
			final List<clsUserListData> userList) throws Exception {

		// Works the same way as setIndexOtherUser, but on clsUserListData: a non-null SearchString
		// returns the list untouched, and otherwise kana headers are inserted in place.
		final boolean LlySearchString = SearchString != null;
		if (LlySearchString) {
			return userList;
		}

		int ii = 0;
		clsUserListData beforeData = null;
		String beforeIndex = null;
		String currIndex = null;
		try {
			while (ii < userList.size()) {
				if (beforeData == null) {

					clsUserListData indexdata = new clsUserListData();
					indexdata.UserKana = (userList.get(ii)).UserKana;
					indexdata.IndexRow = true;
					userList.add(ii, indexdata);
					beforeData = userList.get(ii);
				} else {
					beforeIndex = beforeData.UserKana;
					beforeIndex = beforeIndex != null && beforeIndex.length() > 0 ? ReplaceIndexValue(beforeIndex.substring(0, 1)) : " ";
					currIndex = ((userList.get(ii)).UserKana);
					currIndex = currIndex != null && currIndex.length() > 0 ? ReplaceIndexValue(currIndex.substring(0, 1)) : " ";
					
					if (!beforeIndex.equals(currIndex)) {
						clsUserListData indexdata = new clsUserListData();
						indexdata.UserKana = currIndex;
						indexdata.IndexRow = true;
						userList.add(ii, indexdata);
						beforeData = userList.get(ii);
					}
				}
				ii++;
			}
		} catch (Exception e) {
			throw e;
		} finally {
		}
		return userList;
	}

	
	/**
	 * ユーザ一覧情報のインデックスを挿入します。<br>
	 * 検索文字列が指定されている場合は挿入しません。<br>
	 * 
	 * 
	 * @param SearchString
	 *            検索文字列
	 * @param RowString
	 *            検索行名
	 * @param userList
	 *            ユーザリスト
	 * @exception Exception
	 */
	private List<clsSelectUserListData> setIndexOtherUser(final String SearchString, final String RowString,
			final List<clsSelectUserListData> userList) throws Exception {

		// Text-search results are returned as they are; only the row-name list gets headers.
		final boolean LlySearchString = SearchString != null;
		if (LlySearchString) {
			return userList;
		}

		// Headers are inserted into userList itself while it is being walked, and that same list
		// is returned.
		int ii = 0;
		clsSelectUserListData beforeData = null;
		String beforeIndex = null;
		String currIndex = null;
		try {
			while (ii < userList.size()) {
				// The first element always gets a header, whose UserKana copies that user's full
				// kana; the row adapter shows only its first character.
				if (beforeData == null) {

					clsSelectUserListData indexdata = new clsSelectUserListData();
					indexdata.UserKana = (userList.get(ii)).UserKana;
					indexdata.IndexRow = true;
					userList.add(ii, indexdata);
					// beforeData always points at the latest header, so each user is compared with
					// the key of the current section, not with the user before it.
					beforeData = userList.get(ii);
				} else {
					// A key is the first kana character after ReplaceIndexValue, or a single space
					// for null or empty kana. Example: kana あい, あお, いう gives [H, あい, あお, H(い),
					// いう]; at ii=3 the key い differs from あ, so a header is inserted at 3 and the
					// user shifts to 4.
					beforeIndex = beforeData.UserKana;
					beforeIndex = beforeIndex != null && beforeIndex.length() > 0 ? ReplaceIndexValue(beforeIndex.substring(0, 1)) : " ";
					currIndex = ((userList.get(ii)).UserKana);
					currIndex = currIndex != null && currIndex.length() > 0 ? ReplaceIndexValue(currIndex.substring(0, 1)) : " ";
					
					if (!beforeIndex.equals(currIndex)) {
						clsSelectUserListData indexdata = new clsSelectUserListData();
						indexdata.UserKana = currIndex;
						indexdata.IndexRow = true;
						userList.add(ii, indexdata);
						beforeData = userList.get(ii);
					}
				}
				// After an insert, ii++ lands on the user that was just shifted, whose key matches
				// the new header, so no user gets two headers. The loop condition reads the size
				// again on each pass, so it covers the grown list.
				ii++;
			}
		} catch (Exception e) {
			throw e;
		} finally {
		}
		return userList;
	}

	
	/**
	 * 濁点、半濁点の付いたインデックスの文字を清音の文字に置換します。<br>
	 * 
	 * 
	 * @param beforeIndex
	 *            変換前の文字
	 * @return 置換後の文字
	 * @exception Exception
	 */
	private String ReplaceIndexValue(String beforeIndex) throws Exception {
		
		try {
			// Maps a voiced or semi-voiced hiragana to its plain form, so names starting with が
			// and with か share one header. Any other string, including katakana, is returned
			// unchanged.
			if (beforeIndex.equals("か") || beforeIndex.equals("が")) {
				beforeIndex = "か";
				
			} else if (beforeIndex.equals("き") || beforeIndex.equals("ぎ")) {
				beforeIndex = "き";
				
			} else if (beforeIndex.equals("く") || beforeIndex.equals("ぐ")) {
				beforeIndex = "く";
				
			} else if (beforeIndex.equals("け") || beforeIndex.equals("げ")) {
				beforeIndex = "け";
				
			} else if (beforeIndex.equals("こ") || beforeIndex.equals("ご")) {
				beforeIndex = "こ";
				
			} else if (beforeIndex.equals("さ") || beforeIndex.equals("ざ")) {
				beforeIndex = "さ";
				
			} else if (beforeIndex.equals("し") || beforeIndex.equals("じ")) {
				beforeIndex = "し";
				
			} else if (beforeIndex.equals("す") || beforeIndex.equals("ず")) {
				beforeIndex = "す";
				
			} else if (beforeIndex.equals("せ") || beforeIndex.equals("ぜ")) {
				beforeIndex = "せ";
				
			} else if (beforeIndex.equals("そ") || beforeIndex.equals("ぞ")) {
				beforeIndex = "そ";
				
			} else if (beforeIndex.equals("た") || beforeIndex.equals("だ")) {
				beforeIndex = "た";
				
			} else if (beforeIndex.equals("ち") || beforeIndex.equals("ぢ")) {
				beforeIndex = "ち";
				
			} else if (beforeIndex.equals("つ") || beforeIndex.equals("づ")) {
				beforeIndex = "つ";
				
			} else if (beforeIndex.equals("て") || beforeIndex.equals("で")) {
				beforeIndex = "て";
				
			} else if (beforeIndex.equals("と") || beforeIndex.equals("ど")) {
				beforeIndex = "と";
				
			} else if (beforeIndex.equals("は") || beforeIndex.equals("ば")
						|| beforeIndex.equals("ぱ")) {
				beforeIndex = "は";
				
			} else if (beforeIndex.equals("ひ") || beforeIndex.equals("び")
					|| beforeIndex.equals("ぴ")) {
				beforeIndex = "ひ";
				
			} else if (beforeIndex.equals("ふ") || beforeIndex.equals("ぶ")
					|| beforeIndex.equals("ぷ")) {
				beforeIndex = "ふ";
				
			} else if (beforeIndex.equals("へ") || beforeIndex.equals("べ")
					|| beforeIndex.equals("ぺ")) {
				beforeIndex = "へ";
				
			} else if (beforeIndex.equals("ほ") || beforeIndex.equals("ぼ")
					|| beforeIndex.equals("ぽ")) {
				beforeIndex = "ほ";
			}  
			
		} catch (Exception e) {
			throw e;
		} finally {
		}
		return beforeIndex;
		
	}


	
	/**
	 * ユーザ一覧データをアダプターに設定します。<br>
	 * 
	 * @param SearchString
	 *            検索文字列
	 * @param RowString
	 *            検索行名
	 * @exception Exception
	 */
	private void setUserData(final String SearchString, final String RowString) throws Exception {

		try {
			// A non-null SearchString selects the search list and its adapter; otherwise the
			// row-name list and its adapter are used.
			if (SearchString != null) {
				if (OtherUserSearchStringAdapter == null) {

					// The adapter is built around whichever list object the field holds at this
					// moment. Passing 0 as the resource is harmless because getView inflates its
					// own layout.
					OtherUserSearchStringAdapter = new clsOtherUserSearchStringAdapter(this, 0,
							OtherUserSearchStringDataList);
					// ListViewにadapterをセット
					final ListView LstSearchStringUser = (ListView) findViewById(R.id.LstSearchStringUser);
					LstSearchStringUser.setAdapter(OtherUserSearchStringAdapter);
					LstSearchStringUser.setOnItemClickListener(this);
				} else {

					// Later calls copy rows rather than rebinding. The query methods assign a new
					// list to the field while the adapter keeps the earlier one, so clear empties
					// that earlier list and add fills it from the current field.
					OtherUserSearchStringAdapter.clear();
					for (clsSelectUserListData data : OtherUserSearchStringDataList) {
						OtherUserSearchStringAdapter.add(data);
					}
					OtherUserSearchStringAdapter.notifyDataSetChanged();

				}
			} else {
				if (OtherUserRowStringAdapter == null) {
					OtherUserRowStringAdapter = new clsOtherUserRowStringAdapter(this, 0, OtherUserRowStringDataList);
					// ListViewにadapterをセット
					final ListView LstRowStringUser = (ListView) findViewById(R.id.LstRowStringUser);
					LstRowStringUser.setAdapter(OtherUserRowStringAdapter);
					LstRowStringUser.setOnItemClickListener(this);
				} else {

					OtherUserRowStringAdapter.clear();
					for (clsSelectUserListData data : OtherUserRowStringDataList) {
						OtherUserRowStringAdapter.add(data);
					}

					OtherUserRowStringAdapter.notifyDataSetChanged();
				}
			}
		} finally {
		}

	}

	/**
	 * はいボタンタップ処理のイベントです。<br>
	 * 他担当者検索画面ではタップイベントを実装しないため、処理をオーバーライドしません。<br>
	 */
	@Override
	public void onOKClick(final String screenKind) {
		super.onOKClick(screenKind);
	}

	/**
	 * いいえボタンタップ処理のイベントです。<br>
	 * 他担当者検索画面ではタップイベントを実装しないため、処理をオーバーライドしません。<br>
	 */
	@Override
	public void onCancelClick(final String screenKind) {
		super.onCancelClick(screenKind);
	}

	/**
	 * 報告送信ボタン押下時の処理です。<br>
	 * 他担当者検索画面では報告送信処理をおこなわないため、処理をオーバーライドしません。<br>
	 */
	@Override
	public void onSendReportClick(final String screenKind) {
		super.onSendReportClick(screenKind);
	}

	/**
	 * 再起動ボタン押下時の処理です。<br>
	 * 他担当者検索画面では再起動処理をおこなわないため、処理をオーバーライドしません。<br>
	 */
	@Override
	public void onRebootClick(final String screenKind) {
		super.onRebootClick(screenKind);
	}

	/**
	 * 他担当者検索行名アダプタークラス<br>
	 */
	private class clsOtherUserRowStringAdapter extends ArrayAdapter<clsSelectUserListData> {

		private LayoutInflater layoutInflater;

		public clsOtherUserRowStringAdapter(final Context context, final int textViewResourceId,
				final List<clsSelectUserListData> objects) {

			super(context, textViewResourceId, objects);
			this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {

			View view = null;
			try {
				final clsSelectUserListData item = getItem(position);

				// A recycled view may have been used for either a header or a user row, so each
				// branch below resets the background, text color, padding and the visibility of
				// every child.
				if (convertView == null) {
					view = layoutInflater.inflate(R.layout.act_other_user_search_row_data, null);
				} else {
					view = convertView;
				}
				if (!item.IndexRow) {
					final LinearLayout LlyOtherUserSearchRowData = (LinearLayout) view.findViewById(R.id.LlyOtherUserSearchRowData);
					LlyOtherUserSearchRowData.setBackgroundColor(Color.WHITE);

					TextView txtRowStringLine = (TextView) view.findViewById(R.id.txt_other_user_name);
					txtRowStringLine.setText(item.UserName);
					txtRowStringLine.setTextColor(Color.BLACK);
					// The 10-pixel left padding indents user names relative to headers, which use
					// 0.
					txtRowStringLine.setPadding(10, 0, 0, 0);
					
					//担当者所属グループの表示
					String groupName = "";
					// Same group text rule as the search adapter: the main group name, followed by
					// the count of other groups when there are any.
					if(item.GroupCount - 1 <= 0){
						groupName = item.MainGroupName;
					} else {
						groupName = item.MainGroupName + "、他" + (item.GroupCount - 1) + "グループ";
					}
					TextView txtOtherUserGroupName  = (TextView) view.findViewById(R.id.txt_other_user_group_name);
					txtOtherUserGroupName.setText(groupName);
					txtOtherUserGroupName.setVisibility(View.VISIBLE);
					
					//スケジュール全件の表示
					TextView txtTotalScheduleCountLabel1  = (TextView) view.findViewById(R.id.txt_total_schedule_Label1);
					txtTotalScheduleCountLabel1.setVisibility(View.VISIBLE);
					TextView txtTotalScheduleCount  = (TextView) view.findViewById(R.id.txt_total_schedule_count);
					txtTotalScheduleCount.setText("" + item.ScheduleTotalCount);
					txtTotalScheduleCount.setVisibility(View.VISIBLE);
					TextView txtTotalScheduleCountLabel2  = (TextView) view.findViewById(R.id.txt_total_schedule_Label2);
					txtTotalScheduleCountLabel2.setVisibility(View.VISIBLE);
					
					//スケジュール実績済み件数の表示
					TextView txtCompleteScheduleCountLabel1  = (TextView) view.findViewById(R.id.txt_complete_schedule_Label1);
					txtCompleteScheduleCountLabel1.setVisibility(View.VISIBLE);
					TextView txtCompleteScheduleCount  = (TextView) view.findViewById(R.id.txt_complete_schedule_count);
					txtCompleteScheduleCount.setText("" + item.ScheduleResultCount);
					txtCompleteScheduleCount.setVisibility(View.VISIBLE);
					TextView txtCompleteScheduleCountLabel2  = (TextView) view.findViewById(R.id.txt_complete_schedule_Label2);
					txtCompleteScheduleCountLabel2.setVisibility(View.VISIBLE);

				} else {
					
					final LinearLayout LlyOtherUserSearchRowData = (LinearLayout) view.findViewById(R.id.LlyOtherUserSearchRowData);
					// Headers use a dark background with white text and show the first character
					// of UserKana, with the group and count fields hidden. A key of a single space
					// gives a blank header for users without kana.
					LlyOtherUserSearchRowData.setBackgroundColor(Color.parseColor("#444444"));
					
					TextView txtRowStringLine = (TextView) view.findViewById(R.id.txt_other_user_name);
					if(item.UserKana != null && item.UserKana.length() > 0) {
						txtRowStringLine.setText(item.UserKana.substring(0, 1));
					} else {
						txtRowStringLine.setText("");
					}
					
					txtRowStringLine.setPadding(0, 0, 0, 0);
					txtRowStringLine.setTextColor(Color.WHITE);
					
					
					TextView txtOtherUserGroupName  = (TextView) view.findViewById(R.id.txt_other_user_group_name);
					txtOtherUserGroupName.setText("");
					txtOtherUserGroupName.setVisibility(View.GONE);
					
					//スケジュール全件の表示
					TextView txtTotalScheduleCountLabel1  = (TextView) view.findViewById(R.id.txt_total_schedule_Label1);
					txtTotalScheduleCountLabel1.setVisibility(View.GONE);
					TextView txtTotalScheduleCount  = (TextView) view.findViewById(R.id.txt_total_schedule_count);
					txtTotalScheduleCount.setText("");
					txtTotalScheduleCount.setVisibility(View.GONE);
					TextView txtTotalScheduleCountLabel2  = (TextView) view.findViewById(R.id.txt_total_schedule_Label2);
					txtTotalScheduleCountLabel2.setVisibility(View.GONE);
					
					//スケジュール実績済み件数の表示
					TextView txtCompleteScheduleCountLabel1  = (TextView) view.findViewById(R.id.txt_complete_schedule_Label1);
					txtCompleteScheduleCountLabel1.setVisibility(View.GONE);
					TextView txtCompleteScheduleCount  = (TextView) view.findViewById(R.id.txt_complete_schedule_count);
					txtCompleteScheduleCount.setText("");
					txtCompleteScheduleCount.setVisibility(View.GONE);
					TextView txtCompleteScheduleCountLabel2  = (TextView) view.findViewById(R.id.txt_complete_schedule_Label2);
					txtCompleteScheduleCountLabel2.setVisibility(View.GONE);
					
				}
			} catch (Exception e) {
				LOG.ErrorLog(TAG, "検索行名アダプタークラス", e);
				return null;
			}

			return view;
		}

		@Override
		public int getViewTypeCount() {

			// Two view types are reported, but getItemViewType keeps ArrayAdapter's default of 0
			// for every item, so getView fully resets each recycled row.
			return 2;
		}
	}
}
