/*
 * Android screen that creates, records as unplanned, or edits one schedule entry, depending on the
 * "Mode" intent extra ("1", "2" or "3"). onCreate reads the intent extras and starts
 * asyncInitializing. In mode 3 that task loads the row from the local SQLite tables in the
 * background; in the other modes it seeds a blank ScheduleData. It then builds the layout for that
 * mode on the UI thread. Date and time fields open picker dialogs whose callbacks write text back
 * into the views, and the location search screen returns an ID and name through onActivityResult.
 * Saving runs asyncSendSchedule, which validates the fields, uploads one request record, stores
 * the server's reply locally and finishes with a result for the calling screen;
 * asyncNextTransition validates a subset and hands it to the item entry screen.
 */
package com.caldavo.system.CALDAVOLocationService.schedule;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ActivityFinishFlg;
import com.caldavo.system.CALDAVOLocationService.common.ActivityTransition;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.Const;
import com.caldavo.system.CALDAVOLocationService.common.DlgDatePicker;
import com.caldavo.system.CALDAVOLocationService.common.DlgTimePicker;
import com.caldavo.system.CALDAVOLocationService.common.OnDatePickerListener;
import com.caldavo.system.CALDAVOLocationService.common.OnTimePickerListener;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.ComMessage;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress;
import com.caldavo.system.CALDAVOLocationService.common.message.OnDialogClickListener;
import com.caldavo.system.CALDAVOLocationService.location.ActLocationSearch;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadLocation;
import com.caldavo.system.CALDAVOLocationService.serverapi.UploadSchedule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.util.TextUtils;

/**
 * スケジュール情報編集クラス<br>
 * (スケジュール情報の新規登録、未予定入力、編集可能<br>
 *
 */
public class ActScheduleEdit extends BaseActivity
	implements View.OnClickListener, ComActionbar.OnActionbarClickListener,OnDialogClickListener,CompoundButton.OnCheckedChangeListener,OnDatePickerListener,OnTimePickerListener{
	
	/**
	 * Static, so every instance of this screen shares one flag; onRestart reads and clears it, and
	 * closes the screen when it is set.
	 */
	public static ActivityFinishFlg mFinishFlg = new ActivityFinishFlg();
	
	/** 【メンバ変数】場所選択判定 */
	private enum SELECTED{
		/** する*/
		ON,
		/** しない*/
		OFF
	};
	/** 【メンバ変数】場所選択判定 */
	private static SELECTED mLocationSelected = SELECTED.OFF;
	/** 【メンバ変数】スケジュール情報 */
	private ScheduleData mSchedule = null;
	/** 【メンバ変数】画面モード */
	private String Mode = null;
	/** 【メンバ変数】Intent渡された _営業日*/
	private String mBusinessDate = null;
	/** 【メンバ変数】Intent渡された _スケジュールNo.*/
	private String mScheduleNo = null;
	/** 【メンバ変数】Intent渡された _順序 */
	private String mOrder = null;
	/** 【メンバ変数】Intent渡された _地点ID*/
	private String mLocationId = null;
	/** 【メンバ変数】Intent渡された _地点名*/
	private  String mLocationName = null;

    /**
	  	 * 初期処理<br>
	 * 
	 * @param  savedInstanceState		Bundle, null			インスタンスの状態
	 */	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Every exception in start-up is logged and swallowed, so a failure here leaves the screen
		// open without the initial task.
		try{
			//画面ID
	        TAG = ActScheduleEdit.class.getSimpleName();
	        // TAG, SCREEN_ID and SCREEN_TYPE are assigned before super.onCreate, so they already
	        // hold this screen's values when the base class's onCreate runs.
	        SCREEN_ID = "PLSA05030";
	        SCREEN_TYPE = "SUB";
	        
	        //Activityを起動
	        super.onCreate(savedInstanceState);
	        
	        // 画面モードセット
	        Mode = getIntent().getStringExtra("Mode");
	        
	        // Intent渡されたデータセット
            mBusinessDate = getIntent().getStringExtra("BusinessDate");
            // In mode 3, BusinessDate and ScheduleNo select the row that getScheduleData loads,
            // and these values, together with Order, become the key of the edited record.
            // getStringExtra returns null for any extra the caller did not put.
            mScheduleNo = getIntent().getStringExtra("ScheduleNo");
            mOrder = getIntent().getStringExtra("Order");
            // LocationId and LocationName seed the blank ScheduleData in modes 1 and 2; mode 3
            // takes them from the stored row instead.
            mLocationId = getIntent().getStringExtra("LocationId");
            mLocationName = getIntent().getStringExtra("LocationName");
            
            // 初期表示時にソフトキーボードを表示しない
   		 	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            
            // アクションバーを初期化
            Actionbar = new ComActionbar(ActScheduleEdit.this,"1");
            
            //非同期処理の実行
            new asyncInitializing().execute();
	  	}catch(Exception e){
			//エラー
	  		LOG.ErrorLog(TAG, "初期処理", e);
		}
	}
	//End onCreate

    protected void onStart()  
    {  
        //スーパークラスのこのメソッドを呼び出します  
        super.onStart();

    }
    /**
     * Runs when the screen comes back to the foreground after being stopped, which is when the
     * shared finish flag is checked.
     */
    public void onRestart(){
    	//スーパークラスのこのメソッドを呼び出します  
        super.onRestart();
        
        // 終了フラグが立っている場合は当該画面を閉じる
        if(mFinishFlg.getFinishFlg()){
        	// The flag is cleared before finishing, so a later restart of any instance of this
        	// screen does not close it again.
        	mFinishFlg.setFinishFlg(false);
        	finish();
    		// Transition type 3 is the one used for going back to the previous screen, as in
    		// onOKClick and the save path; type 1 is used for moving forward.
    		ActivityTransition.overridePendingTransition(ActScheduleEdit.this,3);
        }
    }
    //onResume メソッドの定義を行います  
    protected void onResume()  
    {  
        //スーパークラスのこのメソッドを呼び出します  
        super.onResume();

    }  
    /** 
     *  
     * 画面がウィンドウにアタッチされた時のイベントを定義します。<br> 
     */ 
    public void onAttachedToWindow() {
    	
        super.onAttachedToWindow();
         
    }
    @Override
    protected void onStop(){
    	super.onStop();
    	
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
    }
	/**
	 * Dispatches clicks for the location search button, the save and item entry buttons, and the
	 * eight date and time text views that setLayout registers.
	 */
	@Override
	public void onClick(View v) {
		// Any exception, including an unparseable date or time in a field, is logged and the click
		// is otherwise ignored.
		try{
			switch (v.getId()) {	
			// 地点検索ボタン
			case R.id.IbnLocationSearch:
				LOG.ProcessLog(TAG, "ボタン押下","","「地点検索」ボタン");
				
				// 地点検索画面へ遷移
				Intent Intent = new Intent(getApplicationContext(),ActLocationSearch.class);
				// The request code is matched in onActivityResult, which copies the chosen
				// location into the name and ID fields.
				startActivityForResult(Intent, Const.REQUESTCODE_LOCATION_SEARCH);
				
				// アニメーション 画面遷移タイプ（次画面へ遷移）
	    		ActivityTransition.overridePendingTransition(ActScheduleEdit.this,1);
	    		
				break;

			//保存ボタン
			case R.id.btn_Save:
				LOG.ProcessLog(TAG, "ボタン押下","","「保存」ボタン");
				// Mode is passed as argv[0]; asyncSendSchedule uses it to choose one of the three
				// send methods.
				LOG.ProcessLog(TAG, "スケジュール情報登録スレッド呼び出し","","");
				// 非同期処理の実行 引数は画面モード
				new asyncSendSchedule().execute(Mode);
				break;
				
			// 品目入力ボタン
			case R.id.btn_Item_Entry:
				// This button has a listener only in mode 1 for one specific CompanyId; in every
				// other case setLayout hides it.
				LOG.ProcessLog(TAG, "ボタン押下","","「品目入力」ボタン");
				// 非同期処理の実行 
				new asyncNextTransition().execute();
				break;
				
			// 予定到着日付
            case R.id.textView_PlanArrivalDate:
            	LOG.ProcessLog(TAG, "ボタン押下","","「予定到着日付」テキストボックス");
            	// Re-fetches the clicked view by its ID, which yields the same view as v.
            	TextView planArrivalDate = (TextView)findViewById(v.getId());
            	String plma = planArrivalDate.getText().toString(); 
            	// A blank field opens the picker at today's date. Otherwise the field text is
            	// parsed with the same "yyyy/MM/dd" pattern, so the text must be in that form.
            	Date pmad = TextUtils.isEmpty(plma.trim()) ? ComOther.toDate(ComOther.getNowDate(), "yyyy/MM/dd") : ComOther.toDate(plma,"yyyy/MM/dd");
            	// The view ID travels with the picker so that onDatePickerSettingClick knows which
            	// field to write the chosen date into.
            	DlgDatePicker.showDatePicker(this, v.getId(), pmad);
				break;
				
			// 予定到着時刻
            case R.id.textView_PlanArrivalTime:
            	LOG.ProcessLog(TAG, "ボタン押下","","「予定到着時刻」テキストボックス");
            	TextView planArrivalTime = (TextView)findViewById(v.getId());
            	String plmt = planArrivalTime.getText().toString(); 
            	// Time fields use the "H:mm" pattern; a blank field starts the picker at the
            	// current time from getNowTime.
            	Date pmat = TextUtils.isEmpty(plmt.trim()) ? ComOther.toDate(ComOther.getNowTime(), "H:mm") : ComOther.toDate(plmt,"H:mm");
            	// Planned times pass DlgTimePicker.UNIT.TEN, while the actual result time fields
            	// below pass UNIT.ONE.
            	DlgTimePicker.showTimePicker(this, v.getId(), pmat, DlgTimePicker.UNIT.TEN);
				break;
				
			// 予定出発日付	
            case R.id.textView_PlanStartingDate:
            	LOG.ProcessLog(TAG, "ボタン押下","","「予定出発日付」テキストボックス");
            	TextView planStartingDate = (TextView)findViewById(v.getId());
            	String plsa = planStartingDate.getText().toString(); 
            	// Same blank-or-parse rule as the planned arrival date, applied to the planned
            	// departure date.
            	Date psad = TextUtils.isEmpty(plsa.trim()) ? ComOther.toDate(ComOther.getNowDate(), "yyyy/MM/dd") : ComOther.toDate(plsa,"yyyy/MM/dd");
            	DlgDatePicker.showDatePicker(this, v.getId(), psad);
				break;
				
			// 予定出発時刻
            case R.id.textView_PlanStartingTime:
            	LOG.ProcessLog(TAG, "ボタン押下","","「予定出発時刻」テキストボックス");
            	TextView planStartingTime = (TextView)findViewById(v.getId());
            	String plst = planStartingTime.getText().toString(); 
            	// Same as the planned arrival time, also using UNIT.TEN.
            	Date psat = TextUtils.isEmpty(plst.trim()) ? ComOther.toDate(ComOther.getNowTime(), "H:mm") : ComOther.toDate(plst,"H:mm");
            	DlgTimePicker.showTimePicker(this, v.getId(), psat, DlgTimePicker.UNIT.TEN);
				break;
				
				
			// 実績到着日付	
            case R.id.textView_ResultArrivalDate:
            	LOG.ProcessLog(TAG, "ボタン押下","","「実績到着日付」テキストボックス");
            	TextView resultArrivalDate = (TextView)findViewById(v.getId());
            	String rlma = resultArrivalDate.getText().toString(); 
            	// Actual arrival date: a blank field starts at today, otherwise the field text is
            	// parsed as "yyyy/MM/dd".
            	Date rmad = TextUtils.isEmpty(rlma.trim()) ? ComOther.toDate(ComOther.getNowDate(), "yyyy/MM/dd") : ComOther.toDate(rlma,"yyyy/MM/dd");
            	DlgDatePicker.showDatePicker(this, v.getId(), rmad);
				
				
				break;
				
			// 実績到着時刻
            case R.id.textView_ResultArrivalTime:
            	LOG.ProcessLog(TAG, "ボタン押下","","「実績到着時刻」テキストボックス");
            	TextView resultArrivalTime = (TextView)findViewById(v.getId());
            	String rlmt = resultArrivalTime.getText().toString(); 
            	Date rmat = TextUtils.isEmpty(rlmt.trim()) ? ComOther.toDate(ComOther.getNowTime(), "H:mm") : ComOther.toDate(rlmt,"H:mm");
            	// Actual result times pass UNIT.ONE, unlike the planned times.
            	DlgTimePicker.showTimePicker(this, v.getId(), rmat, DlgTimePicker.UNIT.ONE);
				
				
				break;
				
			// 実績出発日付	
            case R.id.textView_ResultStartingDate:
            	LOG.ProcessLog(TAG, "ボタン押下","","「実績出発日付」テキストボックス");
            	TextView resultStartingDate = (TextView)findViewById(v.getId());
            	String rlsa = resultStartingDate.getText().toString(); 
            	// Actual departure date, using the same blank-or-parse rule.
            	Date rsad = TextUtils.isEmpty(rlsa.trim()) ? ComOther.toDate(ComOther.getNowDate(), "yyyy/MM/dd") : ComOther.toDate(rlsa,"yyyy/MM/dd");
            	DlgDatePicker.showDatePicker(this, v.getId(), rsad);
				
				
				break;
			// 実績出発時刻
            case R.id.textView_ResultStartingTime:
            	LOG.ProcessLog(TAG, "ボタン押下","","「実績出発時刻」テキストボックス");
            	TextView resultStartingTime = (TextView)findViewById(v.getId());
            	String rlst = resultStartingTime.getText().toString(); 
            	Date rsat = TextUtils.isEmpty(rlst.trim()) ? ComOther.toDate(ComOther.getNowTime(), "H:mm") : ComOther.toDate(rlst,"H:mm");
            	// Actual departure time, using UNIT.ONE like the actual arrival time.
            	DlgTimePicker.showTimePicker(this, v.getId(), rsat, DlgTimePicker.UNIT.ONE);
            	break;
            	
			}
		}catch(Exception e){
			//エラー
	  		LOG.ErrorLog(TAG, "ボタン押下", e);
		}
	}
	
	/**
	 * スケジュールテーブルより指定された条件下のスケジュールデータを取得します。
	 * 
	 * @param  businessDate		String			営業日
	 * @param  scheduleNo		String			スケジュールNo.
	 * @return Data				ScheduleData	スケジュールデータ(取得スケジュール情報)
	 * @throws Exception		前処理例外エラー
	 */
	private ScheduleData getScheduleData(String businessDate, String scheduleNo) throws Exception {
		
		// Returned unchanged, with its field defaults, when no row matches the business date and
		// schedule number.
		ScheduleData Data = new ScheduleData();
		String sql = "";
    	Cursor ScheduleCursor = null;
        SQLiteDatabase db = null;
        
		try {
			// Selects one schedule row together with the working hours of its location. The
			// statement is built with newlines only to make it readable.
			sql  = "SELECT\n";
			sql += "    T_SCHEDULE.BusinessDate\n";
			sql += ",   T_SCHEDULE.ScheduleNo\n";
			// Order is bracketed because ORDER is a reserved SQL keyword; the cursor still exposes
			// the column as "Order", which is the name read below.
			sql += ",   T_SCHEDULE.[Order]\n";
			sql += ",   T_SCHEDULE.LocationId\n";
			sql += ",   T_SCHEDULE.LocationName\n";
			// Yields 0 when the location row is missing or its WorkingHours is null. For example,
			// a schedule whose LocationId has no M_LOCATION row gets WorkingHours 0, so the
			// departure auto-fill adds 0.
			sql += ",   IFNULL(M_LOCATION.WorkingHours,0) AS WorkingHours\n";
			sql += ",   T_SCHEDULE.ResultStatusNo\n";
			sql += ",   T_SCHEDULE.DesignateTimeOfStart\n";
			sql += ",   T_SCHEDULE.DesignateTimeOfEnd\n";
			sql += ",   T_SCHEDULE.EstimatedTimeOfArrival\n";
			sql += ",   T_SCHEDULE.EstimatedTimeOfDeparture\n";
			sql += ",   T_SCHEDULE.ResultsTimeOfArrival\n";
			sql += ",   T_SCHEDULE.ResultsCommentOfArrival\n";
			sql += ",   T_SCHEDULE.ResultsTimeOfDeparture\n";
			sql += ",   T_SCHEDULE.ResultsCommentOfDeparture\n";
			sql += ",   T_SCHEDULE.Note\n";
			sql += ",   T_SCHEDULE.PaymentMethod\n";
			sql += ",   T_SCHEDULE.SettlementAmount\n";
			sql += ",   T_SCHEDULE.RecoveryType\n";
			sql += ",   T_SCHEDULE.RegistState\n";
			sql += "FROM\n";
			sql += "    T_SCHEDULE\n";
			// A left join, so a schedule whose location is not in the local master is still
			// returned.
			sql += "    LEFT OUTER JOIN M_LOCATION\n";
			sql += "        ON M_LOCATION.LocationId = T_SCHEDULE.LocationId\n";
			sql += "WHERE\n";
			sql += "    T_SCHEDULE.BusinessDate = ?\n";
			sql += "AND T_SCHEDULE.ScheduleNo = ?";
			
            // A new helper and database handle are opened for each call and closed in the finally
            // block.
            ComSQLite comSQLite = new ComSQLite(getApplicationContext());
            db = comSQLite.getReadableDatabase();
			
            // The business date and schedule number are bound as parameters rather than
            // concatenated into the SQL.
            ScheduleCursor = db.rawQuery(sql,new String[]{businessDate,scheduleNo});
			
			// Only the first matching row is read; BusinessDate and ScheduleNo are not copied from
			// it.
			if (ScheduleCursor.moveToFirst()) {
				Data.Order = ScheduleCursor.getString(ScheduleCursor.getColumnIndex("Order"));
				Data.LocationId = ScheduleCursor.getString(ScheduleCursor.getColumnIndex("LocationId"));
				Data.LocationName = ScheduleCursor.getString(ScheduleCursor.getColumnIndex("LocationName"));
				// WorkingHours is an int because of the IFNULL, and SettlementAmount is read as a
				// long.
				Data.WorkingHours = ScheduleCursor.getInt(ScheduleCursor.getColumnIndex("WorkingHours"));
				Data.ResultStatusNo = ScheduleCursor.getString(ScheduleCursor.getColumnIndex("ResultStatusNo"));
				Data.DesignateTimeOfStart = ScheduleCursor.getString(ScheduleCursor.getColumnIndex("DesignateTimeOfStart"));
				Data.DesignateTimeOfEnd = ScheduleCursor.getString(ScheduleCursor.getColumnIndex("DesignateTimeOfEnd"));
				Data.EstimatedTimeOfArrival = ScheduleCursor.getString(ScheduleCursor.getColumnIndex("EstimatedTimeOfArrival"));
				Data.EstimatedTimeOfDeparture = ScheduleCursor.getString(ScheduleCursor.getColumnIndex("EstimatedTimeOfDeparture"));
				Data.ResultsTimeOfArrival = ScheduleCursor.getString(ScheduleCursor.getColumnIndex("ResultsTimeOfArrival"));
				Data.ResultsCommentOfArrival = ScheduleCursor.getString(ScheduleCursor.getColumnIndex("ResultsCommentOfArrival"));
				Data.ResultsTimeOfDeparture = ScheduleCursor.getString(ScheduleCursor.getColumnIndex("ResultsTimeOfDeparture"));
				Data.ResultsCommentOfDeparture = ScheduleCursor.getString(ScheduleCursor.getColumnIndex("ResultsCommentOfDeparture"));
				Data.Note = ScheduleCursor.getString(ScheduleCursor.getColumnIndex("Note"));
				Data.PaymentMethod = ScheduleCursor.getString(ScheduleCursor.getColumnIndex("PaymentMethod"));
				Data.SettlementAmount = ScheduleCursor.getLong(ScheduleCursor.getColumnIndex("SettlementAmount"));
				Data.RecoveryType = ScheduleCursor.getString(ScheduleCursor.getColumnIndex("RecoveryType"));
				Data.RegistState = ScheduleCursor.getString(ScheduleCursor.getColumnIndex("RegistState"));
			}
		} catch(Exception e){
			//エラー
			throw e;
		} finally {
			// Closes the cursor and then the database whether or not the query failed. Any
			// exception is rethrown to asyncInitializing.doInBackground, which logs it and returns
			// false.
			if(ScheduleCursor!=null && !ScheduleCursor.isClosed()){
				ScheduleCursor.close();
			}
			if(db!=null && db.isOpen()){
				db.close();
			}
		}
		return Data;
	}
	
	/* (非 Javadoc)
     * 遷移先Activityからのリターン時に呼び出されます。<br> 
     * 場所選択画面から戻ってきた後のさまざまな処理を行います。<br> 
     *
     * @param  requestCode 		int    要求コード
     * @param	resultCode		int		 結果コード
     * @param	data			Intent	データ(Intentよりの受取データ)
     */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a location search that ends with RESULT_OK changes the screen; other request codes
		// or results fall through and are only logged.
		try{
			super.onActivityResult(requestCode, resultCode, data);
			
		    LOG.FunctionLog(TAG, "遷移先Activityからのリターン", "", "start");
		    if (requestCode == Const.REQUESTCODE_LOCATION_SEARCH) {
		        if (resultCode == RESULT_OK) {
		        	LOG.ProcessLog(TAG, "遷移先Activityからのリターン","","地点検索画面から復帰");

		            // A null data intent throws here, and the catch below logs it.
		            Bundle extras = data.getExtras();
		            String locationId = extras.getString("LocationId");
		            String locationName = extras.getString("LocationName");
		            // Bundle.getInt gives 0 when the key is absent. When the ID is non-empty, the
		            // flag is switched ON before the name is written, so the name field's
		            // TextWatcher does not wipe the ID. The ID is written after the name,
		            // WorkingHours is stored for the departure auto-fill, and then the flag
		            // returns to OFF so that later typing clears the ID again.
		            Integer WorkingHours = extras.getInt("WorkingHours");
		            
		            // レイアウトへデータをセット
            		if(locationId!=null && !locationId.equals("")){
		            	// エディットテキストの変更が直に判断されないように対応
		            	mLocationSelected=SELECTED.ON;
		            	((TextView)findViewById(R.id.txt_LocationName)).setText(locationName);
		            	((TextView)findViewById(R.id.txt_LocationId)).setText(locationId);
		            	
		            	// スケジュールデータに可動時間をストック（予定出発時刻セット用）
		            	mSchedule.WorkingHours = WorkingHours;
		    			// エディットテキストの変更が直に判断されないように対応
		            	mLocationSelected=SELECTED.OFF;
            		}
		        }
		    }
		    // Logged on every return, including ignored request codes.
		    LOG.FunctionLog(TAG, "遷移先Activityからのリターン", "", "end");

		}catch(Exception e){
			LOG.ErrorLog(TAG, "遷移先Activityからのリターン", e);
		}
	}
	
	/** 
     * 独自のインターフェースの CheckedChangeイベントを定義します。<br>
     * <br>
     *  
     * @param   buttonView		チェックボタンのView
     * @param   isChecked		チェックボタンの値		
     */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// Keeps the four result status toggles mutually exclusive: checking one unchecks the other
		// three. Unchecking a toggle changes nothing, so zero or one toggle ends up checked. The
		// nested setChecked(false) calls re-enter this method with isChecked false, which does
		// nothing, so there is no further recursion. setLayout registers this listener only in
		// mode 2.
		switch (buttonView.getId()) {
		// Arrival checked: departure, cancel and absence are cleared.
		case R.id.tgl_edit_arrival:
			if (isChecked) {
				((ToggleButton) findViewById(R.id.tgl_edit_departure))
						.setChecked(false);
				((ToggleButton) findViewById(R.id.tgl_edit_cancel))
						.setChecked(false);
				((ToggleButton) findViewById(R.id.tgl_edit_absence))
				.setChecked(false);
			}
			break;
		// Departure checked: arrival, cancel and absence are cleared.
		case R.id.tgl_edit_departure:
			if (isChecked) {
				((ToggleButton) findViewById(R.id.tgl_edit_arrival))
						.setChecked(false);
				((ToggleButton) findViewById(R.id.tgl_edit_cancel))
						.setChecked(false);
				((ToggleButton) findViewById(R.id.tgl_edit_absence))
				.setChecked(false);
			}
			break;
		// Cancel checked: arrival, departure and absence are cleared.
		case R.id.tgl_edit_cancel:
			if (isChecked) {
				((ToggleButton) findViewById(R.id.tgl_edit_arrival))
						.setChecked(false);
				((ToggleButton) findViewById(R.id.tgl_edit_departure))
						.setChecked(false);
				((ToggleButton) findViewById(R.id.tgl_edit_absence))
				.setChecked(false);
			}
			break;
		// Absence checked: arrival, departure and cancel are cleared.
		case R.id.tgl_edit_absence:
			if (isChecked) {
				((ToggleButton) findViewById(R.id.tgl_edit_arrival))
						.setChecked(false);
				((ToggleButton) findViewById(R.id.tgl_edit_departure))
						.setChecked(false);
				((ToggleButton) findViewById(R.id.tgl_edit_cancel))
				.setChecked(false);
			}
			break;
		default:
			break;
		}
	}
	
	

	/** 
     * 独自のインターフェースの、アクションバー 戻るボタン押下のイベントを定義します。<br>
     * <br>
     *  
     */
	@Override
	public void onActionbarBackClick() {
        // Activityを終了
        super.onActionbarBackClick();
	}
	

	/** 
     * 独自のインターフェースの、OKボタン押下のイベントを定義します。<br>
     * <br>
     *  
     * @param   MessageCode		メッセージコード
     */
	@Override
	public void onOKClick(String MessageCode) {
		// The base class handles the dialog first; this screen acts only on the one message code
		// that the edit save path sets.
		super.onOKClick(MessageCode);
		
		// "PD00A05001I" is set in sendInputDataEdit after the server answers "13" and the schedule
		// has been downloaded again. Pressing OK on it returns REQUESTCODE_SCHEDULE_LIST instead
		// of REQUESTCODE_SCHEDULE_EDIT, and closes the screen.
		if(MessageCode.equals("PD00A05001I")){
			Intent intent = new Intent();
			intent.putExtra("BackRequestCode", Const.REQUESTCODE_SCHEDULE_LIST);
			// The caller receives RESULT_OK with the back request code in the "BackRequestCode"
			// extra.
			setResult(RESULT_OK, intent);
			finish();
			
			// アニメーション 画面遷移タイプ（前画面へ遷移）
       		ActivityTransition.overridePendingTransition(ActScheduleEdit.this,3);
		}
		
	}
	/** 
     * 独自のインターフェースの キャンセルボタン押下のイベントを定義します。<br>
     * <br>
     *  
     * @param   MessageCode		メッセージコード
     */
	@Override
	public void onCancelClick(String MessageCode) {
		// Cancel, send-report and reboot clicks are handled entirely by the base class.
		super.onCancelClick(MessageCode);
		
	}
	
	/** 
     * 独自のインターフェースの レポート送信ボタン押下のイベントを定義します。<br>
     * <br>
     *  
     * @param   MessageCode		メッセージコード
     */
	@Override
	public void onSendReportClick(String MessageCode) {
		super.onSendReportClick(MessageCode);
		
	}

	/** 
     * 独自のインターフェースの 再起動ボタン押下のイベントを定義します。<br>
     * <br>
     *  
     * @param   MessageCode		メッセージコード
     */
	@Override
	public void onRebootClick(String MessageCode) {
		super.onRebootClick(MessageCode);
	}

	/** 
     * 日付ピッカーの設定ボタン押下のイベントを定義します。<br>
     * 選択された日付を対象のテキストへセットします。<br>
     *  
     * @param   viewId			対象ViewのID
     * @param   year			年
     * @param   monthOfYear		月
     * @param   dayOfMonth		日
     */
	@Override
	public void onDatePickerSettingClick(int viewId, int year, int monthOfYear, int dayOfMonth) {
		// Writes the chosen date, formatted by ComOther.toDateFormat, into whichever field opened
		// the picker. The picker's year, month and day are passed through unchanged.
		try{
			LOG.FunctionLog(TAG, "日付ピッカー設定ボタン押下", "", "start");
			((TextView)findViewById(viewId)).setText(ComOther.toDateFormat(year, monthOfYear, dayOfMonth));
			LOG.FunctionLog(TAG, "日付ピッカー設定ボタン押下", "", "end");
		}catch(Exception e){
			//エラー
			LOG.ErrorLog(TAG, "日付ピッカー設定ボタン押下", e);
		}
	}

	/** 
     * 時刻ピッカーの設定ボタン押下のイベントを定義します。<br>
     * 選択された時刻を対象のテキストへセットし、到着時刻の場合は稼働時間を加算した出発時刻もセットします。<br>
     *  
     * @param   viewId			対象ViewのID
     * @param   hourOfDay		時
     * @param   minute			分
     */
	@Override
	public void onTimePickerSettingClick(int viewId, int hourOfDay, int minute) {
		try{
			LOG.FunctionLog(TAG, "時刻ピッカー設定ボタン押下", "", "start");
			// Builds a Date from the chosen hour and minute and writes it into the field that
			// opened the picker.
			Date time = ComOther.toDate(hourOfDay, minute);
			((TextView)findViewById(viewId)).setText(ComOther.toTimeFormat(time));
			
			// Departure is auto-filled only for the planned arrival in mode 1 and the actual
			// arrival in mode 2. Mode 3 never auto-fills, and only the time text is written, not
			// the date field.
			if(viewId == R.id.textView_PlanArrivalTime){
				// 新規登録時は予定出発時刻へ稼働時間を加算した時刻をセット
				if(Mode.equals("1")){
					// Adds mSchedule.WorkingHours to the arrival. In mode 1 that is 0 unless a
					// location was picked through search, so departure then equals arrival. For
					// example, arrival 9:00 with WorkingHours 0 gives departure 9:00.
					Date departure = ComOther.TimeAdd(time, mSchedule.WorkingHours);
					((TextView)findViewById(R.id.textView_PlanStartingTime)).setText(ComOther.toTimeFormat(departure));
				}
			}else if(viewId == R.id.textView_ResultArrivalTime && Mode.equals("2")){
				// 予定外登録時は実績出発時刻へ稼働時間を加算した時刻をセット
				Date departure = ComOther.TimeAdd(time, mSchedule.WorkingHours);
				((TextView)findViewById(R.id.textView_ResultStartingTime)).setText(ComOther.toTimeFormat(departure));
			}
			// Exceptions, such as mSchedule still being null, are logged and the field keeps
			// whatever was written before the failure.
			LOG.FunctionLog(TAG, "時刻ピッカー設定ボタン押下", "", "end");
		}catch(Exception e){
			//エラー
			LOG.ErrorLog(TAG, "時刻ピッカー設定ボタン押下", e);
		}
	}


	// --------------------------------------------
	// *****非同期処理***********************************
	// --------------------------------------------
	/**
	 * 初期処理（非同期処理）<br>
	 */
	private class asyncInitializing extends AsyncTask<Void,Void,Boolean>{

		/**
		 * Created in onPreExecute and closed in onPostExecute, so the dialog covers the whole
		 * load.
		 */
		private DlgProgress progressDialog = null;
		// ------------------------------------------
		// 前処理
		// ------------------------------------------
		@Override
		protected void onPreExecute(){
			try {
				// Runs on the UI thread before doInBackground; a failure to show the dialog is
				// only logged.
				LOG.FunctionLog(TAG, "初期表示スレッド", "", "start");

				//　プログレス設定
				progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I","","");
				
				// プログレス表示
				progressDialog.show(getSupportFragmentManager(), getLocalClassName());
			}catch(Exception e){
				//エラー
				LOG.ErrorLog(TAG, "初期表示スレッド", e);
			}
		}
		
		// ------------------------------------------
		// 主処理
		// ------------------------------------------
		@Override
		protected Boolean doInBackground(Void... arg0) {
			// Runs off the UI thread and touches no views; it only sets mSchedule, which setLayout
			// and the save and picker paths read later.
			try{
				// スケジュールデータ取得検索（新規時は初期値ストック）
				if(Mode.equals("3")){
					// Mode 3 loads the stored row; any other mode starts from a blank ScheduleData
					// carrying the location passed in the intent.
					mSchedule = getScheduleData(mBusinessDate,mScheduleNo);
				}else{
					mSchedule = new ScheduleData();
					mSchedule.LocationId =  mLocationId;
					mSchedule.LocationName =  mLocationName;
				}
				
				return true;

			}catch(Exception e){
				//エラー
				LOG.ErrorLog(TAG, "初期表示スレッド", e);
				// onPostExecute does not branch on this value and builds the layout either way.
				return false;
			}
		}
		// ------------------------------------------
		// 後処理
		// ------------------------------------------
		@Override
		protected void onPostExecute(Boolean result) {

			// Runs on the UI thread, where setLayout can create and fill the views.
			Log.v(TAG, "onPostExecute");
			
			try{
				// 表示
				LOG.ProcessLog(TAG, "レイアウトの設定","","");
				// The layout is inflated only here, so no click listener exists until the
				// background load has finished.
				this.setLayout();
				LOG.ProcessLog(TAG, "アクションバーの表示","","");
				// The action bar is shown after the layout, because setContentView in setLayout
				// replaces the content view.
				Actionbar.showActionbar(getResources().getString(R.string.ScheduleEdit), "1","0","0");
				
			}catch(Exception e){
				//エラー
				LOG.ErrorLog(TAG, "初期表示スレッド", e);
			}finally{
				// The progress dialog is closed even when building the layout throws.
				progressDialog.close();
			}
		}
		/**
		 * 画面レイアウトの設定
		 * 
		 * 
		 */
		private void setLayout() throws Exception{
			try{
				// Inflating here, after the load, is why every findViewById in this class depends
				// on the initial task having completed.
				setContentView(R.layout.act_schedule_edit);
		        
				// ------------------------------------------
				// 地点セッティング
				// ------------------------------------------
				EditText LocationName = ((EditText)findViewById(R.id.txt_LocationName));
				// The stored name is written before the watcher is attached, so this initial fill
				// does not clear the ID set just below.
				LocationName.setText(mSchedule.LocationName);

				// Any edit to the name while mLocationSelected is OFF empties the location ID. A
				// typed name is therefore sent without the ID of a previously chosen location;
				// only a name set through onActivityResult keeps its ID.
				LocationName.addTextChangedListener(new TextWatcher(){
					@Override
					public void afterTextChanged(Editable s) {
				        // エディットテキストの変更が直に判断されないように対応
				    	if(mLocationSelected == SELECTED.OFF){
				    		((TextView)findViewById(R.id.txt_LocationId)).setText("");
				    	}
				    }
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
				});
				
				((TextView)findViewById(R.id.txt_LocationId)).setText(mSchedule.LocationId);
				
				// 地点検索ボタン
				((ImageButton)findViewById(R.id.IbnLocationSearch)).setOnClickListener(ActScheduleEdit.this);
				
				
				
				
				
				// ------------------------------------------
				// スケジュールセッティング
				// ------------------------------------------
				TextView PlanArrivalDate = (TextView)findViewById(R.id.textView_PlanArrivalDate);
				// Each date and time view opens a picker through onClick; they are display fields
				// filled by the picker callbacks.
				PlanArrivalDate.setOnClickListener(ActScheduleEdit.this);
				
				TextView PlanArrivalTime = (TextView)findViewById(R.id.textView_PlanArrivalTime);
				PlanArrivalTime.setOnClickListener(ActScheduleEdit.this);
				
				TextView PlanStartingDate = (TextView)findViewById(R.id.textView_PlanStartingDate);
				PlanStartingDate.setOnClickListener(ActScheduleEdit.this);
				
				TextView PlanStartingTime = (TextView)findViewById(R.id.textView_PlanStartingTime);
				PlanStartingTime.setOnClickListener(ActScheduleEdit.this);
				
				TextView ResultArrivalDate = (TextView)findViewById(R.id.textView_ResultArrivalDate);
				ResultArrivalDate.setOnClickListener(ActScheduleEdit.this);
				
				TextView ResultArrivalTime = (TextView)findViewById(R.id.textView_ResultArrivalTime);
				ResultArrivalTime.setOnClickListener(ActScheduleEdit.this);
				
				EditText ResultArrivalCommnet = (EditText)findViewById(R.id.editText_ResultArrivalCommnet);
				// Hides the soft keyboard when the comment field loses focus; the other text
				// inputs below use the same pattern.
				ResultArrivalCommnet.setOnFocusChangeListener(new View.OnFocusChangeListener()
				 {
					@Override
					public void onFocusChange(View v, boolean hasFocus)
					 {
						if(!hasFocus)
						{
							// The keyboard is hidden through the window token of the view that
							// lost focus.
							InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
						}
					 }
				 });
				
				TextView ResultStartingDate = (TextView)findViewById(R.id.textView_ResultStartingDate);
				ResultStartingDate.setOnClickListener(ActScheduleEdit.this);
				
				TextView ResultStartingTime = (TextView)findViewById(R.id.textView_ResultStartingTime);
				ResultStartingTime.setOnClickListener(ActScheduleEdit.this);
				
				EditText ResultStartingCommnet = (EditText)findViewById(R.id.editText_ResultStartingCommnet);
				ResultStartingCommnet.setOnFocusChangeListener(new View.OnFocusChangeListener()
				 {
					@Override
					public void onFocusChange(View v, boolean hasFocus)
					 {
						if(!hasFocus)
						{
							InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
						}
					 }
				 });
				
				
				EditText Note = (EditText)findViewById(R.id.editText_Note);
				Note.setOnFocusChangeListener(new View.OnFocusChangeListener()
				 {
					@Override
					public void onFocusChange(View v, boolean hasFocus)
					 {
						if(!hasFocus)
						{
							InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
						}
					 }
				 });
				
				// 保存ボタン
				Button saveButton = (Button)findViewById(R.id.btn_Save);
				saveButton.setOnClickListener(ActScheduleEdit.this);
				
				//　現在時刻の次の正時を生成
				Calendar cal =  Calendar.getInstance();
				// Takes the next full hour. For example, at 14:35 HOUR_OF_DAY is 14, so the time
				// becomes 15:00:00. At 23:xx the hour is 24, which the lenient Calendar rolls to
				// 00:00 of the next day; only the time text is used below.
				int systemTime = cal.get(Calendar.HOUR_OF_DAY) + 1;
				cal.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DATE),
						systemTime,0,0);

				// Date fields in modes 1 and 2 start at the business date from the intent, not at
				// today's date.
				String businessDate = mBusinessDate;
				// The next-hour time, formatted as text, that modes 1 and 2 put into every time
				// field.
				String systemDate = ComOther.toTimeFormat(cal.getTime());
				
				// Mode 1 (new entry): the designated and result groups are hidden, planned times
				// start at the business date and the next hour, and the payment method is reset to
				// position 0.
				if(Mode.equals("1")){
					// 必須表示 非表示
					((TextView)findViewById(R.id.txt_location_required)).setVisibility(View.GONE);
					// ------------------------------------------
					// 新規登録用　スケジュール入力モード
					// ------------------------------------------
					
					// 指定時刻 非表示
					((LinearLayout)findViewById(R.id.grp_designate)).setVisibility(View.GONE);
					
					// 予定時刻 初期設定
					PlanArrivalDate.setText(businessDate);
					// Both planned times start equal; picking an arrival later overwrites the
					// departure time with arrival plus WorkingHours.
					PlanArrivalTime.setText(systemDate);
					PlanStartingDate.setText(businessDate);
					PlanStartingTime.setText(systemDate);
					
					
					// 入金 初期設定
					((Spinner)findViewById(R.id.spn_payment_method)).setSelection(0, true);
					
					// The amount field starts at "0", and a blank amount is sent as 0.
					EditText SettlementAmount = (EditText)findViewById(R.id.txt_settlement_amount);
					// Starts at "0"; a blank amount is sent as 0.
					SettlementAmount.setText("0");
					// On focus loss the field is normalized: blank becomes "0", and other text is
					// parsed and printed back.
					SettlementAmount.setOnFocusChangeListener(new View.OnFocusChangeListener()
					 {
						@Override
						public void onFocusChange(View v, boolean hasFocus)
						 {
							if(!hasFocus)
							{
								InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
								inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
								
								EditText edt = (EditText)findViewById(R.id.txt_settlement_amount);
								String buf = edt.getText().toString().trim();
								if(TextUtils.isEmpty(buf)){
									edt.setText("0");
								}else{
									// Parsing strips leading zeros, so "0050" becomes "50". The
									// text must parse as a long for this to succeed.
									edt.setText(String.valueOf(Long.parseLong(buf)));
								}
							
							}
						 }
					 });
					
					// 実績 非表示 
					((LinearLayout)findViewById(R.id.grp_results)).setVisibility(View.GONE);

					// 編集
					Note.setText("");
					
					// 品目入力ボタン
					if(AppSettings.CompanyId().equals("AO1506your")){
						// Only this CompanyId value gets a working item entry button; for every
						// other company the button is hidden.
						Button itemEntry = (Button)findViewById(R.id.btn_Item_Entry);
						itemEntry.setOnClickListener(ActScheduleEdit.this);
					}else{
						Button itemEntry = (Button)findViewById(R.id.btn_Item_Entry);
						itemEntry.setVisibility(View.GONE);
					}
					
				}else if(Mode.equals("2")){
					// 必須表示 非表示
					((TextView)findViewById(R.id.txt_location_required)).setVisibility(View.GONE);
					// ------------------------------------------
					// 予定外登録用　スケジュール入力モード
					// ------------------------------------------
					// 指定時刻 非表示
					((LinearLayout)findViewById(R.id.grp_designate)).setVisibility(View.GONE);
					
					// 予定時刻 非表示
					((LinearLayout)findViewById(R.id.grp_estimated)).setVisibility(View.GONE);

					// 実績ステータス到着 初期設定
					ToggleButton ResultStatusArrival = ((ToggleButton)findViewById(R.id.tgl_edit_arrival));
					// Mode 2 (unplanned entry) starts with only the departure toggle checked. Each
					// toggle's initial state is set before its listener is attached, so the
					// initial setChecked calls do not trigger onCheckedChanged.
					ResultStatusArrival.setChecked(false);
					ResultStatusArrival.setEnabled(true);
					ResultStatusArrival.setOnCheckedChangeListener(ActScheduleEdit.this);
					
					// 実績ステータス出発済で初期設定
					ToggleButton ResultStatusDeparture = ((ToggleButton)findViewById(R.id.tgl_edit_departure));
					// Departure is the only toggle checked at start.
					ResultStatusDeparture.setChecked(true);
					ResultStatusDeparture.setEnabled(true);
					ResultStatusDeparture.setOnCheckedChangeListener(ActScheduleEdit.this);

					// 実績ステータスキャンセル 初期設定
					ToggleButton ResultStatusCancel = ((ToggleButton)findViewById(R.id.tgl_edit_cancel));
					ResultStatusCancel.setChecked(false);
					ResultStatusCancel.setEnabled(true);
					ResultStatusCancel.setOnCheckedChangeListener(ActScheduleEdit.this);
					
					// 実績ステータス不在 初期設定
					ToggleButton ResultStatusAbsence = ((ToggleButton)findViewById(R.id.tgl_edit_absence));
					ResultStatusAbsence.setChecked(false);
					ResultStatusAbsence.setEnabled(true);
					ResultStatusAbsence.setOnCheckedChangeListener(ActScheduleEdit.this);
					
					// 実績 初期設定
					ResultArrivalDate.setText(businessDate);
					// Both actual date and time pairs start at the business date and the next full
					// hour, and both comments start empty.
					ResultArrivalTime.setText(systemDate);
					ResultArrivalCommnet.setText("");
					ResultStartingDate.setText(businessDate);
					ResultStartingTime.setText(systemDate);
					ResultStartingCommnet.setText("");
					
					// 編集
					Note.setText("");
					
					((Button)findViewById(R.id.btn_Item_Entry)).setVisibility(View.GONE);
					
				}else if(Mode.equals("3")){
					// 必須表示 非表示
					((TextView)findViewById(R.id.txt_location_required)).setVisibility(View.GONE);
					// ------------------------------------------
					// 編集の場合　スケジュール入力モード
					// ------------------------------------------
					
					// 指定時刻
					
					// 指定出発
					String DesignateStartDate = "";
					// Mode 3 (edit) splits each stored datetime into date and time text. A blank
					// stored value leaves both fields empty; this applies to the designated,
					// planned and actual pairs alike.
					String DesignateStartTime = "";
					if(!TextUtils.isEmpty(mSchedule.DesignateTimeOfStart.trim())){
						DesignateStartDate = ComOther.toDateFormat(mSchedule.DesignateTimeOfStart);
						DesignateStartTime = ComOther.toTimeFormat(mSchedule.DesignateTimeOfStart);
					}
					((TextView)findViewById(R.id.textView_DesignateStartDate)).setText(DesignateStartDate);
					((TextView)findViewById(R.id.textView_DesignateStartTime)).setText(DesignateStartTime);
					
					// 指定終了
					String DesignateEndDate = "";
					String DesignateEndTime = "";
					if(!TextUtils.isEmpty(mSchedule.DesignateTimeOfEnd.trim())){
						DesignateEndDate = ComOther.toDateFormat(mSchedule.DesignateTimeOfEnd);
						DesignateEndTime = ComOther.toTimeFormat(mSchedule.DesignateTimeOfEnd);
					}
					((TextView)findViewById(R.id.textView_DesignateEndDate)).setText(DesignateEndDate);
					((TextView)findViewById(R.id.textView_DesignateEndTime)).setText(DesignateEndTime);
					
					// 予定時刻
					
					// 予定到着
					String EstimatedArrivalDate = "";
					String EstimatedArrivalTime = "";
					if(!TextUtils.isEmpty(mSchedule.EstimatedTimeOfArrival.trim())){
						EstimatedArrivalDate = ComOther.toDateFormat(mSchedule.EstimatedTimeOfArrival);
						EstimatedArrivalTime = ComOther.toTimeFormat(mSchedule.EstimatedTimeOfArrival);
					}
					// The planned arrival text comes from the stored EstimatedTimeOfArrival.
					PlanArrivalDate.setText(EstimatedArrivalDate);
					PlanArrivalTime.setText(EstimatedArrivalTime);
					
					// 予定出発
					String EstimatedDepartureDate = "";
					String EstimatedDepartureTime = "";
					if(!TextUtils.isEmpty(mSchedule.EstimatedTimeOfDeparture.trim())){
						EstimatedDepartureDate = ComOther.toDateFormat(mSchedule.EstimatedTimeOfDeparture);
						EstimatedDepartureTime = ComOther.toTimeFormat(mSchedule.EstimatedTimeOfDeparture);
					}
					// The planned departure text comes from the stored EstimatedTimeOfDeparture.
					PlanStartingDate.setText(EstimatedDepartureDate);
					PlanStartingTime.setText(EstimatedDepartureTime);
					
					// 入金
					((Spinner)findViewById(R.id.spn_payment_method)).setSelection(Integer.parseInt(mSchedule.PaymentMethod), true);
					
					EditText SettlementAmount = (EditText)findViewById(R.id.txt_settlement_amount);
					// Shows the stored amount; the focus listener below uses the same blank-to-"0"
					// normalization as mode 1.
					SettlementAmount.setText(String.valueOf(mSchedule.SettlementAmount));
					SettlementAmount.setOnFocusChangeListener(new View.OnFocusChangeListener()
					 {
						@Override
						public void onFocusChange(View v, boolean hasFocus)
						 {
							if(!hasFocus)
							{
								InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
								inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
								
								EditText edt = (EditText)findViewById(R.id.txt_settlement_amount);
								String buf = edt.getText().toString().trim();
								if(TextUtils.isEmpty(buf)){
									edt.setText("0");
								}else{
									edt.setText(String.valueOf(Long.parseLong(buf)));
								}
								
							}
						 }
					 });
					
					// 回収
					((Spinner)findViewById(R.id.spn_recovery_type)).setSelection(Integer.parseInt(mSchedule.RecoveryType), true);
					
					// 実績ステータス
					if(mSchedule.ResultStatusNo.equals("1")){
						((ToggleButton)findViewById(R.id.tgl_edit_arrival)).setChecked(true);
					}else if(mSchedule.ResultStatusNo.equals("2")){
						((ToggleButton)findViewById(R.id.tgl_edit_departure)).setChecked(true);
					}else if(mSchedule.ResultStatusNo.equals("3")){
						((ToggleButton)findViewById(R.id.tgl_edit_cancel)).setChecked(true);
					}else if(mSchedule.ResultStatusNo.equals("4")){
						((ToggleButton)findViewById(R.id.tgl_edit_absence)).setChecked(true);
					}
					
					// 実績 
					if(!TextUtils.isEmpty(mSchedule.ResultsTimeOfArrival.trim())){
						// Actual times are written only when the stored value is non-blank;
						// otherwise the fields keep the text from the layout. The status toggles
						// above were checked without the exclusivity listener.
						ResultArrivalDate.setText(ComOther.toDateFormat(mSchedule.ResultsTimeOfArrival));
						ResultArrivalTime.setText(ComOther.toTimeFormat(mSchedule.ResultsTimeOfArrival));
					}
					// Stored comments are shown as they are, whether or not the matching time is
					// set.
					ResultArrivalCommnet.setText(mSchedule.ResultsCommentOfArrival);
					if(!TextUtils.isEmpty(mSchedule.ResultsTimeOfDeparture.trim())){
						ResultStartingDate.setText(ComOther.toDateFormat(mSchedule.ResultsTimeOfDeparture));
						ResultStartingTime.setText(ComOther.toTimeFormat(mSchedule.ResultsTimeOfDeparture));
					}
					// Departure comment for the edited record.
					ResultStartingCommnet.setText(mSchedule.ResultsCommentOfDeparture);
					
					// 編集
					Note.setText(mSchedule.Note);
					
					((Button)findViewById(R.id.btn_Item_Entry)).setVisibility(View.GONE);
				}
			}catch(Exception e){
				// エラー
				throw e;
			}
		}
		
	}
	// End 初期処理　非同期処理
	
	
	/**
	 * 品目入力画面遷移タスク（非同期処理）
	 */
	private class asyncNextTransition extends AsyncTask<String,Void,Boolean>{
		
		//[共通部]
		// メッセージコード
		private String MessageCode = "";
		// 置換文字列
		private String ReplaceString = "";
		
		//　プログレスダイアログ
		private DlgProgress progressDialog = null;
		
		/**
		 * Filled by getInputData in doInBackground and read by onPostExecute to build the intent
		 * extras.
		 */
		private Param mParam = new Param();
		
		
		// ------------------------------------------
		// 前処理
		// ------------------------------------------
		@Override
		protected void onPreExecute(){
			try {
				// Shows the same progress dialog as the other tasks; it is closed in
				// onPostExecute.
				LOG.FunctionLog(TAG, "品目入力画面遷移スレッド", "", "start");

				//　プログレス設定
				progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I","","");
				
				// プログレス表示
				progressDialog.show(getSupportFragmentManager(), getLocalClassName());
				
				
				

			}catch(Exception e){
				//エラー
				LOG.ErrorLog(TAG, "品目入力画面遷移スレッド", e);
			}
		}
		
		// ------------------------------------------
		// 主処理
		// ------------------------------------------
		@Override
		protected Boolean doInBackground(String... argv) {
			// Only getInputData runs here; its false result carries MessageCode and ReplaceString
			// to onPostExecute.
			try{
				// 入力データの取得
				if(getInputData()==false){
					// Validation failure: MessageCode and ReplaceString have already been set by
					// getInputData.
					return false;
				}
				return true;

			}catch(Exception e){
				//エラー
				LOG.ErrorLog(TAG, "品目入力画面遷移スレッド", e);
				return false;
			}
		}
		
		// ------------------------------------------
		// 後処理
		// ------------------------------------------
		@Override
		protected void onPostExecute(Boolean result) {
			try{
				// On success the item entry screen is started; on failure the alert for
				// MessageCode is shown. Either way the dialog is also closed in finally.
				if(result){
					LOG.ProcessLog(TAG, "品目入力画面へ遷移", "", "");
		        
					// 品目入力画面へ遷移
					Intent intent = new Intent(getApplicationContext(),ActScheduleEditItem.class);
		        	
					// パラメータ設定
					intent.putExtra("LocationId", mParam.locationId);
					intent.putExtra("LocationName", mParam.locationName);
					intent.putExtra("EstimatedDatetimeArrival", mParam.estimatedDatetimeArrival);
					intent.putExtra("EstimatedDatetimeDeparture", mParam.estimatedDatetimeDeparture);
					intent.putExtra("PaymentMethod", mParam.paymentMethod);
					intent.putExtra("SettlementAmount", mParam.settlementAmount);
					intent.putExtra("RecoveryType", mParam.recoveryType);
					intent.putExtra("Note", mParam.note);
					
					// Started without requesting a result, so this screen stays underneath; its
					// values reach the next screen only through these extras.
					startActivity(intent);
					
					// アニメーション 画面遷移タイプ（次画面へ遷移）
		    		ActivityTransition.overridePendingTransition(ActScheduleEdit.this,1);
		    		
					LOG.ProcessLog(TAG, "品目入力画面遷移スレッド", "", "");

				}else{
					
					LOG.ProcessLog(TAG, "プログレスダイアログの消去","","");
					//　プログレスダイアログを消去
					progressDialog.close();
					
			    	// 警告メッセージ表示
					ComMessage.showAlertDialog(getApplicationContext(),getSupportFragmentManager(),MessageCode, null,ReplaceString).show();
				}
				
			}catch(Exception e){
				//エラー
				LOG.ErrorLog(TAG, "品目入力画面遷移スレッド", e);
			}finally{

				LOG.ProcessLog(TAG, "プログレスダイアログの消去","","");
				//　プログレスダイアログを消去
				progressDialog.close();
				
			}
		}
		
		/**
    	 * 入力データを取得します。<br>
    	 * <br>
    	 * 
    	 * @return			boolean 				入力チェック結果  True:正常 False:入力チェックエラー
    	 * @throws 			Exception 				例外エラー<br>
    	 * 
    	 */
		private boolean getInputData() throws Exception{
			
			
			try{
				// 地点ID
				TextView LocationId = (TextView)findViewById(R.id.txt_LocationId);
				// ID and name are trimmed copies of the field text; the ID may be empty when the
				// name was typed by hand.
				mParam.locationId = LocationId.getText().toString().trim();
				
				// 地点名
				EditText LocationName = (EditText)findViewById(R.id.txt_LocationName);
				mParam.locationName = LocationName.getText().toString().trim();
				
				// 入金方法
				Spinner PaymentMethod = (Spinner)findViewById(R.id.spn_payment_method);
				// The spinner position is sent as a string; mode 3 of setLayout parses the stored
				// value back with Integer.parseInt to restore the selection.
				mParam.paymentMethod = String.valueOf(PaymentMethod.getSelectedItemPosition());
				
				// 入金額
				EditText SettlementAmount = (EditText)findViewById(R.id.txt_settlement_amount);
				// A blank amount is treated as 0.
				String settlementAmount = SettlementAmount.getText().toString().trim();
				// A blank amount counts as 0. Text that does not parse as a long throws, and
				// doInBackground returns false with MessageCode still empty.
				mParam.settlementAmount = TextUtils.isEmpty(settlementAmount) ? 0L : Long.parseLong(settlementAmount);
				
				// 回収種別
				Spinner RecoveryType = (Spinner)findViewById(R.id.spn_recovery_type);
				mParam.recoveryType = String.valueOf(RecoveryType.getSelectedItemPosition());
				
				// 予定到着日時
				TextView PlanArrivalDate = (TextView)findViewById(R.id.textView_PlanArrivalDate);
				TextView PlanArrivalTime = (TextView)findViewById(R.id.textView_PlanArrivalTime);
				
				// An empty result means the planned arrival was not entered; the order check below
				// is skipped in that case.
				mParam.estimatedDatetimeArrival = ComSchedule.getDateTime(PlanArrivalDate.getText().toString(), PlanArrivalTime.getText().toString());
				
				// 予定出発日時
				TextView PlanStartingDate = (TextView)findViewById(R.id.textView_PlanStartingDate);
				TextView PlanStartingTime = (TextView)findViewById(R.id.textView_PlanStartingTime);
				// The order check runs only when both planned datetimes are present. For example,
				// arrival 10:00 and departure 9:30 compare greater than 0 and fail with
				// "PD00A00007W".
				mParam.estimatedDatetimeDeparture = ComSchedule.getDateTime(PlanStartingDate.getText().toString(), PlanStartingTime.getText().toString());
				
				// 「到着日時」、「出発日時」が両方入力されている場合
				if (!TextUtils.isEmpty(mParam.estimatedDatetimeArrival)
						&& !TextUtils.isEmpty(mParam.estimatedDatetimeDeparture)) {
					// 「到着日時」＞「出発日時」場合
					if (ComOther.toDate(mParam.estimatedDatetimeArrival)
							.compareTo(
									ComOther.toDate(mParam.estimatedDatetimeDeparture)) > 0) {
						// The replace string names the planned datetimes in the warning text.
						MessageCode = "PD00A00007W";
						ReplaceString = "予定日時";
						return false;
					}
				}

				// 編集
				EditText Note = (EditText)findViewById(R.id.editText_Note);
				// The note is passed through ComOther.convHanToZen with true, as in each send
				// method.
				mParam.note = ComOther.convHanToZen(Note.getText().toString(),true);
				
				return true;
				
			}catch(Exception e){
				// エラー
				throw e;
			}
			
		}
		
		// パラメータ格納用クラス
		private class Param{
			// 地点ID
			String locationId = "";
			// 地点名
			String locationName = "";
			// 予定到着日時
			String estimatedDatetimeArrival = "";
			// 予定出発日時
			String estimatedDatetimeDeparture = "";
			// 入金方法
			String paymentMethod = "";
			// 入金額
			long settlementAmount = 0;
			// 回収種別
			String recoveryType = "";
			// 編集
			String note = "";
		}
	}
	// End品目入力　非同期処理
	
	
	/**
	 * スケジュール情報登録タスク（非同期処理）
	 */
	private class asyncSendSchedule extends AsyncTask<String,Void,Boolean>{
		
		//[共通部]
		// メッセージコード
		private String MessageCode = "";
		// 置換文字列
		private String ReplaceString = "";
		
		//　プログレスダイアログ
		private DlgProgress progressDialog = null;
		
		// ------------------------------------------
		// 前処理
		// ------------------------------------------
		@Override
		protected void onPreExecute(){
			// Shows a progress dialog that onPostExecute closes on every path.
			try {
				LOG.FunctionLog(TAG, "スケジュール情報登録スレッド", "", "start");

				//　プログレス設定
				progressDialog = DlgProgress.newInstance(getApplicationContext(), "", "PD00A00002I","","");
				
				// プログレス表示
				progressDialog.show(getSupportFragmentManager(), getLocalClassName());

			}catch(Exception e){
				//エラー
				LOG.ErrorLog(TAG, "スケジュール情報登録スレッド", e);
			}
		}
		
		// ------------------------------------------
		// 主処理
		// ------------------------------------------
		@Override
		protected Boolean doInBackground(String... argv) {
			// argv[0] is the screen mode. A value other than "1", "2" or "3" sends nothing and
			// returns true, so the screen finishes as if saved.
			try{
				
				// 入力データ送信
				LOG.ProcessLog(TAG, "入力データの取得","","");
				// 新規登録の場合
				if(argv[0].equals("1")){
					// 入力データの取得
					if(sendInputDataAdd() ==false){
						return false;
					}
					// 未予定登録の場合
				}else if(argv[0].equals("2")){
					// 入力データの取得
					if(sendInputDataUnPlaned() ==false){
						return false;
					}
					// 編集の場合
				}else if(argv[0].equals("3")){
					// 入力データの取得
					if(sendInputDataEdit() ==false){
						return false;
					}
				}
				// Success for the chosen mode, including the edit case where the server returns a
				// code other than "0" or "13".
				return true;

			}catch(Exception e){
				//エラー
				LOG.ErrorLog(TAG, "スケジュール情報登録スレッド", e);
				// Exceptions are logged. MessageCode keeps whatever value was set, possibly empty,
				// and that is what onPostExecute shows.
				return false;
			}
		}
		
		// ------------------------------------------
		// 後処理
		// ------------------------------------------
		@Override
		protected void onPostExecute(Boolean result) {
			try{
				// On success the screen finishes with RESULT_OK; on failure it stays open and
				// shows the alert for MessageCode.
				if(result){
		        
		        	LOG.ProcessLog(TAG, "プログレスダイアログの消去","","");
		        	// プログレスダイアログを消去
		        	progressDialog.close();

		        	
					LOG.ProcessLog(TAG, "遷移元画面へ復帰","","");
					Intent intent = new Intent();
					// A completed save reports REQUESTCODE_SCHEDULE_EDIT through the
					// "BackRequestCode" extra.
					intent.putExtra("BackRequestCode", Const.REQUESTCODE_SCHEDULE_EDIT);
					setResult(RESULT_OK, intent);
					// Finishes the outer activity, not the task.
					ActScheduleEdit.this.finish();
					
					// アニメーション 画面遷移タイプ（前画面へ遷移）
		    		ActivityTransition.overridePendingTransition(ActScheduleEdit.this,3);
		        	
					LOG.ProcessLog(TAG, "スケジュール情報登録スレッド","","");
					
				}else{
					
					LOG.ProcessLog(TAG, "プログレスダイアログの消去","","");
					//　プログレスダイアログを消去
					progressDialog.close();

					// "PD00A05001I" is shown with an empty replace string. Pressing OK on it
					// reaches onOKClick, which closes the screen with REQUESTCODE_SCHEDULE_LIST.
					if(MessageCode.equals("PD00A05001I")){
					    // 置換文字列なしでメッセージ表示
						ComMessage.showAlertDialog(getApplicationContext(),getSupportFragmentManager(),MessageCode, null,"").show();
						
					}else{
				    	// 警告メッセージ表示
						ComMessage.showAlertDialog(getApplicationContext(),getSupportFragmentManager(),MessageCode, null,ReplaceString).show();
					}
					
				}
				
			}catch(Exception e){
				//エラー
				LOG.ErrorLog(TAG, "スケジュール情報登録スレッド", e);
			}finally{

				// Runs after either branch, so the dialog's close is called again here.
				LOG.ProcessLog(TAG, "プログレスダイアログの消去","","");
				//　プログレスダイアログを消去
				progressDialog.close();
				
			}
		}
		
		/**
    	 * 「新規登録」の送信データのレイアウトを設定します。<br>
    	 * <br>
    	 * 
    	 * @return			boolean				true or false  true:正常　false:異常
    	 * @throws 			Exception 			例外エラー<br>
    	 * 
    	 */
		private boolean sendInputDataAdd() throws Exception{
			
			// Builds and uploads one new planned schedule record from the mode 1 fields. It
			// returns false with MessageCode set when validation or the upload fails.
			try{
				// 項目定義、Viewの取得
				TextView LocationId = (TextView)findViewById(R.id.txt_LocationId);
				EditText LocationName = (EditText)findViewById(R.id.txt_LocationName);
				
				Spinner PaymentMethod = (Spinner)findViewById(R.id.spn_payment_method);
				EditText SettlementAmount = (EditText)findViewById(R.id.txt_settlement_amount);
				Spinner RecoveryType = (Spinner)findViewById(R.id.spn_recovery_type);

				TextView PlanArrivalDate = (TextView)findViewById(R.id.textView_PlanArrivalDate);
				TextView PlanArrivalTime = (TextView)findViewById(R.id.textView_PlanArrivalTime);
				TextView PlanStartingDate = (TextView)findViewById(R.id.textView_PlanStartingDate);
				TextView PlanStartingTime = (TextView)findViewById(R.id.textView_PlanStartingTime);

				EditText Note = (EditText)findViewById(R.id.editText_Note);

				// 項目内容の取得
				String locationId = LocationId.getText().toString().trim();
				String locationName = LocationName.getText().toString().trim();
				String paymentMethod = String.valueOf(PaymentMethod.getSelectedItemPosition());
				// The raw text is kept here and trimmed only when it is parsed into the request.
				String settlementAmount = SettlementAmount.getText().toString();
				String recoveryType = String.valueOf(RecoveryType.getSelectedItemPosition());
				
				// Planned arrival and departure strings; either may be empty when its fields are
				// blank.
				String estimatedArrival = ComSchedule.getDateTime(PlanArrivalDate.getText().toString(), PlanArrivalTime.getText().toString());
				String estimatedDeparture = ComSchedule.getDateTime(PlanStartingDate.getText().toString(), PlanStartingTime.getText().toString());
				
				// 「到着日時」、「出発日時」が両方入力されている場合
				if (!TextUtils.isEmpty(estimatedArrival)
						&& !TextUtils.isEmpty(estimatedDeparture)) {
					// 「到着日時」＞「出発日時」場合
					if (ComOther.toDate(estimatedArrival)
							.compareTo(
									ComOther.toDate(estimatedDeparture)) > 0) {
						// Arrival later than departure aborts before anything is sent.
						MessageCode = "PD00A00007W";
						ReplaceString = "予定日時";
						return false;
					}
				}
				
				// The note is passed through ComOther.convHanToZen before sending.
				String note = ComOther.convHanToZen(Note.getText().toString(),true);

		        // PKを生成
				ComSchedule.SchedulePkey sPkey = ComSchedule.getSchedulePKey(getApplicationContext(),estimatedArrival);
				
				//[スケジュールデータ送信]
				
				// 送信データを登録
				List<UploadSchedule.RequestData> listData = new ArrayList<UploadSchedule.RequestData>();
				
				// The business date, number and order come from ComSchedule.getSchedulePKey, given
				// the planned arrival, and not from the intent extras.
				UploadSchedule.RequestData data = new  UploadSchedule.RequestData();
				data.BusinessDate = sPkey.businessDate;
				data.ScheduleNo = String.valueOf(sPkey.scheduleNo);
				data.Order = String.valueOf(sPkey.order);
				data.CarId = AppSettings.CarId();
				data.CarName = AppSettings.CarName();
				data.CarNo = AppSettings.CarNo();
				data.LocationId = locationId;
				data.LocationName = locationName;
				// A new record is sent with status "0", empty designated and actual times, and
				// "0.0" for every coordinate.
				data.ResultStatusNo = "0";
				data.DesignateTimeOfStart = "";
				data.DesignateTimeOfEnd = "";
				data.EstimatedTimeOfArrival = estimatedArrival;
				data.EstimatedTimeOfDeparture = estimatedDeparture;
				data.ResultsTimeOfArrival = "";
				data.ResultsCommentOfArrival = "";
				data.ResultsLatitudeOfArrival = String.valueOf(0.0);
				data.ResultsLongitudeOfArrival = String.valueOf(0.0);
				data.ResultsTimeOfDeparture = "";
				data.ResultsCommentOfDeparture = "";
				data.ResultsLongitudeOfDeparture = String.valueOf(0.0);
				data.ResultsLatitudeOfDeparture = String.valueOf(0.0);
				data.Note = note;
				data.PaymentMethod = paymentMethod;
				// A blank amount is sent as 0; other text must parse as a long, or the exception
				// reaches doInBackground.
				data.SettlementAmount = TextUtils.isEmpty(settlementAmount.trim()) ? 0L : Long.parseLong(settlementAmount.trim());
				data.RecoveryType = recoveryType;
				// New entries are sent with RegistState "2", unplanned entries with "3", and edits
				// map the stored state.
				data.RegistState = "2";
				data.ChangeOrderFlag = "0";
				// The same change flags, "0", "1", "0", are sent by all three send methods.
				data.ChangeInputFlag = "1";
				data.ChangePositionFlag = "0";
				listData.add(data);
				
				// 送信実行
				LOG.ProcessLog(TAG, "WEBサービス呼び出し","","");
				
				UploadSchedule uploadSchedule = new UploadSchedule(AppSettings.WebServiceUrl(),AppSettings.PlsKey());
				// A null response or a ResultCode other than "0" aborts with "PD00A00010W", and
				// nothing is stored locally.
				UploadSchedule.Response response = uploadSchedule.Execute(listData);
				
				// エラーチェック
				if(response == null
						|| !response.ResultCode.equals("0")){
					MessageCode = "PD00A00010W";
					return false;
				}
	   			
				// スケジュールデータ更新
				LOG.ProcessLog(TAG, "内部データ登録", "","");
				// The schedule rows from the server's response are stored locally, not the request
				// record.
				uploadSchedule.Insert(getApplicationContext(), response.SCHEDULE);
				
				// 地点情報更新
				if(!TextUtils.isEmpty(locationId)){
					// 地点情報更新
					DownloadLocation(locationId);
				}
				// Runs DownloadLocation first when the location ID is non-empty. Its result is not
				// checked, so a location refresh failure still counts as a successful save.
				return true;
				
			}catch(Exception e){
				// エラー
				throw e;
			}
		}

    	/**
    	 * 「未予定登録」の送信データのレイアウトを設定します。<br>
    	 * <br>
    	 * 
    	 * @return			boolean				true or false  true:正常　false:異常
    	 * @throws 			Exception 			例外エラー<br>
    	 * 
    	 */
		private boolean sendInputDataUnPlaned() throws Exception{
			
			// Builds and uploads one unplanned record from the mode 2 fields, with actual times
			// instead of planned ones.
			try{
				// 送信データの取得
				TextView LocationId = (TextView)findViewById(R.id.txt_LocationId);
				EditText LocationName = (EditText)findViewById(R.id.txt_LocationName);
				
				// The later checks override the earlier ones, so if arrival and absence were both
				// checked the status would be "4". With none checked it stays "0".
				String resultStatusNo = "0";
				if(((ToggleButton)findViewById(R.id.tgl_edit_arrival)).isChecked()){
					resultStatusNo = "1";
				}
				if(((ToggleButton)findViewById(R.id.tgl_edit_departure)).isChecked()){
					resultStatusNo = "2";
				}
				if(((ToggleButton)findViewById(R.id.tgl_edit_cancel)).isChecked()){
					resultStatusNo = "3";
				}
				if(((ToggleButton)findViewById(R.id.tgl_edit_absence)).isChecked()){
					resultStatusNo = "4";
				}
				
				TextView ResultArrivalDate = (TextView)findViewById(R.id.textView_ResultArrivalDate);
				TextView ResultArrivalTime = (TextView)findViewById(R.id.textView_ResultArrivalTime);
				EditText ResultArrivalCommentDeparture = (EditText)findViewById(R.id.editText_ResultArrivalCommnet);
				TextView ResultStartingDate = (TextView)findViewById(R.id.textView_ResultStartingDate);
				TextView ResultStartingTime = (TextView)findViewById(R.id.textView_ResultStartingTime);
				EditText ResultStartingCommentDeparture = (EditText)findViewById(R.id.editText_ResultStartingCommnet);
				
				EditText Note = (EditText)findViewById(R.id.editText_Note);
				
				String locationId = LocationId.getText().toString().trim();
				// The name is taken without trimming here, while the ID is trimmed.
				String locationName = LocationName.getText().toString();
				
				// Actual arrival and departure strings; the comments go through
				// ComOther.convHanToZen.
				String resultArrival = ComSchedule.getDateTime(ResultArrivalDate.getText().toString(), ResultArrivalTime.getText().toString());
				String resultArrivalCommentArrival = ComOther.convHanToZen(ResultArrivalCommentDeparture.getText().toString(),true);
				String resultStarting = ComSchedule.getDateTime(ResultStartingDate.getText().toString(), ResultStartingTime.getText().toString());
				String resultStartingCommentDeparture = ComOther.convHanToZen(ResultStartingCommentDeparture.getText().toString(),true);

				// 「到着日時」、「出発日時」が両方入力されている場合
				if (!TextUtils.isEmpty(resultArrival)
						&& !TextUtils.isEmpty(resultStarting)) {
					// 「到着日時」＞「出発日時」場合
					if (ComOther.toDate(resultArrival)
							.compareTo(ComOther.toDate(resultStarting)) > 0) {
						// Actual arrival later than actual departure aborts with the
						// actual-datetime replace string.
						MessageCode = "PD00A00007W";
						ReplaceString = "実績日時";
						return false;
					}
				}
				
				// The key below is derived from the actual arrival, since this mode has no planned
				// arrival.
				String note = ComOther.convHanToZen(Note.getText().toString(),true);

				
		        // PKを生成
				ComSchedule.SchedulePkey sPkey = ComSchedule.getSchedulePKey(getApplicationContext(),resultArrival);
				
				//[スケジュールデータ送信]
				
				// 送信データを登録
				List<UploadSchedule.RequestData> listData = new ArrayList<UploadSchedule.RequestData>();
				
				// The request carries the actual times and toggle status, with empty planned and
				// designated times.
				UploadSchedule.RequestData data = new  UploadSchedule.RequestData();
				data.BusinessDate = sPkey.businessDate;
				data.ScheduleNo = String.valueOf(sPkey.scheduleNo);
				data.Order = String.valueOf(sPkey.order);
				data.CarId = AppSettings.CarId();
				data.CarName = AppSettings.CarName();
				data.CarNo = AppSettings.CarNo();
				data.LocationId = locationId;
				data.LocationName = locationName;
				data.ResultStatusNo = resultStatusNo;
				data.DesignateTimeOfStart = "";
				data.DesignateTimeOfEnd = "";
				data.EstimatedTimeOfArrival = "";
				data.EstimatedTimeOfDeparture = "";
				data.ResultsTimeOfArrival = resultArrival;
				data.ResultsCommentOfArrival = resultArrivalCommentArrival;
				data.ResultsLatitudeOfArrival = String.valueOf(0.0);
				data.ResultsLongitudeOfArrival = String.valueOf(0.0);
				data.ResultsTimeOfDeparture = resultStarting;
				data.ResultsCommentOfDeparture = resultStartingCommentDeparture;
				data.ResultsLongitudeOfDeparture = String.valueOf(0.0);
				data.ResultsLatitudeOfDeparture = String.valueOf(0.0);
				data.Note = note;
				// Payment method, amount and recovery type are always sent as zero values in this
				// mode, because setLayout does not use them in mode 2.
				data.PaymentMethod = "0";
				data.SettlementAmount = 0L;
				data.RecoveryType = "0";
				// Unplanned entries are sent with RegistState "3".
				data.RegistState = "3";
				data.ChangeOrderFlag = "0";
				data.ChangeInputFlag = "1";
				data.ChangePositionFlag = "0";
				listData.add(data);
				
				// 送信実行
				LOG.ProcessLog(TAG, "WEBサービス呼び出し","","");
				
				UploadSchedule uploadSchedule = new UploadSchedule(AppSettings.WebServiceUrl(),AppSettings.PlsKey());
				// Same failure handling as the new entry: a null response or a non-"0" code aborts
				// with "PD00A00010W".
				UploadSchedule.Response response = uploadSchedule.Execute(listData);
				
				// エラーチェック
				if(response == null
						|| !response.ResultCode.equals("0")){
					MessageCode = "PD00A00010W";
					return false;
				}
	   			
				// スケジュールデータ更新
				LOG.ProcessLog(TAG, "送信データ登録（予定外登録）", "","");
				// The server's returned rows are stored locally.
				uploadSchedule.Insert(getApplicationContext(), response.SCHEDULE);
				
				// 地点情報更新
				if(!TextUtils.isEmpty(locationId)){
					// 地点情報更新
					DownloadLocation(locationId);
				}
				return true;
				
			}catch(Exception e){
				// エラー
				throw e;
			}
		}
		
    	/**
    	 * 「編集の場合」の送信データのレイアウトを設定します。<br>
    	 * 
    	 * @return			boolean			 true:正常 false:エラー
    	 * @throws 			Exception 		 例外エラー
    	 */
		private boolean sendInputDataEdit() throws Exception{
			
			// Validates and sends the edited record using the key from the intent. Unlike the
			// other modes, it updates local data before the upload.
			try{
				// 項目定義、Viewの取得
				TextView LocationId = (TextView)findViewById(R.id.txt_LocationId);
				EditText LocationName = (EditText)findViewById(R.id.txt_LocationName);
				
				Spinner PaymentMethod = (Spinner)findViewById(R.id.spn_payment_method);
				EditText SettlementAmount = (EditText)findViewById(R.id.txt_settlement_amount);
				Spinner RecoveryType = (Spinner)findViewById(R.id.spn_recovery_type);

				TextView PlanArrivalDate = (TextView)findViewById(R.id.textView_PlanArrivalDate);
				TextView PlanArrivalTime = (TextView)findViewById(R.id.textView_PlanArrivalTime);
				TextView PlanStartingDate = (TextView)findViewById(R.id.textView_PlanStartingDate);
				TextView PlanStartingTime = (TextView)findViewById(R.id.textView_PlanStartingTime);

				TextView ResultArrivalDate = (TextView)findViewById(R.id.textView_ResultArrivalDate);
				TextView ResultArrivalTime = (TextView)findViewById(R.id.textView_ResultArrivalTime);
				EditText ResultArrivalCommentDeparture = (EditText)findViewById(R.id.editText_ResultArrivalCommnet);
				TextView ResultStartingDate = (TextView)findViewById(R.id.textView_ResultStartingDate);
				TextView ResultStartingTime = (TextView)findViewById(R.id.textView_ResultStartingTime);
				EditText ResultStartingCommentDeparture = (EditText)findViewById(R.id.editText_ResultStartingCommnet);
				
				EditText Note = (EditText)findViewById(R.id.editText_Note);
				
				TextView DesignateStartDate = (TextView)findViewById(R.id.textView_DesignateStartDate);
				TextView DesignateStartTime = (TextView)findViewById(R.id.textView_DesignateStartTime);
				TextView DesignateEndDate = (TextView)findViewById(R.id.textView_DesignateEndDate);
				TextView DesignateEndTime = (TextView)findViewById(R.id.textView_DesignateEndTime);
				// 項目内容の取得
				String locationId = LocationId.getText().toString().trim();
				String locationName = LocationName.getText().toString().trim();
				String paymentMethod = String.valueOf(PaymentMethod.getSelectedItemPosition());
				String settlementAmount = SettlementAmount.getText().toString();
				
				// An empty amount becomes "0" before Long.parseLong below.
				if(TextUtils.isEmpty(settlementAmount)){
					settlementAmount = "0";
				}
				String recoveryType = String.valueOf(RecoveryType.getSelectedItemPosition());
				
		        // 実績ステータスNo
				String resultStatusNo = "0";
				// The last checked toggle in this order wins, as in the unplanned path. The mode 3
				// toggles have no exclusivity listener.
				if(((ToggleButton)findViewById(R.id.tgl_edit_arrival)).isChecked()){
					resultStatusNo = "1";
				}
				if(((ToggleButton)findViewById(R.id.tgl_edit_departure)).isChecked()){
					resultStatusNo = "2";
				}
				if(((ToggleButton)findViewById(R.id.tgl_edit_cancel)).isChecked()){
					resultStatusNo = "3";
				}
				if(((ToggleButton)findViewById(R.id.tgl_edit_absence)).isChecked()){
					resultStatusNo = "4";
				}

				// 指定開始・指定終了
				String designateStart = ComSchedule.getDateTime(DesignateStartDate.getText().toString(), DesignateStartTime.getText().toString());
				// The designated start and end are checked first; an empty value on either side
				// skips the check.
				String designateEnd = ComSchedule.getDateTime(DesignateEndDate.getText().toString(), DesignateEndTime.getText().toString());
				
				// 「開始日時」、「終了日時」が両方入力されている場合
				if (!TextUtils.isEmpty(designateStart)
						&& !TextUtils.isEmpty(designateEnd)) {
					// 「開始日時」＞「終了日時」場合
					if (ComOther.toDate(designateStart)
							.compareTo(ComOther.toDate(designateEnd)) > 0) {
						// Designated start after designated end fails with the designated-datetime
						// replace string.
						MessageCode = "PD00A00007W";
						ReplaceString = "指定日時";
						return false;
					}
				}
				// 予定到着・予定出発
				String estimatedArrival = ComSchedule.getDateTime(PlanArrivalDate.getText().toString(), PlanArrivalTime.getText().toString());
				// The planned order check follows, with the same rule as the new entry.
				String estimatedDeparture = ComSchedule.getDateTime(PlanStartingDate.getText().toString(), PlanStartingTime.getText().toString());
				
				// 「到着日時」、「出発日時」が両方入力されている場合
				if (!TextUtils.isEmpty(estimatedArrival)
						&& !TextUtils.isEmpty(estimatedDeparture)) {
					// 「到着日時」＞「出発日時」場合
					if (ComOther.toDate(estimatedArrival)
							.compareTo(
									ComOther.toDate(estimatedDeparture)) > 0) {
						MessageCode = "PD00A00007W";
						ReplaceString = "予定日時";
						return false;
					}
				}
				
				// 実績到着・実績出発
				String resultArrival = ComSchedule.getDateTime(ResultArrivalDate.getText().toString(), ResultArrivalTime.getText().toString());
				
				// Status "1" requires an actual arrival datetime; status "0" requires neither
				// actual time.
				if (resultStatusNo.equals("1")){
					// 「到着」が選択されている場合、到着日時が設定されている
					if (TextUtils.isEmpty(resultArrival)) {
						// "PD00A00003W" marks a required value that is missing; the replace string
						// names the field.
						MessageCode = "PD00A00003W";
						ReplaceString = "実績到着日時";
						return false;
					}
				}
				
				String resultArrivalCommentArrival = ComOther.convHanToZen(ResultArrivalCommentDeparture.getText().toString(),true);
				
				String resultStarting = ComSchedule.getDateTime(ResultStartingDate.getText().toString(), ResultStartingTime.getText().toString());
				
				// Statuses "2", "3" and "4" each require an actual departure datetime.
				if (resultStatusNo.equals("2")
						|| resultStatusNo.equals("3")
						|| resultStatusNo.equals("4")) {
					// 「出発/キャンセル/不在」のうちどれか一つが選択されている場合、出発日時が設定されている
					if (TextUtils.isEmpty(resultStarting)) {
						MessageCode = "PD00A00003W";
						ReplaceString = "実績出発日時";
						return false;
					}
				}
				
				
				// 「到着日時」、「出発日時」が両方入力されている場合
				if (!TextUtils.isEmpty(resultArrival)
						&& !TextUtils.isEmpty(resultStarting)) {
					// 「到着日時」＞「出発日時」場合
					if (ComOther.toDate(resultArrival)
							.compareTo(ComOther.toDate(resultStarting)) > 0) {
						// The actual order check runs last and applies only when both actual
						// datetimes are present.
						MessageCode = "PD00A00007W";
						ReplaceString = "実績日時";
						return false;
					}
				}
				
				String resultStartingCommentDeparture = ComOther.convHanToZen(ResultStartingCommentDeparture.getText().toString(),true);

				
				String note = ComOther.convHanToZen(Note.getText().toString(),true);
				
				// 送信データを登録
				List<UploadSchedule.RequestData> listData = new ArrayList<UploadSchedule.RequestData>();
				
				UploadSchedule.RequestData data = new  UploadSchedule.RequestData();
				// Edits keep the business date, schedule number and order from the intent rather
				// than generating a new key.
				data.BusinessDate = mBusinessDate;
				data.ScheduleNo = mScheduleNo;
				data.Order = mOrder;
				data.CarId = AppSettings.CarId();
				data.CarName = AppSettings.CarName();
				data.CarNo = AppSettings.CarNo();
				data.LocationId = locationId;
				data.LocationName = locationName;
				data.ResultStatusNo = resultStatusNo;
				data.DesignateTimeOfStart = designateStart;
				data.DesignateTimeOfEnd = designateEnd;
				data.EstimatedTimeOfArrival = estimatedArrival;
				data.EstimatedTimeOfDeparture = estimatedDeparture;
				data.ResultsTimeOfArrival = resultArrival;
				data.ResultsCommentOfArrival = resultArrivalCommentArrival;
				data.ResultsLatitudeOfArrival = String.valueOf(0.0);
				data.ResultsLongitudeOfArrival = String.valueOf(0.0);
				data.ResultsTimeOfDeparture = resultStarting;
				data.ResultsCommentOfDeparture = resultStartingCommentDeparture;
				data.ResultsLongitudeOfDeparture = String.valueOf(0.0);
				data.ResultsLatitudeOfDeparture = String.valueOf(0.0);
				data.Note = note;
				data.PaymentMethod = paymentMethod;
				data.SettlementAmount = Long.parseLong(settlementAmount);
				data.RecoveryType = recoveryType;
				if(mSchedule.RegistState.equals("0")
					|| mSchedule.RegistState.equals("1")){
					// Stored states "0" and "1" are both sent as "1", while "2" and "3" are sent
					// unchanged. Any other stored value leaves RegistState at the RequestData
					// default.
					data.RegistState = "1";
				}else if(mSchedule.RegistState.equals("2")){
					data.RegistState = "2";
				}else if(mSchedule.RegistState.equals("3")){
					data.RegistState = "3";
				}
				// The same change flags as the other send methods.
				data.ChangeOrderFlag = "0";
				data.ChangeInputFlag = "1";
				data.ChangePositionFlag = "0";
				listData.add(data);
				
				// 送信実行
				UploadSchedule uploadSchedule = new UploadSchedule(AppSettings.WebServiceUrl(),AppSettings.PlsKey());
				 
				// 送信データを更新
				LOG.ProcessLog(TAG, "送信データ更新（編集）", "","");
				// The local record is updated before the upload, so the edit stays on the device
				// even when the upload fails.
				uploadSchedule.UpdateEdit(getApplicationContext(), listData);
				
				// 送信実行
				LOG.ProcessLog(TAG, "WEBサービス呼び出し","","");
				
				// Sends the same single-record list that was just written locally.
				UploadSchedule.Response response = uploadSchedule.Execute(listData);
				
				// エラーチェック
				if(response == null
						|| !response.ResultCode.equals("0")){
					// A null response or any code other than "0" and "13" returns true: the screen
					// closes as saved, relying on the local update above. Code "13" downloads the
					// business date's schedule again instead.
					if(response == null
						|| !response.ResultCode.equals("13")){
						// This return skips UpdateSent and the location refresh.
						return true;
					}
					// Reached only for ResultCode "13".
					LOG.ProcessLog(TAG, "WEBサービス呼び出し","","");
					// スケジュールデータの最新化
					if (!ComSchedule.downloadSchedule(getApplicationContext(), mBusinessDate)) {
						// A failed download returns false with MessageCode still empty.
						return false;
					}
					
					// After a successful download the screen shows this message; its OK handler
					// returns to the caller with the schedule-list request code.
					MessageCode = "PD00A05001I";
					return false;
				}
				
				LOG.ProcessLog(TAG, "送信データ更新（編集）", "","");
				// Marks the local record using both the sent list and the rows the server
				// returned.
				uploadSchedule.UpdateSent(getApplicationContext(), listData, response.SCHEDULE);
				
				// 地点情報更新
				if(!TextUtils.isEmpty(locationId)){
					// 地点情報更新
					DownloadLocation(locationId);
				}
				// The location refresh above runs only when the upload succeeded with code "0".
				return true;
				
			}catch(Exception e){
				// エラー
				throw e;
			}
		}
		
	
    	/**
    	 * 地点情報の更新処理を呼び出します。<br>
    	 * 地点IDより地点情報を取得し、端末内に登録します。<br>
    	 * 
    	 * @param PK_locationId		地点ID
    	 * @return					true or false  true:正常終了　false:異常終了
    	 */
	    private boolean DownloadLocation(String PK_locationId) {
	    	
	    	// Fetches one location by ID from the web service and stores it on the device. It
	    	// returns false on a null response, a non-"0" code, an empty list or any exception.
	    	try{
	    		// 地点IDより地点情報を取得し更新
	    		
	    		DownloadLocation downloadLocation = new DownloadLocation(AppSettings.WebServiceUrl(),AppSettings.PlsKey());
	    		
	    		// The second argument is passed as an empty string.
	    		DownloadLocation.Response response = downloadLocation.Execute(PK_locationId,"");
	    		
	    		// 地点情報が取得できた場合は登録処理を続ける
	    		if(response == null
							|| !response.ResultCode.equals("0")){
	    			return false;
	    		}
	    		
		    	// A successful call with no location rows stores nothing and returns false.
		    	if(response.LOCATION == null || 
		    	   response.LOCATION.size() <= 0){
		    		return false;
		    	}
		    	
		    	//　端末内の地点データを更新
		    	downloadLocation.Insert(getApplicationContext(), response.LOCATION);
		    	
	    	}catch(Exception e){
	    		//エラー
	    		return false;
	    	}
	    	// True only after the rows have been inserted locally.
	    	return true;
	    }
		
	}
	
	
	/**
	 * スケジュールデータ格納クラス
	 */
	public class ScheduleData {
		/**
		 * Holds one schedule row. Only asyncInitializing assigns mSchedule; onActivityResult then
		 * updates its WorkingHours, and the picker and edit save paths read it.
		 */
		String BusinessDate = null;
		String ScheduleNo = null;
		String Order = null;
		/**
		 * LocationId and LocationName default to empty strings, while the other text fields
		 * default to null.
		 */
		String LocationId = "";
		String LocationName = "";
		/**
		 * Stays 0 for new and unplanned entries until a location is chosen through search; the
		 * departure auto-fill adds this value.
		 */
		Integer WorkingHours = 0;
		String ResultStatusNo = null;
		String DesignateTimeOfStart = null;
		String DesignateTimeOfEnd = null;
		String EstimatedTimeOfArrival = null;
		String EstimatedTimeOfDeparture = null;
		String ResultsTimeOfArrival = null;
		String ResultsCommentOfArrival = null;
		String ResultsTimeOfDeparture = null;
		String ResultsCommentOfDeparture = null;
		String Note = null;
		String PaymentMethod = null;
		/**
		 * The amount is a primitive long, so a missing row leaves it at 0.
		 */
		long SettlementAmount = 0;
		String RecoveryType = null;
		String RegistState = null;
		
	}
	
}
