/*
 * Lets the user choose a car from a spinner built from the on-device selection history, or find
 * another car through a search screen, and then saves that choice and reports it to the web
 * server. onCreate starts asyncInitializing, which reads T_CAR_SELECT_HISTORY on a background
 * thread and then, on the UI thread, rebuilds the layout, wires the two buttons and fills
 * DropDownItemCar with a blank row followed by the history rows. A search result comes back
 * through onActivityResult into setSearchCarData, which selects the matching row or appends a new
 * one to the same list the adapter wraps. The settings button runs asyncCarSettings, which stores
 * the displayed car in AppSettings, records it in the history, sends the car ID to the server and
 * closes the screen only when the send succeeds. setSearchCarData relies on the adapter that
 * setupCarSelectHistorySpinner creates, so a search result can only be shown after initialization
 * has finished.
 */
package com.caldavo.system.CALDAVOLocationService.login;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ActivityTransition;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.ComMessage;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress;
import com.caldavo.system.CALDAVOLocationService.common.message.OnDialogClickListener;
import com.caldavo.system.CALDAVOLocationService.serverapi.SendCar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 車種選択画面アクティビティ
 */
public class ActCarSelect extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, OnDialogClickListener, ComActionbar.OnActionbarClickListener {

	// 外部Activityから本Activityを参照するためのコード
	private final int REQUESTCODE_CAR_SEARCH = 60;

	// スピナーVIEWデータ
	private ArrayList<HashMap<String, Object>> DropDownItemCar = new ArrayList<HashMap<String, Object>>();

	// スピナーアダプター
	private SimpleAdapter CarSelectHistoryAdapter = null;

	/**
	 * 車種選択履歴（clsCarSelectHistoryData）のリスト
	 */
	private List<clsCarSelectHistoryData> CarSelectHistoryDataList = new ArrayList<clsCarSelectHistoryData>();

	/*==============================================================================
	 * 初期処理
	 *============================================================================*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any exception here, including one from super.onCreate or setContentView, is only logged.
		// In that case the initializing task may never start.
		try {
			// 共通部品の画面IDをセット(スーパークラスの初期処理より前に置く)
			TAG = ActCarSelect.class.getSimpleName();
			SCREEN_ID = "PLSA01060";
			SCREEN_TYPE = "SUB";

			// スーパークラスの初期処理
			super.onCreate(savedInstanceState);

			// 画面レイアウトを設定
			setContentView(R.layout.act_car_select);

			// アクションバーを設定
			Actionbar = new ComActionbar(this, "1");

			// 非同期処理を起動（画面の初期化処理を実行）
			new asyncInitializing().execute();

		} catch (Exception e) {
			// Errors are logged, not rethrown, so the activity stays alive even if setup failed
			// part way.
			LOG.ErrorLog(TAG, "初期処理", e);
		}
	}

	@Override
	protected void onResume() {
		// Only delegates to BaseActivity; this screen needs no extra work on resume.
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
		// The superclass teardown runs first, then every view under lay_car_select is released
		// through ComOther.cleanupView.
		try {
			super.onDestroy();

			// ログ出力（画面破棄）
			LOG.ProcessLog(TAG, "画面破棄", "", "Viewのクリンアップ");

			// Viewのクリンアップ
			ComOther.cleanupView(findViewById(R.id.lay_car_select));

		} catch (Exception e) {
			// A failure during cleanup is logged so that destruction itself does not crash.
			LOG.ErrorLog(TAG, "画面破棄", e);
		}
	}

	/*-----------------------------------------------------------------------------
	 * キーダウン イベント処理
	 *---------------------------------------------------------------------------*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Key handling, including the back key, is left entirely to BaseActivity.
		return super.onKeyDown(keyCode, event);
	}

	/*==============================================================================
	 * ボタン押下イベント処理
	 *============================================================================*/
	/*-----------------------------------------------------------------------------
	 * ボタン押下イベント
	 *---------------------------------------------------------------------------*/
	@Override
	public void onClick(View view) {

		//--------------------
		// ローカル宣言
		//--------------------
		int id;

		// Only the search and settings button IDs are handled; clicks from any other view fall
		// through and do nothing.
		try {
			//--------------------
			// IDを取得
			//--------------------
			id = view.getId();

			//----------------------------------------
			// 各ボタンの処理
			//----------------------------------------
			// [検索]ボタン
			if (id == R.id.btn_car_serch) {

				// ログ出力（ボタン押下)
				LOG.ProcessLog(TAG, "ボタン押下", "", "「検索」ボタン");

				// 画面遷移（車検索画面）
				startActivityForResult(new Intent(this, ActCarSearch.class), REQUESTCODE_CAR_SEARCH);

				// 画面遷移時のアニメーション設定
				ActivityTransition.overridePendingTransition(this, 1);

			// [設定]ボタン
			} else if (id == R.id.btn_settings) {

				// ログ出力（ボタン押下)
				LOG.ProcessLog(TAG, "ボタン押下", "", "「設定」ボタン");

				// 非同期処理を起動（車種選択処理）
				new asyncCarSettings().execute();
			}

		} catch(Exception e) {
			// Failures from starting the search screen or the settings task are only logged.
			LOG.ErrorLog(TAG, "ボタン押下", e);
		}
	}

	/**
	 * 遷移先Activityのリターン後処理
	 */
	@Override
	protected void onActivityResult(int requestcode, int resultcode, Intent intent) {

		//--------------------
		// ローカル宣言
		//--------------------
		Bundle bundle;			// 送信データのバンドルオブジェクト

		// Only REQUESTCODE_CAR_SEARCH results are processed, and resultcode is not checked. Any
		// non-null intent that comes back is therefore treated as a car selection.
		try {
			//----------------------------------------
			// スーパークラスの処理の呼び出し
			//----------------------------------------
			super.onActivityResult(requestcode, resultcode, intent);

			// ログ出力（リターン）
			LOG.FunctionLog(TAG, "遷移先Activityからのリターン", "", "start");

			//----------------------------------------
			// 呼び出し元判定
			//----------------------------------------
			if(requestcode == REQUESTCODE_CAR_SEARCH) {
				// ログ出力（車検索画面から戻ってきた）
				LOG.ProcessLog(TAG, "車両検索画面", "", "");
				//--------------------
				// インテントオブジェクトを確認
				//--------------------
				if(intent == null) {
					// When the search screen returns no intent, the spinner is left unchanged and
					// the end log is not written.
					return;
				}

				//--------------------
				// パラメータを取得
				//--------------------
				// 送信データバンドルを取得
				bundle = intent.getExtras();

				// ログ出力（車両検索画面の結果を格納）
				LOG.ProcessLog(TAG, "車両検索画面の結果を格納", "", "");

				// 設定データの格納
				setSearchCarData(bundle);
			}

			// ログ出力（リターン）
			LOG.FunctionLog(TAG, "遷移先Activityからのリターン", "", "end");

		} catch(Exception e) {
			// Exceptions rethrown from setSearchCarData end up here and are logged.
			LOG.ErrorLog(TAG, "遷移先Activityからのリターン", e);
		}
	}

	/**
	 * 検索画面の選択アイテムを格納<br>
	 * <p>
	 * 車両検索画面でスピナーにアイテムがあった場合は
	 * アイテムの選択を行う。<br>
	 * 車両検索の結果、選択されたアイテムがない場合は
	 * 対象のアイテムをスピナーに追加（末尾に追加）して<br>
	 * 選択する。<br>
	 *
	 * @throws Exception
	 */
	private void setSearchCarData(Bundle bundle) throws Exception {
		// Trace: with rows [blank, A, B] and a returned CarId of B, the loop counts past blank and
		// A and stops with CarSelectNo 2. With CarId C, nothing matches, so C is appended and
		// CarSelectNo becomes 3, which is size - 1.
		try {
			//----------------------------------------
			// 初期処理
			//----------------------------------------
			Boolean SearchSuccess = false;
			// データ取得（戻り値を一旦取得用）
			String CarId = bundle.getString("CarId");
			String CarName = bundle.getString("CarName");
			String CarNo = bundle.getString("CarNo");

			// Holds the index of the row being tested, and after a match it holds the position to
			// select.
			int CarSelectNo = 0;

			// 戻り値の車両リストのCar_idとスピナーのCarIdが一致するものを抜き出す
			for (HashMap<String, Object> CarArray : DropDownItemCar) {
				// Rows are matched on CarId only. A matching row keeps its existing name and
				// number even if the search returned different ones.
				if (CarArray.get("CarId").equals(CarId)) {
					// 一致する場合はフラグがトゥルーになるのでループ終了
					SearchSuccess = true;
					break;
				} else {
					// 一致しない場合は+1して次へ
					CarSelectNo = CarSelectNo + 1;
				}
			}
			// 一致しない場合車両の追加処理
			if (SearchSuccess == false) {
				// The new row uses the same three keys the adapter binds, so it renders like the
				// history rows.
				HashMap<String, Object> hashCar = new HashMap<String, Object>();
				hashCar.put("CarId", CarId);
				hashCar.put("CarName", CarName);
				hashCar.put("CarNo", CarNo);
				// DropDownItemCar is the same list object the adapter was built on, so the
				// appended row becomes a spinner entry.
				DropDownItemCar.add(hashCar);
				// CarSelectNoを車両が追加された場所に行くように変更
				CarSelectNo = DropDownItemCar.size() - 1;
			}

			// アイテムを設定
			Spinner SpnCarSelect = (Spinner)findViewById(R.id.SpnCarSelect);
			// Passing true animates the change. The selected row's text views are what
			// asyncCarSettings later reads.
			SpnCarSelect.setSelection(CarSelectNo, true);

			// 車種選択アダプタが変更されたことを通知する
			CarSelectHistoryAdapter.notifyDataSetChanged();

		} catch(Exception e) {
			// Rethrown so that onActivityResult logs the failure under its own heading.
			throw e;
		}
	}


	/*==============================================================================
	 * スピナーイベント処理
	 *============================================================================*/
	/*-----------------------------------------------------------------------------
	 * スピナーアイテム選択イベント処理
	 *---------------------------------------------------------------------------*/
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	}

	/*-----------------------------------------------------------------------------
	 * スピナーアイテム無選択イベント処理
	 *---------------------------------------------------------------------------*/
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}


	/*==============================================================================
	 * インナークラス
	 *============================================================================*/
	/*------------------------------------------------------------------------------
	 *  車種選択画面のデータ格納クラス
	 *----------------------------------------------------------------------------*/
	private class clsCarSelectHistoryData {

		//--------------------
		// メンバ変数
		//--------------------
		public String CarName = null;			// 車種名
		/**
		 * Vehicle number as read from the history table.
		 */
		public String CarNo = null;
		/**
		 * Used as the match key when positioning the spinner and when handling search results.
		 */
		public String CarId = null;			// 車種ID
	}

	/**
	 * 車種設定非同期処理
	 */
	private class asyncCarSettings extends AsyncTask<Void, Integer, Boolean> {

		//--------------------
		// プライベート変数
		//--------------------
		private String MessageCode = null;			// 表示メッセージコード
		/**
		 * Passed to the alert dialog as the dynamic parts of the message.
		 */
		private String[] AddMessage = null;			// メッセージ動的文字列配列
		/**
		 * Created in onPreExecute and closed in onPostExecute, whatever the result.
		 */
		private DlgProgress progressDialog = null;	// プログレスダイアログ

		/*--------------------------------------------
		 * 事前処理
		 *------------------------------------------*/
		@Override
		protected void onPreExecute() {

			// Runs on the UI thread before doInBackground, so the progress dialog covers the whole
			// save-and-send operation.
			try {
				//--------------------
				// ログ出力
				//--------------------
				LOG.FunctionLog(TAG, "設定スレッド", "", "start");

				//--------------------
				// プログレスダイアログ生成
				//--------------------
				progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I", "", "");

				//--------------------
				// プログレスダイアログ表示
				//--------------------
				progressDialog.show(getSupportFragmentManager(), getLocalClassName());

			} catch(Exception e) {
				// If the dialog cannot be created, this is only logged. onPostExecute then calls
				// close on a null field, and its own catch block logs that failure.
				LOG.ErrorLog(TAG, "設定スレッド", e);
			}
		}

		/*--------------------------------------------
		 * 実処理
		 *------------------------------------------*/
		@Override
		protected Boolean doInBackground(Void... unused) {
			// Returns false on any failure. MessageCode is always set by then, either here or in
			// SendCar.
			try {

				//--------------------
				// ログ出力
				//--------------------
				LOG.ProcessLog(TAG, "実処理", "", "");

				//----------------------------------------
				// Android端末でのデータベース登録
				//----------------------------------------
				// スピナーに選択されている車両情報
				TextView TxtSelectingCarId = (TextView)findViewById(R.id.TxtSelectingCarId);
				// These IDs belong to the spinner row layout bound by the adapter, so the lookups
				// find the currently displayed row's views. The blank first row yields empty
				// strings.
				TextView TxtSelectingCarName = (TextView)findViewById(R.id.TxtSelectingCarName);
				TextView TxtSelectingCarNo = (TextView)findViewById(R.id.TxtSelectingCarNo);

				String strCarId = TxtSelectingCarId.getText().toString();
				String strCarName = TxtSelectingCarName.getText().toString();
				String strCarNo = TxtSelectingCarNo.getText().toString();

				// The car is saved in AppSettings before the server call because SendCar reads
				// AppSettings.CarId(). As a result, local settings and history are already updated
				// even when the send later fails.
				AppSettings.CarId(strCarId);
				AppSettings.CarName(strCarName);
				AppSettings.CarNo(strCarNo);

				//--------------------
				// ログ出力
				//--------------------
				LOG.ProcessLog(TAG, "内部データ登録", "", "");

				// 車両選択履歴に登録する
				CarSelectHistory clsCarSelectHistory = new CarSelectHistory();
				// Adds the chosen car to T_CAR_SELECT_HISTORY, so on the next visit it appears in
				// the spinner, which is ordered by SelectDatetime.
				clsCarSelectHistory.Insert(getApplicationContext(), strCarId, strCarName, strCarNo);

				//----------------------------------------
				// サーバー側への車両情報送信
				//----------------------------------------
				//--------------------
				// 車両情報送信
				//--------------------
				if (!SendCar()) {
					// SendCar has already set the message code that explains the failure.
					return false;
				}

				//--------------------
				// 正常終了
				//--------------------
				return true;

			} catch(Exception e) {
				// Errors from the database, AppSettings or the web call are all reported with the
				// general warning code.
				LOG.ErrorLog(TAG, "設定スレッド", e);
				MessageCode = "PD00A00010W";
				return false;
			}
		}

		/**
		 * 車両情報送信処理
		 * <p>
		 * WEBサーバ側に現在設定されている車両IDを送信する。<br>
		 *
		 * @return true:送信OK／false:送信NG
		 *
		 * @throws Exception 例外
		 */
		private boolean SendCar() throws Exception {
			// Maps the server response to a message code: a null response or any code other than
			// "0" and "12" gives PD00A00010W, "12" gives PD00A01017W, and "0" means success.
			try {

				//--------------------
				// ログ出力
				//--------------------
				LOG.ProcessLog(TAG, "WEBサービス（車両情報送信）呼び出し", "", "");

				//--------------------
				// 車両情報送信WEBサービス呼び出し
				//--------------------
				SendCar.Response objRet = new SendCar(AppSettings.WebServiceUrl(), AppSettings.PlsKey()).Execute(AppSettings.CarId());

				// 戻り値がnullの場合
				if (objRet == null) {
					// エラーメッセージをセットして終了
					MessageCode = "PD00A00010W";
					// With no response object there is no result code to inspect.
					return false;
				}

				// 処理結果がNGの場合
				if (objRet.ResultCode.equals("12")) {
					// Result code "12" is checked before the general non-zero check, so it
					// receives its own message.
					this.MessageCode = "PD00A01017W";
					return false;
				}

				// 処理結果がNGの場合
				if (!objRet.ResultCode.equals("0")) {
					// エラーメッセージをセットして終了
					MessageCode = "PD00A00010W";
					// Any other non-"0" code, for example "5", falls through to the general
					// warning.
					return false;
				}

				//--------------------
				// 正常終了
				//--------------------
				return true;

			} catch(Exception e) {
				// Passed up to doInBackground, which logs it and sets the general warning code.
				throw e;
			}
		}

		/*--------------------------------------------
		 * 事後処理
		 *------------------------------------------*/
		@Override
		protected void onPostExecute(Boolean bSuccess) {

			// Runs on the UI thread. The dialog is closed before the outcome is checked, so it
			// never stays open over the error alert.
			try {

				//--------------------
				// ログ出力
				//--------------------
				LOG.ProcessLog(TAG, "後処理", "", "");

				//--------------------
				// プログレスダイアログクローズ
				//--------------------
				progressDialog.close();

				//--------------------
				// 処理結果判定
				//--------------------
				// NG時
				if(!bSuccess) {
					// エラーメッセージを表示
					ComMessage.showAlertDialog(getApplicationContext(), getSupportFragmentManager(), MessageCode, null, AddMessage).show();

				} else {
					// 車種選択画面を終了
					finish();

					// 画面遷移時のアニメーション設定
					ActivityTransition.overridePendingTransition(ActCarSelect.this, 3);

					//--------------------
					// ログ出力
					//--------------------
					LOG.FunctionLog(TAG, "設定スレッド", "", "end");
				}

			} catch(Exception e) {
				// Errors while closing the dialog or showing the alert are only logged.
				LOG.ErrorLog(TAG, "設定スレッド", e);
			}
		}
	}

	/*-----------------------------------------------------------------------------
	 * 非同期処理：初期表示
	 *---------------------------------------------------------------------------*/
	private class asyncInitializing extends AsyncTask<Void, Void, Boolean> {

		//--------------------
		// プライベート変数
		//--------------------
		// プログレスダイアログ
		private DlgProgress progressDialog = null;

		/*--------------------------------------------
		 * 事前処理
		 *------------------------------------------*/
		@Override
		protected void onPreExecute() {
			// Shows the progress dialog while the history is read from the database.
			try {
				//--------------------
				// ログ出力
				//--------------------
				LOG.FunctionLog(TAG, "初期表示スレッド", "", "start");

				//--------------------
				// プログレスダイアログ生成
				//--------------------
				progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I", "", "");

				//--------------------
				// プログレスダイアログ表示
				//--------------------
				progressDialog.show(getSupportFragmentManager(), getLocalClassName());

			} catch(Exception e) {
				// A dialog creation failure is logged. The later close call fails and is logged as
				// well.
				LOG.ErrorLog(TAG, "初期表示スレッド", e);
			}
		}

		/*--------------------------------------------
		 * 実処理
		 *------------------------------------------*/
		@Override
		protected Boolean doInBackground(Void... unused) {
			// Replaces the shared history field from the background thread. Nothing reads it until
			// onPostExecute runs on the UI thread.
			try {
				//--------------------
				// 端末内より車両選択履歴を取得
				//--------------------
				// ログ出力
				LOG.ProcessLog(TAG, " Android端末内のデータベースから車両選択履歴情報を取得", "", "");
				// メンバ変数へ車両選択情報セット
				CarSelectHistoryDataList = getCarSelectHistory();

				//--------------------
				// 正常終了
				//--------------------
				return true;

			} catch(Exception e) {
				LOG.ErrorLog(TAG, "初期表示スレッド", e);
				// onPostExecute does not check bSuccess. The layout is still built, using the
				// list's earlier value, which starts out empty.
				return false;
			}
		}

		/*--------------------------------------------
		 * 事後処理
		 *------------------------------------------*/
		@Override
		protected void onPostExecute(Boolean bSuccess) {

			// The dialog is closed before the views are rebuilt, and the action bar is shown after
			// the layout exists.
			try {
				//--------------------
				// ログ出力
				//--------------------
				LOG.ProcessLog(TAG, "プログレスダイアログの消去", "", "");

				//--------------------
				// プログレスダイアログクローズ
				//--------------------
				progressDialog.close();

				//--------------------
				// 画面表示
				//--------------------
				setLayout();

				//--------------------
				// ログ出力
				//--------------------
				LOG.ProcessLog(TAG, "アクションバーの表示", "", "");

				//--------------------
				// アクションバーを表示
				//--------------------
				Actionbar.showActionbar(getResources().getString(R.string.CarSelect), "1", "0", "0");

				//--------------------
				// ログ出力
				//--------------------
				LOG.FunctionLog(TAG, "初期表示スレッド", "", "end");

			} catch(Exception e) {
				// A failure in setLayout or the action bar is logged, which can leave the screen
				// without listeners.
				LOG.ErrorLog(TAG, "初期表示スレッド", e);
			}
		}

		/**
		 * Inflates act_car_select again, replacing the views created in onCreate. The listeners
		 * and the adapter are then attached to this new hierarchy.
		 */
		private void setLayout() throws Exception {

			try {
				//--------------------
				// レイアウトを設定
				//--------------------
				setContentView(R.layout.act_car_select);

				//----------------------------------------
				// ボタン制御
				//----------------------------------------
				// [検索]ボタン
				ImageButton btnCarSearch = (ImageButton)findViewById(R.id.btn_car_serch);
				// The activity's onClick dispatches on the view ID.
				btnCarSearch.setOnClickListener(ActCarSelect.this);
				// [設定]ボタン
				Button btnSettings = (Button)findViewById(R.id.btn_settings);
				btnSettings.setOnClickListener(ActCarSelect.this);

				// 車両履歴スピナーのセットアップ
				setupCarSelectHistorySpinner();

				// Returns once the buttons and spinner are wired.
				return;

			} catch(Exception e) {
				throw e;
			}
		}

		/**
		 * Rebuilds DropDownItemCar as a new list. The adapter created here wraps this exact
		 * instance, so later additions in setSearchCarData show up in the spinner.
		 */
		private void setupCarSelectHistorySpinner() throws Exception {
			try {

				// ログ出力
				LOG.ProcessLog(TAG, "車両選択履歴スピナーの設定", "", "");

				// アイテムクリア
				DropDownItemCar = new ArrayList<HashMap<String, Object>>();
				HashMap<String, Object> hashCarName = new HashMap<String, Object>();

				// 車両履歴データ
				HashMap<String, Object> hashItem = new HashMap<String, Object>();
				// Position 0 is a blank row. Saving it stores empty strings for the ID, name and
				// number.
				hashItem.put("CarId", "");
				hashItem.put("CarName", "");
				hashItem.put("CarNo", "");
				DropDownItemCar.add(hashItem);

				// History rows follow in the query's newest-first order, starting at position 1.
				for (clsCarSelectHistoryData Row : CarSelectHistoryDataList) {
					hashItem = new HashMap<String, Object>();
					hashItem.put("CarId", Row.CarId);
					hashItem.put("CarName", Row.CarName);
					hashItem.put("CarNo", Row.CarNo);
					DropDownItemCar.add(hashItem);
				}

				// 車種選択用アダプタの生成
				CarSelectHistoryAdapter = new SimpleAdapter(ActCarSelect.this, DropDownItemCar, R.layout.act_car_select_spinner, new String[]{"CarId", "CarName", "CarNo"}, new int[]{R.id.TxtSelectingCarId, R.id.TxtSelectingCarName, R.id.TxtSelectingCarNo});
				// The dropdown list uses its own row layout, while the closed spinner uses the
				// layout that holds the TxtSelecting views.
				CarSelectHistoryAdapter.setDropDownViewResource(R.layout.act_car_select_dropdown_item);
				// スピナー設定
				Spinner container_spinner = (Spinner)findViewById(R.id.SpnCarSelect);
				container_spinner.setAdapter(CarSelectHistoryAdapter);
				// The selection callbacks are empty, so the displayed row is read only when the
				// settings button is pressed.
				container_spinner.setOnItemSelectedListener(ActCarSelect.this);

				// 選択位置をDropDownItemのCarIdより設定（一致しない場合は選択しない）
				String strCarId = AppSettings.CarId();
				// Selects the first row whose CarId equals the stored setting. For example, an
				// empty stored ID matches the blank row at 0. With no match, the spinner keeps its
				// default first position.
				for (int iTr = 0; iTr < DropDownItemCar.size(); iTr++) {
					hashItem = new HashMap<String, Object>();
					hashItem = DropDownItemCar.get(iTr);
					// Every row is expected to have a non-null CarId, because toString is called
					// on it.
					String Value = hashItem.get("CarId").toString();
					if (Value.equals(strCarId)) {
						container_spinner.setSelection(iTr);
						// Stops at the first match, so if the history holds duplicate IDs, the
						// newest one is selected.
						return;
					}
				}

				// Reached when no row matched the stored car ID.
				return;

			} catch(Exception e) {
				throw e;
			}

		}
	}

	/**
	 * 車両選択履歴リストの取得
	 * <p>
	 * Android端末内に持つSQLite（データベース）<br>
	 * T_CAR_SELECT_HISTORYに登録されている履歴情報を取得して返す。<br>
	 *
	 * @throws Exception 例外
	 */
	public List<clsCarSelectHistoryData> getCarSelectHistory() throws Exception {

		//--------------------
		// RDB関連
		//--------------------
		SQLiteDatabase clsDB = null;			// SQLiteDatabase（データベース操作用変数）
		// The cursor and database are closed in finally, whether the query succeeds or throws.
		Cursor clsCursor = null;				// Cursor（データベース操作用変数）

		//--------------------
		// ローカル変数
		//--------------------
		String strSQL = null;					// SQL文
		// A fresh holder is created for each row, so list entries never share state.
		clsCarSelectHistoryData clsData = null;
		List<clsCarSelectHistoryData> clsReturnList = new ArrayList<clsCarSelectHistoryData>();
		// Tracks whether the cursor is on a row. An empty table makes moveToFirst return false,
		// and an empty list is returned.
		Boolean blnNext = false;

		// Opens a readable database through ComSQLite and reads all history rows, newest first by
		// SelectDatetime.
		try {
			//--------------------
			// ログ出力
			//--------------------
			// 処理開始ログ出力
			LOG.ProcessLog(TAG, "SQLiteデータ検索（車両履歴情報）", "", "");

			//--------------------
			// データベースオブジェクトを取得
			//--------------------
			clsDB = (new ComSQLite(getApplicationContext())).getReadableDatabase();

			//--------------------
			// 車種履歴テーブルを検索
			//--------------------
			// SQL文を設定（表示順は選択日時の降順）
			strSQL = "SELECT"									+ "\n" +
					"    CarId"									+ "\n" +
					",   CarName"									+ "\n" +
					",   CarNo"									+ "\n" +
					"FROM"											+ "\n" +
					"    T_CAR_SELECT_HISTORY"						+ "\n" +
					"ORDER BY"										+ "\n" +
					"    SelectDatetime DESC";

			// SQL文を実行
			clsCursor = clsDB.rawQuery(strSQL, new String[]{});

			// データを取得
			blnNext = clsCursor.moveToFirst();

			//--------------------
			// 取得データを取得
			//--------------------
			while(blnNext) {
				// データ項目保存クラスを生成
				clsData = new clsCarSelectHistoryData();

				// 取得データを格納
				clsData.CarId = clsCursor.getString(clsCursor.getColumnIndex("CarId"));
				// Columns are looked up by name, so their order in the SELECT does not matter.
				clsData.CarName = clsCursor.getString(clsCursor.getColumnIndex("CarName"));
				clsData.CarNo = clsCursor.getString(clsCursor.getColumnIndex("CarNo"));

				// 取得データリストに格納
				clsReturnList.add(clsData);

				//--------------------
				// 次データを取得
				//--------------------
				blnNext = clsCursor.moveToNext();
			}

			//--------------------
			// 取得データリストを返す
			//--------------------
			return clsReturnList;

		} catch(Exception e) {
			// Rethrown to asyncInitializing, which logs it and returns false.
			throw e;

		} finally {
			//--------------------
			// データベース関連オブジェクトをクローズ
			//--------------------
			if(clsCursor != null && !clsCursor.isClosed()) {
				// The cursor is closed before the database it belongs to.
				clsCursor.close();
			}
			if(clsDB != null && clsDB.isOpen()) {
				// The database is closed only if it was actually opened.
				clsDB.close();
			}
		}
	}

	/**
	 * Menu creation is left entirely to BaseActivity.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		//--------------------
		// スーパークラスのメニュー追加処理を実行
		//--------------------
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Option item handling is left entirely to BaseActivity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		//--------------------
		// スーパークラスのオプションアイテム処理を実行
		//--------------------
		return super.onOptionsItemSelected(item);
	}

	/*-----------------------------------------------------------------------------
	 * アクションバー：左ボタンを押下
	 *---------------------------------------------------------------------------*/
	@Override
	public void onActionbarBackClick() {
		//----------------------------------------
		// スーパークラスの処理を呼び出し
		//----------------------------------------
		super.onActionbarBackClick();
	}

	/*-----------------------------------------------------------------------------
	 * 共通クラスコールバック：OKボタン
	 *---------------------------------------------------------------------------*/
	@Override
	public void onOKClick(String id) {
		//--------------------
		// スーパークラスの処理を呼び出し
		//--------------------
		super.onOKClick(id);
	}

	/*-----------------------------------------------------------------------------
	 * 共通クラスコールバック：キャンセルボタン
	 *---------------------------------------------------------------------------*/
	@Override
	public void onCancelClick(String id) {
		//--------------------
		// スーパークラスの処理を呼び出し
		//--------------------
		super.onCancelClick(id);
	}

	/*-----------------------------------------------------------------------------
	 * 共通クラスコールバック：送信・再送ボタン
	 *---------------------------------------------------------------------------*/
	@Override
	public void onSendReportClick(String id) {
		//--------------------
		// スーパークラスの処理を呼び出し
		//--------------------
		super.onSendReportClick(id);
	}

	/*-----------------------------------------------------------------------------
	 * 共通クラスコールバック：あとでボタン
	 *---------------------------------------------------------------------------*/
	@Override
	public void onRebootClick(String id) {
		//--------------------
		// スーパークラスの処理を呼び出し
		//--------------------
		super.onRebootClick(id);
	}

}
