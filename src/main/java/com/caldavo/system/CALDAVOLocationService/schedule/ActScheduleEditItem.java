/*
 * Screen for adding items (materials) to a schedule: a list of item rows is edited, then the
 * schedule and its items are uploaded to the web service. onCreate reads the schedule header from
 * the Intent and starts asyncInitializing, which builds the item spinner adapter from the local
 * M_ITEM table and creates one editable row per master item. Each row's spinner, toggle and
 * up/down buttons write straight into the shared mListData entries. Pressing Save runs
 * asyncSendData, which validates the rows, uploads the schedule, stores the returned schedule
 * locally and then uploads the chosen items under the schedule number the server returned.
 */
package com.caldavo.system.CALDAVOLocationService.schedule;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComLog;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.Const;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.ComMessage;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress;
import com.caldavo.system.CALDAVOLocationService.common.message.OnDialogClickListener;
import com.caldavo.system.CALDAVOLocationService.serverapi.UploadSchedule;
import com.caldavo.system.CALDAVOLocationService.serverapi.UploadScheduleItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**========================================<br>
 * 画面 : 予定資材追加　[PLSA05041]<br>
 *=========================================*/
public class ActScheduleEditItem extends BaseActivity implements OnDialogClickListener, View.OnClickListener, ComActionbar.OnActionbarClickListener {

	//========================================
	// フィールド
	//========================================
	/** 資材リストデータ */
	private List<ListData> mListData               = null;
	/** リストアダプター */
	private ListAdapter mListAdapter               = null;
	/** リストビュー（スピナー）アダプター */
	private SimpleAdapter mItemAdapter             = null;
	/** ロケーションID */
	private String mLocationId                     = null;
	/** ロケーション名 */
	private String mLocationName                   = null;
	/** 到着予定日時 */
	private String mEstimatedDatetimeArrival       = null;
	/** 出発予定日時 */
	private String mEstimatedDatetimeDeparture     = null;
	/** 精算方法 */
	private String mPaymentMethod                  = null;
	/** 精算金額 */
	private long mSettlementAmount                 = 0;
	/** 回収種別 */
	private String mRecoveryType                   = null;
	/** 連絡事項 */
	private String mNote                           = null;

	//========================================
	// メソッド (OverrideMethod)
	//========================================
	/*=========================================
	 * 初期処理
	 *=========================================*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// TAG, SCREEN_ID and SCREEN_TYPE are fields inherited from BaseActivity, and they are
		// assigned before the super call. The Intent extras are kept only to be copied into the
		// schedule upload request in sendInputData; a missing string extra leaves its field null.
		try {
			TAG             = ActScheduleEditItem.class.getSimpleName();
			SCREEN_ID       = "PLSA05041";	//画面ID
			SCREEN_TYPE     = "SUB";		//メニュー種別(MAIN、SUB)

			//スーパー呼び出し
			super.onCreate(savedInstanceState);

			//遷移元画面からデータ取得
			mLocationId               = this.getIntent().getStringExtra("LocationId");                     //ロケーションID
			mLocationName             = this.getIntent().getStringExtra("LocationName");                   //ロケーション名
			mEstimatedDatetimeArrival = this.getIntent().getStringExtra("EstimatedDatetimeArrival");       //到着予定日時
			mEstimatedDatetimeDeparture = this.getIntent().getStringExtra("EstimatedDatetimeDeparture"); //出発予定日時
			mPaymentMethod	          = this.getIntent().getStringExtra("PaymentMethod");                  //精算方法
			// When the extra is absent the settlement amount becomes 0 rather than null.
			mSettlementAmount         = this.getIntent().getLongExtra("SettlementAmount", 0);               //精算金額
			mRecoveryType	          = this.getIntent().getStringExtra("RecoveryType");                   //回収種別
			mNote                     = this.getIntent().getStringExtra("Note");                           //連絡事項

			//アクションバーの生成
			Actionbar = new ComActionbar(this, "1");

			//非同期処理を実行
			new asyncInitializing().execute();

		} catch(Exception e) {
			LOG.ErrorLog(TAG, "初期処理", e);
		}

	}

	/*========================================*
	 * 画面再描画
	 *========================================*/
	@Override
	protected void onResume() {
		super.onResume();
	}

	/*========================================*
	 * View表示イベント
	 *========================================*/
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/*========================================*
	 * 画面一時停止
	 *========================================*/
	@Override
	protected void onPause() {
		super.onPause();
	}

	/*========================================*
	 * 画面停止
	 *========================================*/
	@Override
    protected void onStop() {
		super.onStop();
    }

	/*========================================*
	 * 画面破棄
	 *========================================*/
	@Override
	protected void onDestroy() {

		try {
			super.onDestroy();
			LOG.ProcessLog(TAG, "画面破棄", "", "Viewのクリンアップ");
			//Viewのクリンアップ
			ComOther.cleanupView(findViewById(R.id.lay_schedule_edit_item));

		} catch(Exception e){
			LOG.ErrorLog(TAG, "画面破棄", e);
		}

	}

	/**
	 * オプションメニュー生成
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * オプションメニュー選択
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * キーイベント
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	//========================================
	// イベント (OverrideEvent)
	//========================================
	/** ダイアログクリックイベント(OK) */
	@Override
	public void onOKClick(String key) {
		super.onOKClick(key);
		// Only the confirmation dialog raised by checkInputData for rows with no count uses this
		// key. Confirming it resends with "0", which skips input checking and uploads the data as
		// entered.
		if (key.equals("PD00A05002Q"))
		{
			//非同期処理を実行
			new asyncSendData().execute("0");
		}
	}

	/** ダイアログクリックイベント(Cancel) */
	@Override
	public void onCancelClick(String key) {
		super.onCancelClick(key);
	}

	/** アクションバーイベント(戻る) */
	@Override
	public void onActionbarBackClick() {
		super.onActionbarBackClick();
	}

	/** アクションバーイベント(送信) */
	@Override
	public void onSendReportClick(String key) {
		super.onSendReportClick(key);
	}

	/** アクションバーイベント(再起動) */
	@Override
	public void onRebootClick(String key) {
		super.onRebootClick(key);
	}

	/*========================================*
	 * 押下
	 *========================================*/
	@Override
	public void onClick(View v) {

		try {
			// Passing "1" makes asyncSendData run checkInputData before uploading; onOKClick
			// passes "0" to skip it.
			if(v.getId() == R.id.btn_Save){//保存

				LOG.ProcessLog(TAG, "ボタン押下", "", "「保存」ボタン");

				//非同期処理を実行
				new asyncSendData().execute("1");
			}

		} catch(Exception e) {
			LOG.ErrorLog(TAG, "ボタン押下", e);
		}

	}

	/*========================================
	 * 別画面から戻ってきた・別の画面に飛ぶ時に戻り値を返す
	 *========================================*/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {

		super.onActivityResult(requestCode, resultCode, resultIntent);

	}

	//========================================
	// メソッド (OriginalMethod)
	//========================================
	/*========================================*
	 * 資材一覧データリストの生成
	 *========================================*/
	private List<ListData> getListData(Context context) throws Exception {

		// Builds one blank row per master item, not counting the blank first entry of
		// mItemAdapter, so mItemAdapter must already exist. For example, a blank entry plus 3
		// M_ITEM rows gives getCount() 4, so 3 rows are made. Fields are set to empty strings so
		// later trim() and equals() calls on them do not meet null; mount stays 0.
		try {

			//リストビューアイテム数
			int count = mItemAdapter.getCount() - 1;

			//リストビューに設定するItemデータの設定
			List<ListData> mList = new ArrayList<ListData>();
			for(int i = 0; i < count; i++ )
			{
				//Itemデータの生成
				ListData data = new ListData();
				data.managementNo   = "";
				data.itemName       = "";
				data.workType       = "";

				//リストデータに追加
				mList.add(data);
			}

			//Itemデータを返す
			return mList;

		} catch(Exception e) {
			throw e;
		}
	}

	/*========================================*
	 * 資材リストアダプター取得
	 *========================================*/
	private SimpleAdapter getItemAdapter(Context context) throws Exception {

		// Returns a spinner adapter whose entries are maps holding ManagementNo, ItemName and
		// WorkType. The cursor and database are closed in the finally block whether the query
		// succeeds or throws, and exceptions are rethrown to setLayout.
		SQLiteDatabase db  = null;
		Cursor cursor      = null;
		HashMap<String, String> map;

		try {
			//リスト用アダプター宣言
			SimpleAdapter adapter = null;

			//リスト用Array宣言
			List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

			//指定無しの行をリストに追加
			map = new HashMap<String, String>();
			// The blank entry at index 0 is the spinner's "not selected" choice. getListData
			// subtracts it from the count, and getView falls back to index 0 when a row's number
			// matches no entry.
			map.put("ManagementNo",     "");
			map.put("ItemName",			"");
			map.put("WorkType",			"");
			list.add(map);

			//SQLの取得
			ComSQLite comSQLite = new ComSQLite(context);
			db = comSQLite.getReadableDatabase();

			// Sorting by ManagementNo ascending fixes the spinner order, which is the order the
			// matching loop in getView walks through.
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT                                              " + "\n");
			sb.append("    ManagementNo                                    " + "\n");
			sb.append(",   ItemName                                        " + "\n");
			sb.append(",   WorkType                                        " + "\n");
			sb.append("FROM                                                " + "\n");
			sb.append("    M_ITEM                                          " + "\n");
			sb.append("ORDER BY                                            " + "\n");
			sb.append("    ManagementNo ASC;                               " + "\n");

			//SQLの実行
			cursor = db.rawQuery(sb.toString(), null);

			//カーソルを前方参照でループ
			while(cursor.moveToNext()) {
				//カーソルからデータの取得
				map = new HashMap<String, String>();
				// Each cursor row becomes its own map. The keys must match the from-array passed
				// to SimpleAdapter and the keys read in getView's matching loop.
				map.put("ManagementNo",     cursor.getString(cursor.getColumnIndex("ManagementNo")));
				map.put("ItemName",			cursor.getString(cursor.getColumnIndex("ItemName")));
				map.put("WorkType",			cursor.getString(cursor.getColumnIndex("WorkType")));
				list.add(map);
			}

			//アダプターの生成
			adapter = new SimpleAdapter(
					//コンテキスト
					context,
					//データリスト
					list,
					//レイアウト
					R.layout.act_schedule_edit_item_spinner,
					//カラムデータの変数名
					new String [] {"ItemName", "ManagementNo", "WorkType"},
					//UIの指定
					new int [] {R.id.txt_ItemName, R.id.txt_ManagementNo, R.id.txt_WorkType});

	        //ドロップダウンレイアウト指定
			adapter.setDropDownViewResource(R.layout.act_schedule_edit_item_dropdown_item);

			//アダプターを返す
	        return adapter;

		} catch(Exception e) {
			throw e;
		}
		finally {
			//CursorをClose
			if(cursor!=null && !cursor.isClosed()){cursor.close();}
			//DBをClose
			if(db!=null && db.isOpen()){db.close();}
		}
	}

	//========================================
	// 非同期処理 (AsyncTask)
	//========================================
	/*========================================*
	 * 初期処理
	 *========================================*/
	private class asyncInitializing extends AsyncTask<Void, Void, Boolean> {

		//プログレスダイアログ
		private DlgProgress progressDialog = null;

		/*========================================*
		 *  メイン処理前処理
		 *========================================*/
		@Override
		protected void onPreExecute() {

			// The progress dialog is shown on the UI thread before the background work and is
			// closed in onPostExecute's finally block.
			try {
				LOG.FunctionLog(TAG, "初期表示スレッド", "", "start");

				//プログレスダイアログの生成
		        progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I", "", "");
			    progressDialog.show(getSupportFragmentManager(), getLocalClassName());
			}
			catch(Exception e) {
				LOG.ErrorLog(TAG, "初期設定スレッド", e);
			}
	    }

		/*========================================*
		 *  メイン処理
		 *========================================*/
		@Override
		protected Boolean doInBackground(Void... params) {

			// Writes the access log and loads the option flags. Actionbar status is fetched only
			// when OptionValidOnOff1 is "1", since it reads that flag right after
			// getOptionUsedOnOff. On an exception it returns false, but onPostExecute ignores the
			// result.
			try {

				LOG.ProcessLog(TAG, "アクセスログの出力", "", "");
				//アクセスログの出力
				ComLog.AccessLog(getApplicationContext(), SCREEN_ID);

				//オプション機能利用可否の取得
				LOG.ProcessLog(TAG, "オプション機能利用可否の取得", "", "");
				ComOther.getOptionUsedOnOff(getApplicationContext());

				//アクションバー用のステータス取得
				if(ComOther.OptionValidOnOff1.equals("1")){

					LOG.ProcessLog(TAG, "アクションバー用のステータス取得", "", "");
					Actionbar.getStatusData();
				}

			} catch(Exception e) {
				LOG.ErrorLog(TAG, "初期設定スレッド", e);
				return false;
			}

			return true;
		}

		/*========================================*
		 *  メイン処理終了後処理
		 *========================================*/
		@Override
		protected void onPostExecute(Boolean result) {

			// The layout and actionbar are set up whatever doInBackground returned, so the screen
			// still opens if logging or status loading failed.
			try {
				LOG.ProcessLog(TAG, "レイアウトの設定", "", "");
				//画面レイアウトの設定
				setLayout();

				LOG.ProcessLog(TAG, "アクションバーの表示", "", "");
				//アクションバーの表示
				Actionbar.showActionbar(getResources().getString(R.string.ScheduleEditItem), "1", "0", "0");

				LOG.FunctionLog(TAG, "初期表示スレッド", "", "end");

			} catch(Exception e) {
				LOG.ErrorLog(TAG, "初期設定スレッド", e);

			} finally {
				//プログレスダイアログ消去
				progressDialog.close();
			}
		}

		/**
		 * 画面設定
		 * @throws Exception
		 */
		private void setLayout() throws Exception{
			// Order matters: setContentView must come before any findViewById, and mItemAdapter
			// must be built before getListData, which sizes the list from its count. ListAdapter
			// is given the same mListData list that every row listener and asyncSendData read.
			try {
				//レイアウトの読み込み
				ComLog.ProcessName("レイアウトファイルの設定");
				setContentView(R.layout.act_schedule_edit_item);

				//アダプター設定
				mItemAdapter = getItemAdapter(ActScheduleEditItem.this);

				//データリストの生成
				mListData     = getListData(ActScheduleEditItem.this);
				//リストアダプターの生成
				mListAdapter  = new ListAdapter(ActScheduleEditItem.this, 0, mListData);
				//ListViewにリストアダプターを設定
				((ListView)findViewById(R.id.lst_Item)).setAdapter(mListAdapter);

				//ボタン（保存）
				((Button)findViewById(R.id.btn_Save)).setOnClickListener(ActScheduleEditItem.this);

			} catch(Exception e) {
				throw e;
			}
		}
	}

	/*========================================*
	 * データ送信・登録
	 *========================================*/
	private class asyncSendData extends AsyncTask<String, Void, Boolean> {

		/**
		 * MessageCode and ReplaceString are filled by checkInputData or sendInputData when they
		 * return false. onPostExecute then uses them to build the alert.
		 */
		private String MessageCode    = "";
		private String ReplaceString   = "";
		private DlgProgress progressDialog    = null;

		/**
		 * メイン処理前処理
		 */
		@Override
		protected void onPreExecute() {
			try {
				LOG.FunctionLog(TAG, "スケジュール情報登録スレッド", "", "start");

				//プログレスダイアログの生成
				progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I", "", "");
			    progressDialog.show(getSupportFragmentManager(), getLocalClassName());

			}
			catch(Exception e) {
				LOG.ErrorLog(TAG, "スケジュール情報登録スレッド", e);
			}
	    }

		/**
		 * メイン処理
		 */
		@Override
		protected Boolean doInBackground(String... args) {

			// args[0] is "1" for the Save button, which validates first, and "0" after the
			// no-count confirmation, which uploads without checking. A false result from either
			// step returns false, and onPostExecute turns that into an alert.
			try {
				//入力チェック
				if (args[0].equals("1"))
				{
					LOG.ProcessLog(TAG, "入力チェック", "", "");
					if (!checkInputData()) {return false;}
				}

				LOG.ProcessLog(TAG, "入力データの送信", "", "");
				//入力データの送信
				if(sendInputData() == false){return false;}

			} catch(Exception e) {
				LOG.ErrorLog(TAG, "スケジュール情報登録スレッド", e);
				return false;
			}

			return true;
		}

		/**
		 * 入力チェック
		 * @throws Exception
		 */
		private boolean checkInputData() throws Exception {

			// Two passes over mListData. The first requires at least one row with a non-blank item
			// name; otherwise it sets PD00A00004W with "品目名" as the replacement text. The second
			// fails when any named row has a count of 0 or less, and rows without a name are never
			// checked for a count.
			try {
				boolean isValid = false;

				//品目未選択チェック
				for (ListData data : mListData)
				{
					if (!TextUtils.isEmpty((data.itemName).trim()))
					{
						isValid = true;
					}
				}

				if (!isValid)
				{
					MessageCode = "PD00A00004W";
					ReplaceString = "品目名";
					return isValid;

				}

				// Reset to true so the second pass starts valid and only a named row with a count
				// of 0 or less can turn it false.
				isValid = true;

				//品目個数未設定チェック
				for (ListData data : mListData)
				{
					if (!TextUtils.isEmpty((data.itemName).trim()))
					{
						if (data.mount <= 0)
						{
							isValid = false;
						}
					}
				}

				if (!isValid)
				{
					// The same key is handled in onOKClick, so when the user confirms this message
					// the upload is resent with checking skipped.
					MessageCode = "PD00A05002Q";
					ReplaceString = "";
					return isValid;

				}



	            //入力チェックOK
				return true;

			} catch(Exception e) {
				throw e;
			}
		}

		/**
		 * 入力データの送信
		 * @throws Exception
		 */
		private boolean sendInputData() throws Exception {

			// Sends the schedule header first. Only when that upload succeeds are the item rows
			// sent, because the items need the schedule number the server assigned.
			try {
				/*========================================*
				 * 送信データの作成
				 *========================================*/
				LOG.ProcessLog(TAG, "リクエストデータの作成", "", "");

				//リクエストデータの生成
				List<UploadSchedule.RequestData> mRequestSchedule = new ArrayList<UploadSchedule.RequestData>();

				// The primary key (business date, schedule number, order) is derived from the
				// estimated arrival time. Its scheduleNo is later replaced by the one the server
				// returns.
				ComSchedule.SchedulePkey schedulePkey = ComSchedule.getSchedulePKey(getApplicationContext(), mEstimatedDatetimeArrival);

				UploadSchedule.RequestData sReqData = new UploadSchedule.RequestData();
				sReqData.BusinessDate = schedulePkey.businessDate;
				sReqData.ScheduleNo   = String.valueOf(schedulePkey.scheduleNo);
				sReqData.Order        = String.valueOf(schedulePkey.order);
				sReqData.CarId        = AppSettings.CarId();
				sReqData.CarName      = AppSettings.CarName();
				sReqData.CarNo        = AppSettings.CarNo();
				sReqData.LocationId   = mLocationId;
				sReqData.LocationName = mLocationName;
				sReqData.ResultStatusNo = "0";
				sReqData.DesignateTimeOfStart = "";
				sReqData.DesignateTimeOfEnd = "";
				sReqData.EstimatedTimeOfArrival = mEstimatedDatetimeArrival;
				sReqData.EstimatedTimeOfDeparture = mEstimatedDatetimeDeparture;
				sReqData.ResultsTimeOfArrival = "";
				sReqData.ResultsCommentOfArrival = "";
				sReqData.ResultsLatitudeOfArrival = String.valueOf(0.0);
				sReqData.ResultsLongitudeOfArrival = String.valueOf(0.0);
				sReqData.ResultsTimeOfDeparture = "";
				sReqData.ResultsCommentOfDeparture = "";
				sReqData.ResultsLongitudeOfDeparture = String.valueOf(0.0);
				sReqData.ResultsLatitudeOfDeparture = String.valueOf(0.0);

				sReqData.Note = mNote;

				sReqData.PaymentMethod = mPaymentMethod;
				sReqData.SettlementAmount = mSettlementAmount;

				sReqData.RegistState = "2";
				sReqData.RecoveryType = mRecoveryType;

				sReqData.ChangeInputFlag = "1";
				sReqData.ChangeOrderFlag = "0";
				sReqData.ChangePositionFlag = "0";

				//リクエストデータの追加
				mRequestSchedule.add(sReqData);

				//スケジュール登録の実行
				UploadSchedule ApiSchedule = new UploadSchedule(AppSettings.WebServiceUrl(), AppSettings.PlsKey());

				LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
	            //送信とレスポンスの取得
	            UploadSchedule.Response mResultSch = ApiSchedule.Execute(mRequestSchedule);

	            // A null response or any ResultCode other than "0" ends the upload with
	            // PD00A00010W, and no items are sent.
	            if (mResultSch != null && mResultSch.ResultCode.equals("0"))
	            {
					// The returned schedules are stored locally. The first one's ScheduleNo then
					// replaces the locally derived number, so a non-numeric value would make
					// parseInt throw and send the call to the catch block.
					LOG.ProcessLog(TAG, "内部データ登録", "", "");
	    			//スケジュールデータ登録
	                ApiSchedule.Insert(getApplicationContext(), mResultSch.SCHEDULE);

	                //品目情報用にスケジュールNo取得
	                schedulePkey.scheduleNo = Integer.parseInt(mResultSch.SCHEDULE.get(0).ScheduleNo);

					LOG.ProcessLog(TAG, "リクエストデータの作成", "", "");

					//リクエストデータの生成
					List<UploadScheduleItem.RequestData> mRequestScheduleItem = new ArrayList<UploadScheduleItem.RequestData>();

					// Only rows with a non-blank item name are uploaded, which is the same filter
					// checkInputData applies. Mount is sent as text, for example 3 becomes "3".
					for (ListData data : mListData)
					{
						if (!TextUtils.isEmpty((data.itemName).trim()))
						{
							UploadScheduleItem.RequestData itemReqData = new UploadScheduleItem.RequestData();
							itemReqData.BusinessDate = schedulePkey.businessDate;
							itemReqData.ScheduleNo   = String.valueOf(schedulePkey.scheduleNo);
							itemReqData.ManagementNo = data.managementNo;
							itemReqData.WorkType     = data.workType;
							itemReqData.ItemName     = data.itemName;
							itemReqData.Mount         = String.valueOf((data.mount));
							itemReqData.CompletionFlag = "0";
							itemReqData.RegistState    = "1";
							//リクエストデータの追加
							mRequestScheduleItem.add(itemReqData);
						}
					}


					LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
		            //スケジュール品目Apiの送信とレスポンスの取得
					UploadScheduleItem ApiScheduleItem = new UploadScheduleItem(AppSettings.WebServiceUrl(), AppSettings.PlsKey());
					UploadScheduleItem.Response mResultScheduleItem = ApiScheduleItem.Execute(mRequestScheduleItem);

					// UpdateSent marks the sent item rows only after a "0" result; a failed or
					// null item response leaves them unmarked.
					if (mResultScheduleItem != null && mResultScheduleItem.ResultCode.equals("0"))
					{
						LOG.ProcessLog(TAG, "送信データの更新", "", "");
		    			//送信データの更新
		    			ApiScheduleItem.UpdateSent(getApplicationContext(), mRequestScheduleItem);
					}

	            }
	            else
	            {
	            	MessageCode = "PD00A00010W";
	            	return false;
	            }

	            // Reached whenever the schedule upload succeeded; the item upload's result only
	            // decides whether UpdateSent ran.
	            return true;

			} catch(Exception e) {
				throw e;
			}
		}

		/**
		 * On success it returns to the caller with BackRequestCode set and finishes. On failure it
		 * shows the alert chosen by MessageCode and ReplaceString and keeps the screen open for
		 * editing.
		 */
		@Override
		protected void onPostExecute(Boolean result) {

			try {
				if(result){
					LOG.ProcessLog(TAG, "遷移元画面へ復帰", "", "");
					Intent resultIntent = new Intent();
					resultIntent.putExtra("BackRequestCode", Const.REQUESTCODE_SCHEDULE_EDIT_ITEM);
					setResult(RESULT_OK, resultIntent);
					// Sets a static flag on ActScheduleEdit before finishing, so the flag holds
					// true once this screen has closed after a successful upload.
					ActScheduleEdit.mFinishFlg.setFinishFlg(true);
					finish();

					LOG.ProcessLog(TAG, "スケジュール情報登録スレッド", "", "");

				}else {
					LOG.ProcessLog(TAG, "プログレスダイアログの消去", "", "");
					// The dialog is closed before the alert is shown, and the finally block closes
					// it again.
					progressDialog.close();
					ComMessage.showAlertDialog(getApplicationContext(), getSupportFragmentManager(), MessageCode, null, ReplaceString).show();
				}

			} catch(Exception e) {
				LOG.ErrorLog(TAG, "スケジュール情報登録スレッド", e);
			} finally {
				LOG.ProcessLog(TAG, "プログレスダイアログの消去", "", "");
				progressDialog.close();
			}
		}
	}

	//========================================
	// リストアダプター
	//========================================
	private class ListAdapter extends ArrayAdapter<ListData> {

		private LayoutInflater layoutInflater;
		/**========================================<br>
		 * ListViewへの出力データ設定<br>
		 * @param context コンテクスト<br>
		 * @param textViewResourceId 依存するレイアウトファイルのID<br>
		 * @param objects 出力するデータ，配列<br>
		 *=========================================*/
		public ListAdapter(Context context, int textViewResourceId, List<ListData> objects) {
			// textViewResourceId is passed as 0 because getView inflates its own row layout and
			// never uses the ArrayAdapter default view.
			super(context, textViewResourceId, objects);
			layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Binds one row to the mListData entry at position. Views are recycled, so each widget
		 * gets the row index as its tag, and the listeners look the data up from that tag rather
		 * than capturing item. Any exception is logged and the possibly half-bound view is still
		 * returned.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				//リストデータ
				final ListData item = getItem(position);

				//リストビューの取得とビューセット
				if(convertView == null){
					convertView = layoutInflater.inflate(R.layout.act_schedule_edit_item_row, null);
				}

				final View view = convertView;

				//表示UIの設定 管理No.
				TextView txt_ManagementNo = (TextView)view.findViewById(R.id.txt_ManagementNo);
				txt_ManagementNo.setText(item.managementNo);

				//選択ボタン
				final ToggleButton tButton = (ToggleButton)view.findViewById(R.id.tgl_WorkType);
				tButton.setTag(Integer.valueOf(position));
				// The toggle is forced to checked on every bind, before this row's listener is
				// attached; it does not restore the row's saved workType.
				tButton.setChecked(true);

				//選択ボタンにイベント追加
				tButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					// Checked stores workType "2" and unchecked stores "1", so the toggle and the
					// spinner's WorkType column share one field.
					public void onCheckedChanged(CompoundButton button, boolean check)
					{
						//リストデータ取得
						int pos = Integer.valueOf((button.getTag()).toString());
						ListData data = mListData.get(pos);
						//リストデータ更新
						if (check)
						{
							data.workType = "2";
						}
						else
						{
							data.workType = "1";
						}

						//リストデータ更新
						mListData.set(pos, data);
					}
				});

				//表示UIの設定 個数
				final TextView textView = (TextView)view.findViewById(R.id.txt_Mount);
				textView.setText(String.valueOf(item.mount));

				//UPボタン押下イベント
				Button button = (Button)view.findViewById(R.id.btn_Up);
				button.setTag(Integer.valueOf(position));
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						//リストデータ取得
						int pos = Integer.valueOf((v.getTag()).toString());
						ListData data = mListData.get(pos);

						// The count is capped at 99: at 99, pressing up computes 100, and neither
						// the text nor the data changes.
						long mount = data.mount + 1;

						if (mount <= 99)
						{
							textView.setText(String.valueOf(mount));
							data.mount = mount;
							//リストデータ更新
							mListData.set(pos, data);
						}
					}
				});

				//DOWNボタン押下イベント
				button = (Button)view.findViewById(R.id.btn_Down);
				button.setTag(Integer.valueOf(position));
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						//リストデータ取得
						int pos = Integer.valueOf((v.getTag()).toString());
						ListData data = mListData.get(pos);

						// The count cannot go below 0: at 0, pressing down computes -1 and is
						// ignored.
						long mount = data.mount - 1;

						if (mount >= 0)
						{
							textView.setText(String.valueOf(mount));
							data.mount = mount;
							//リストデータ更新
							mListData.set(pos, data);
						}
					}
				});


				//品目スピナー
				Spinner spinner = (Spinner)view.findViewById(R.id.spn_ItemName);
				spinner.setTag(Integer.valueOf(position));
				spinner.setAdapter(mItemAdapter);
				// Every bind selects the entry matching the row's ManagementNo (blank when none).
				// The listener is attached afterwards.
				spinner.setOnItemSelectedListener(null);
				// A linear search over the adapter entries by ManagementNo. A row whose number is
				// not found, or whose number is empty, stays at index 0, the blank entry. The
				// break keeps the first match if numbers repeat.
				int selection = 0;
				for (int i = 0; i < mItemAdapter.getCount(); i++) {
					HashMap<?, ?> entry = (HashMap<?, ?>)mItemAdapter.getItem(i);
					if (item.managementNo.equals(entry.get("ManagementNo"))) {
						selection = i;
						break;
					}
				}
				spinner.setSelection(selection, true);
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		            // The outer position is unused here; the row comes from the spinner's tag, and
		            // the selected item's position is shadowed by the listener's own parameter.
		            public void onItemSelected(AdapterView<?> parent, View viewi, int position, long id) {
		            	//リストデータ取得
		            	int pos = Integer.valueOf((((Spinner)parent).getTag()).toString());
		            	ListData data = mListData.get(pos);

		            	// The three values are read back from the TextViews under the spinner that
		            	// the adapter filled, not from the adapter's map.
		            	data.itemName = ((TextView)parent.findViewById(R.id.txt_ItemName)).getText().toString();
		        		data.managementNo = ((TextView)parent.findViewById(R.id.txt_ManagementNo)).getText().toString();
		        		data.workType =  ((TextView)parent.findViewById(R.id.txt_WorkType)).getText().toString();

		        		// Choosing the blank entry clears the row's count to 0, so checkInputData
		        		// treats that row as unnamed and the upload skips it.
		        		if (TextUtils.isEmpty(data.itemName))
		        		{
			        		data.mount = 0;
			        		textView.setText(String.valueOf(data.mount));
		        		}

		        		// The toggle follows the chosen item's WorkType: "1" unchecks it, and any
		        		// other value checks it. A state change fires the toggle listener above,
		        		// which writes "1" or "2" back into workType.
		        		if ((data.workType).equals("1"))
		        		{
			        		tButton.setChecked(false);
		        		}
		        		else
		        		{
			        		tButton.setChecked(true);
		        		}
		        		//リストデータ更新
		        		mListData.set(pos, data);

		            }
		            public void onNothingSelected(AdapterView<?> parent) {}
		        });


			} catch(Exception e){
				LOG.ErrorLog(TAG, "一覧表示アダプター", e);
			}

			return convertView;
		}
		@Override
		public boolean isEnabled(int position) {
			// Returning false for every position stops rows from taking list-item clicks or
			// selection; only the spinner, toggle and buttons inside a row respond.
			return false;
		}
	}

	/*========================================
	 * リストデータ
	 *========================================*/
	private class ListData
	{
		/**
		 * One editable row shared by the adapter, its widget listeners and asyncSendData. workType
		 * holds "1" or "2" as set by the toggle, or the master value from the spinner. mount stays
		 * between 0 and 99 through the up/down buttons.
		 */
		String managementNo = null;         //管理No.
		String workType = null;             //作業種別
		String itemName = null;				//品目
		long   mount   = 0;					//個数
	}
}
