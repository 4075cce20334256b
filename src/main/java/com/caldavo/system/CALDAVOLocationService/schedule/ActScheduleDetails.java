/*
 * Shows one schedule stop in a tab host. There is an info tab, a map tab when mUserMode is 0, and
 * four toggle buttons for result statuses "1" to "4". A press, after an optional comment dialog,
 * runs asyncSendResultStatusNo: it stores and sends the status, then re-reads the current schedule
 * for "1" or downloads and loads the next one by Order. A status pushed through BaseActivity's
 * listener takes the same route in asyncReceiveStatus, after waiting on ResultStatusSendRunFlag.
 * Loaded rows sit in public static fields, and finished tasks switch tabs or call infoTabListener
 * or mapTabListener. Other tasks upload and delete attached images through ComImage.
 */
package com.caldavo.system.CALDAVOLocationService.schedule;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ELTEVAN.tracking.lib.DeviceLocation;
import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ActivityTransition;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.ComMessage;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress2;
import com.caldavo.system.CALDAVOLocationService.common.message.OnDialogClickListener;
import com.caldavo.system.CALDAVOLocationService.image.ComImage;
import com.caldavo.system.CALDAVOLocationService.image.DlgInputImageTitle;
import com.caldavo.system.CALDAVOLocationService.image.ShootImage;
import com.caldavo.system.CALDAVOLocationService.image.UploadImagefile;
import com.caldavo.system.CALDAVOLocationService.location.LocationApi;
import com.caldavo.system.CALDAVOLocationService.location.TerminalLocation;
import com.caldavo.system.CALDAVOLocationService.receiver.SerSendTempStore;
import com.caldavo.system.CALDAVOLocationService.schedule.dialog.DlgInputResultComment;
import com.caldavo.system.CALDAVOLocationService.serverapi.DeleteScheduleAttach;
import com.caldavo.system.CALDAVOLocationService.serverapi.SendResultStatus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.TextUtils;

/**
 * スケジュール詳細画面を表すActivityクラスです.
 */
public class ActScheduleDetails extends BaseActivity implements OnDialogClickListener, View.OnClickListener, TabHost.OnTabChangeListener, ComActionbar.OnActionbarClickListener, DlgInputImageTitle.OnInputImageTitleDialogClickListener
{
	/**
	 * Static, so every instance shares it. It is true from just before asyncSendResultStatusNo is
	 * started until that task's onPostExecute finally block, or a failing onPreExecute, clears it.
	 * onReceiveStatus polls it so a pushed status is not applied while a manual send is still
	 * running.
	 */
	private static boolean ResultStatusSendRunFlag;				//実績ステータスNO更新スレッド実行中フラグ
	/**
	 * Within this class it is only ever set to false, by onCreate and by the next-schedule
	 * branches, and it is read only through the static accessors below.
	 */
	private static boolean mInitialStartUp;						//初期表示時起動有無フラグ
	
	/**
	 * The tags double as the keys compared in onTabChanged, so a tag added to the tab host also
	 * needs a branch there.
	 */
	private final String TAB_TAG_INFO = "Info";
	private final String TAB_TAG_MAP = "Map";
	
	/**
	 * Holds the fully qualified class name of the fragment last placed by onTabChanged, not the
	 * tab tag. Both post-execute handlers compare it with the FrgScheduleDetailsInfo or
	 * FrgScheduleDetailsMap class name to choose between switching tabs and notifying a listener.
	 * It stays null until onTabChanged first runs.
	 */
	public String DispTabName;													//表示中のタブ名

	/** 業務日 */
	public String mBusinessDate = null;
	/** スケジュールNo */
	public String mScheduleNo = null;
	
	/**
	 * Read from the "UserMode" extra, 0 when absent. Mode 0 gets the map tab and the status
	 * buttons. Any other value drops the map tab and hides grp_result_status in onCreate, and
	 * setLayout also hides the buttons themselves for 1.
	 */
	public Integer mUserMode = 0;
	/**
	 * The "" start value is overwritten by getStringExtra, which gives null when the extra is
	 * missing.
	 */
	public String mOtherUserId = ""; 
	
	String mWorkingDateTime;
	
	/**
	 * 進捗ダイアログ
	 */
	public static DlgProgress2 mProgressDialog = new DlgProgress2();
	
	/** スケジュールデータクラス(詳細用) */
	public static ScheduleData mSchedule = null;
	/** リスト表示データ(スケジュール明細) */
	public static ArrayList<ScheduleItemData> mScheduleItem = new ArrayList<ActScheduleDetails.ScheduleItemData>();
	/** リスト表示データ(スケジュール添付ファイル) */
	public static ArrayList<ScheduleFileAttachItemData> mScheduleFileAttachItem = new ArrayList<ActScheduleDetails.ScheduleFileAttachItemData>();
	
	/**
	 * スケジュール詳細データクラスです.
	 */
	public class ScheduleData
	{
		String BusinessDate;
		String ScheduleNo;
		String LocationId;
		String LocationName;
		/**
		 * Stays 0 until a row is loaded. The query also yields 0 through IFNULL when the schedule
		 * has no matching M_LOCATION row.
		 */
		int MatchingLevel = 0;
		/**
		 * Compared against "1" to "4" by setLayout and setResultStatusToggleButtonChecked. Any
		 * other value unchecks every button, and null makes those equals calls throw.
		 */
		String ResultStatusNo;
		/**
		 * Position within the business date; getNextScheduleNo picks the smallest Order strictly
		 * greater than this schedule's.
		 */
		int Order;
		String DesignateTimeOfStart;
		String DesignateTimeOfEnd;
		String EstimatedTimeOfArrival;
		String EstimatedTimeOfDeparture;
		String ResultsTimeOfArrival;
		String ResultsTimeOfDeparture;
		String ScheduleNote;
		String LocationNote;
		/**
		 * Latitude through ParkLongitude come from M_LOCATION and fall back to 0 through IFNULL
		 * when the schedule has no location row.
		 */
		double Latitude;
		double Longitude;
		double ParkLatitude;
		double ParkLongitude;
		/**
		 * The three payment fields are read straight from T_SCHEDULE with no IFNULL, so they keep
		 * whatever the row holds, including null.
		 */
		String PaymentMethod = null;
		long SettlementAmount = 0;
		String RecoveryType = null;
	}
	/**
	 * スケジュール明細データクラスです.
	 */
	public class ScheduleItemData
	{
		/**
		 * One row of T_SCHEDULE_ITEM or its other-user table whose RegistState is not "3"; every
		 * value is kept as the string read from the cursor.
		 */
		String BusinessDate = null;
		String ScheduleNo = null;
		String ManagementNo = null;
		String WorkType = null;
		String ItemName = null;
		String Mount = null;
		String CompletionFlag = null;
	}
	/**
	 * スケジュール添付ファイルデータクラスです.
	 */
	public class ScheduleFileAttachItemData
	{
		/**
		 * One row of T_SCHEDULE_FILE_ATTACH or its other-user table, listed in the table's Sort
		 * order; only FileAttachname and Url are public.
		 */
		String BusinessDate = null;
		String ScheduleNo = null;
		String FileNo = null;
		String FileTypeName = null;
		String FileTitle = null;
		public String FileAttachname = null;
		String MimeType = null;
		String SourceFolder = null;
		String TargetFolder = null;
		public String Url = null;
	}

	/** 地点端末間ルート一覧データクラス */
	public class MapRouteData
	{
		double Latitude;		
		double Longitude;
		int Meter;
		int Sec;
		String Flag;
	}
	/** 地点端末間添付一覧データクラス */
	public class MapAttachData
	{
		int ImageNo;				
		String AttachFilename;
		String ImageTitle;
		String PhotographyDatetime;
		double Latitude;
		double Longitude;
	}

	/**
	 * Both lists start empty and belong to each activity instance, unlike the static schedule
	 * lists above.
	 */
	public ArrayList<MapRouteData> MapRouteListData = new ArrayList<MapRouteData>();		//地点端末間ルート一覧情報
	public ArrayList<MapAttachData> MapAttachListData = new ArrayList<MapAttachData>();	//地点端末間添付一覧情報
	
	/**
	 * The post-execute handlers call onNextSchedule after mSchedule and the static lists have been
	 * replaced, and only when the info fragment is the one shown.
	 */
	public interface OnInfoTabNotificationListener
	{
		public void onNextSchedule();
	}
	/**
	 * Called without a null check, so it must be assigned before a status result reaches an
	 * info-tab branch.
	 */
	public OnInfoTabNotificationListener infoTabListener = null;
	/**
	 * Same contract for the map tab; it is called only when ScheduleInitialScreen is "2" and the
	 * map fragment is shown.
	 */
	public interface OnMapTabNotificationListener
	{
		public void onNextSchedule();
	}
	/**
	 * Also called without a null check.
	 */
	public OnMapTabNotificationListener mapTabListener = null;

	/**
	 * Static accessor pair for mInitialStartUp, usable without a reference to the activity.
	 */
	public static boolean isInitialStartUp() {
		return mInitialStartUp;
	}
	public static void setInitialStartUp(boolean isInitialStartUp) {
		mInitialStartUp = isInitialStartUp;
	}

	/**
	 * onOKClick passes this to asyncDeleteImageList when the PD00A08102Q dialog is confirmed, so
	 * it must hold the image number before that dialog is answered.
	 */
	public int DeleteImageNo = 0;				//削除画像No
	/**
	 * When true, pressing OK on alert PD00A00010W finishes this activity; when false, onOKClick
	 * does nothing further for that code.
	 */
	public boolean InitializeError = false;		//初期化エラーに遷移したか

	/**
	 * Only stored and returned here. The setter takes a Boolean, so passing null throws
	 * NullPointerException on unboxing.
	 */
	private boolean mFileAttachDLFlag = false;	//スケジュール添付ファイルダウンロードフラグ
	public void setFileAttachDownLoadFlag(Boolean flg){
		mFileAttachDLFlag = flg;
	}
	public boolean getFileAttachDownLoadFlag(){
		return mFileAttachDLFlag;
	}
	
	/**
	 * Same shape as the attachment flag, including the unboxing throw on null.
	 */
	private boolean mDLFlag = false;		//地点情報ダウンロードフラグ
	public void setDownLoadFlag(Boolean flg){
		mDLFlag = flg;
	}
	public boolean getDownLoadFlag(){
		return mDLFlag;
	}
	/**
	 * <pre>
	 * アクティビティの生成時に呼び出されます.
	 * </pre>
	 * 
	 * @param savedInstanceState 保存されたインスタンス状態
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Everything runs in one try. An exception part way through is only logged and leaves the
		// screen with whatever had been set up by then.
		try
		{
			// Assigned before super.onCreate, so any use of these during the base onCreate sees
			// this screen's values.
			TAG = ActScheduleDetails.class.getSimpleName();
			SCREEN_ID = "PLSA05020";
			SCREEN_TYPE = "SUB";
			super.onCreate(savedInstanceState);
			LOG.ProcessLog(TAG, "メモリ", "", ComOther.getMemoryInfo(this));

			//業務日の取得
			mBusinessDate = getIntent().getStringExtra("BusinessDate");
			//スケジュールNoの取得
			mScheduleNo = getIntent().getStringExtra("ScheduleNo");
			
			// 0 when the extra is absent, which selects the own-schedule layout.
			mUserMode = getIntent().getIntExtra("UserMode", 0);
			mOtherUserId = getIntent().getStringExtra("OtherUserId");

			LOG.ProcessLog(TAG, "初期処理", "", "BusinessDate" + mBusinessDate + ", ScheduleNo=" +mScheduleNo);
			
			// アクションバーを生成する
			Actionbar = new ComActionbar(this, "1");
			
			// Shown before the layout is set; onCreate itself does not close it.
			mProgressDialog.show(this, "", "PD00A00002I", "", "");
			
			// Mode 0 sets the layout resource directly. Other modes inflate it by hand first, so
			// grp_result_status is already hidden when the view becomes the content.
			if(mUserMode == 0){
				//画面を設定する
				setContentView(R.layout.act_schedule_details);
			}
			else{
				LayoutInflater inflater = (LayoutInflater)getSystemService(
						LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.act_schedule_details, null,
						false);
				LinearLayout resultStatusGroup = (LinearLayout) view.findViewById(R.id.grp_result_status);
				resultStatusGroup.setVisibility(View.GONE);
				
				setContentView(view);
				
			}
			
	          // TabHostの生成
	        TabHost tabs = (TabHost)findViewById(android.R.id.tabhost);
	        // Required before addTab because the TabHost is looked up by id rather than supplied
	        // by a TabActivity.
	        tabs.setup();
	        
	        // TabHostにタブを追加(スケジュール詳細情報・スケジュール詳細地図)
	        TabHost.TabSpec spec = tabs.newTabSpec(TAB_TAG_INFO);
	        spec.setIndicator(getString(R.string.ScheduleDetails_TabNameDetails));
	        // ContentFactory only returns empty placeholder views; the visible content is the
	        // fragment that onTabChanged puts into tab_FragmentView.
	        spec.setContent(new ContentFactory(this));
	        tabs.addTab(spec);
	        
	        // Only mode 0 gets the second tab, so tab index 1 exists only in that mode; the
	        // handlers that call setCurrentTab(1) rely on this.
	        if(mUserMode == 0){
		        spec = tabs.newTabSpec(TAB_TAG_MAP);
		        spec.setIndicator(getString(R.string.ScheduleDetails_TabNameMap));
		        spec.setContent(new ContentFactory(this));
		        tabs.addTab(spec);
	        }
	        
	        // 各タブビューを黒文字化
	        for (int i=0; i<tabs.getTabWidget().getChildCount(); i++) {
	          // Restyles each tab indicator: text size from tab_font_size in pixels, black text,
	          // and the tab_scheduledetails background.
	          View view  = tabs.getTabWidget().getChildAt(i);
	          TextView tv = (TextView) view.findViewById(android.R.id.title);
	          tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tab_font_size));
	          tv.setTextColor(Color.BLACK);
	          view.setBackgroundResource(R.drawable.tab_scheduledetails);
	        }
			
	        // An empty holder whose strings, including ResultStatusNo and LocationName, stay null
	        // until a loader replaces mSchedule. Calling setLayout or the string overload of
	        // setResultStatusToggleButtonChecked before that would throw.
	        mSchedule = new ScheduleData();
	        
	        // Cleared on every creation of this screen.
	        setInitialStartUp(false);
	        
	        if(mUserMode == 0){
		        // "1" opens the info tab and "2" the map tab. For any other value neither branch
		        // runs, and onCreate places no fragment.
		        if(AppSettings.ScheduleInitialScreen().equals("1"))
		        {
		        	//初期表示で詳細タブを表示する
		        	onTabChanged(TAB_TAG_INFO);
		        }
		        else if(AppSettings.ScheduleInitialScreen().equals("2"))
		        {
		        	//初期表示で地図タブを表示する
		        	onTabChanged(TAB_TAG_MAP);
		        }
		        // Attached after the initial onTabChanged call, so the setCurrentTabByTag inside
		        // that call cannot trigger a nested second replacement. Later tab presses and the
		        // handlers' setCurrentTab calls reach onTabChanged through this listener.
		        tabs.setOnTabChangedListener(this);
	        }else{
	        	// Non-zero modes always start on the info tab and never get the tab-change
	        	// listener, since they have a single tab.
	        	onTabChanged(TAB_TAG_INFO);
	        	// The action bar is recolored for these modes only.
	        	Actionbar.setBackGroundColor(Color.parseColor("#FAC8FA"));
	        
	        }
		}
		catch(Exception exception)
		{
			LOG.ErrorLog(TAG, "初期処理", exception);
		}
	}
	
	/**
	 * <pre>
	 * アクティビティが再開された時に呼び出されます.
	 * </pre>
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
       	
       	//ステータス受信時の呼び出しをListenerに登録する
		setReceiveStatusListener(listener);
	}
	@Override
    public void onAttachedToWindow() {
         super.onAttachedToWindow();
    }
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * <pre>
	 * アクティビティが破棄される時に呼び出されます.
	 * </pre>
	 */
	@Override
	protected void onDestroy(){
		try {
			super.onDestroy();
			LOG.ProcessLog(TAG, "画面破棄", "", "Viewのクリンアップ");
			// Runs after super.onDestroy on the root layout lay_scheduleDetails; an exception here
			// is only logged.
			ComOther.cleanupView(findViewById( R.id.lay_scheduleDetails ));	
		} catch (Exception exception) {
			LOG.ErrorLog(TAG, "画面破棄", exception);
		}
	}
	/**
	 * <pre>
	 * キーが押下された時に呼び出されます.
	 * </pre>
	 * 
	 * @param keyCode キーコード
	 * @param event キーイベント
	 * @return イベントを処理した場合は true、処理していない場合は false
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 実績ステータスをトグルボタンで選択設定します.
	 * @param view 選択設定するビュー
	 * @throws Exception
	 */
	private void setResultStatusToggleButtonChecked(View view) throws Exception
	{
		try
		{
			ViewGroup resultStatusGroup = (ViewGroup) ActScheduleDetails.this.findViewById(R.id.grp_result_status);
			
			// Works like a radio group: every ToggleButton child is unchecked except the one that
			// is the very same object as view. Non-toggle children are skipped, and a view that is
			// not one of these children leaves every button unchecked.
			for(int idx = 0; idx < resultStatusGroup.getChildCount(); idx++)
			{
				if(resultStatusGroup.getChildAt(idx) instanceof ToggleButton)
				{
					if(resultStatusGroup.getChildAt(idx) == view)
					{
						((ToggleButton) resultStatusGroup.getChildAt(idx)).setChecked(true);
					}
					else
					{
						((ToggleButton) resultStatusGroup.getChildAt(idx)).setChecked(false);
					}
				}
			}
		}
		catch(Exception exception)
		{
			// Rethrown unchanged, so the caller's own catch handles the failure.
			throw exception;
		}
	}
	
	/**
	 * 実績ステータスをスケジュールデータに合わせて選択設定します.
	 * @param ResultStatusNo 実績ステータス
	 * @throws Exception
	 */
	public void setResultStatusToggleButtonChecked(String ResultStatusNo) throws Exception
	{
		try
		{
			ViewGroup resultStatusGroup = (ViewGroup) ActScheduleDetails.this.findViewById(R.id.grp_result_status);
			// Maps status to button by id: "1" Arrive, "2" Starting, "3" Cancel, "4" Absence. For
			// "2", only btn_Starting ends up checked. An unknown value unchecks all four, and null
			// throws at the first equals.
			for(int idx = 0; idx < resultStatusGroup.getChildCount(); idx++)
			{
				if(resultStatusGroup.getChildAt(idx) instanceof ToggleButton)
				{
					switch(resultStatusGroup.getChildAt(idx).getId())
					{
					case R.id.btn_Arrive:
						if(ResultStatusNo.equals("1"))
						{
							((ToggleButton) resultStatusGroup.getChildAt(idx)).setChecked(true);
						}
						else
						{
							((ToggleButton) resultStatusGroup.getChildAt(idx)).setChecked(false);
						}
						break;
					case R.id.btn_Starting:
						if(ResultStatusNo.equals("2"))
						{
							((ToggleButton) resultStatusGroup.getChildAt(idx)).setChecked(true);
						}
						else
						{
							((ToggleButton) resultStatusGroup.getChildAt(idx)).setChecked(false);
						}
						break;
					case R.id.btn_Cancel:
						if(ResultStatusNo.equals("3"))
						{
							((ToggleButton) resultStatusGroup.getChildAt(idx)).setChecked(true);
						}
						else
						{
							((ToggleButton) resultStatusGroup.getChildAt(idx)).setChecked(false);
						}
						break;
					case R.id.btn_Absence:
						if(ResultStatusNo.equals("4"))
						{
							((ToggleButton) resultStatusGroup.getChildAt(idx)).setChecked(true);
						}
						else
						{
							((ToggleButton) resultStatusGroup.getChildAt(idx)).setChecked(false);
						}
						break;
					}
				}
			}
		}
		catch(Exception exception)
		{
			throw exception;
		}
	}

	/**
	 * BaseActivityの実績ステータス受信用リスナー
	 */
	ReceiveStatus listener = new ReceiveStatus() {
		
		@Override
		public void onReceiveStatus(final String status) {
			// Waits in one-second steps while a send is running, for at most 20 checks. If the
			// flag clears after about 3.5 seconds, the loop sleeps four times and waitCount ends
			// at 4. If the flag is still set at the twentieth check, the pushed status is dropped
			// with only a log entry. Interrupted sleeps are ignored.
			int waitCount = 0;
			// 実績ステータスNO更新スレッドの完了を最大20秒待機する
			while(ResultStatusSendRunFlag) {
				if(waitCount >= 20) {
					LOG.ProcessLog(TAG, "実績ステータスNO更新スレッドの完了待機終了（失敗）", "", "waitCount=" + waitCount);
					return;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				waitCount++;
			}
			// One more second of waiting before the receive task starts, even when no send was
			// running.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			LOG.ProcessLog(TAG, "実績ステータスNO更新スレッドの完了待機終了（成功）", "", "waitCount=" + waitCount);
			LOG.ProcessLog(TAG, "ステータス自動設定受信スレッドの呼び出し", "", "");
			// The raw status string is passed on untouched; asyncReceiveStatus does the parsing.
			new asyncReceiveStatus().execute(status);
		}
	};
	
	/**
	 * ステータス自動設定受信スレッド
	 */
	private class asyncReceiveStatus extends AsyncTask<String,Integer,Boolean>{
		/**
		 * Both fields carry values from doInBackground to onPostExecute; NextScheduleNo stays null
		 * when status "1" is received.
		 */
		private String ResultStatusNo = null;
		private String NextScheduleNo = null;
		@Override
		protected void onPreExecute(){
			final String METHOD_NAME = "ステータス自動設定受信スレッド";
			try{
				LOG.FunctionLog(TAG,METHOD_NAME,"","start");
				
				// 進捗ダイアログ表示
				if(!mProgressDialog.isShowing()){
					mProgressDialog.show(ActScheduleDetails.this, "", "PD00A00002I", "", "");
				}
			}catch(Exception exception){
				LOG.ErrorLog(TAG, METHOD_NAME, exception);
			}
		}
		
		/**
		 * <pre>
		 * 受信したステータスに従ってスケジュール情報を更新します.
		 * </pre>
		 * 
		 * @param params 1.受信データ
		 * @return 処理成功有無
		 */
		@Override
		protected Boolean doInBackground(String... params){
			final String METHOD_NAME = "ステータス自動設定受信スレッド";
			// The pushed string is cut at fixed positions: characters 3 to 10 are the business
			// date given to ComOther.DataFormat, 11 to 18 the schedule number, 19 the result
			// status and 20 the status number. Integer.valueOf drops leading zeros, so "00000042"
			// becomes "42". A string shorter than 21 characters or a non-numeric schedule number
			// throws, is logged below, and the task returns false.
			try{
				
				//受信データの切り取り
				String BusinessDate = ComOther.DataFormat(params[0].substring(3, 11));
				String ScheduleNo = Integer.valueOf(params[0].substring(11, 19)).toString();
				String ResultStatusNo = params[0].substring(19, 20);
				String StatusNo = params[0].substring(20, 21);
				// The activity's own fields switch to the pushed schedule from the background
				// thread, before any download has succeeded.
				mBusinessDate = BusinessDate;
				mScheduleNo = ScheduleNo;
				// Stored on the task for onPostExecute; the local variable of the same name
				// shadows the field for the rest of this method.
				this.ResultStatusNo = ResultStatusNo;
				
				LOG.ProcessLog(TAG, METHOD_NAME, "","BusinessDate=" + BusinessDate + ", ScheduleNo=" + ScheduleNo +", ResultStatusNo=" + ResultStatusNo);
				
				///////////////////データベース更新///////////////////
				//データダウンロード実行
				LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
				// The four downloads run in this order for the pushed schedule. The first one that
				// reports failure ends the task with false, which leads to alert PD00A00010W.
				if (!ComSchedule.downloadSchedule(getApplicationContext(), mBusinessDate, mScheduleNo)){
					return false;
				}
				
				//データダウンロード実行
				LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
				if (!ComSchedule.downloadScheduleFileAttachItem(getApplicationContext(), mBusinessDate, mScheduleNo)){
					return false;
				}
				
				//データダウンロード実行
				LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
				if (!ComSchedule.downloadScheduleItem(getApplicationContext(), mBusinessDate, mScheduleNo)){
					return false;
				}
				
				//データダウンロード実行
				LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
				if (!ComSchedule.downloadScheduleAttach(getApplicationContext(), mBusinessDate, mScheduleNo)){
					return false;
				}
				
				// Status "1" reloads the pushed schedule itself; any other status moves on to the
				// next schedule by Order.
				if(ResultStatusNo.equals("1")){
					///////////////////スケジュール情報を取得する///////////////////////////
					LOG.ProcessLog(TAG, "現スケジュール情報を取得する","", "");
					// getScheduleData returns null when no row matches; the LocationId check below
					// then throws, and the task returns false.
					mSchedule = getScheduleData(mBusinessDate, mScheduleNo);
					//スケジュール添付ファイル一覧取得
					mScheduleFileAttachItem = getScheduleFileAttachItemData(mBusinessDate, mScheduleNo);
				
					//スケジュール明細一覧取得
					mScheduleItem = getScheduleItemData(mBusinessDate, mScheduleNo);
					
					// The location download result is not checked. The schedule is read again
					// afterwards because getScheduleData joins M_LOCATION, so the coordinates and
					// location note pick up the downloaded row.
					if(!TextUtils.isEmpty(mSchedule.LocationId)){
						//地点情報ダウンロード
						LOG.ProcessLog(TAG, "初期表示スレッド", "", "ダウンロード（地点情報）");
						LocationApi.DownloadLocation(getApplicationContext(), mSchedule.LocationId);
						
						//スケジュール情報を再取得
						mSchedule = getScheduleData(mBusinessDate, mScheduleNo);
					}
				}else{
					// An empty string when this schedule is the last by Order, which makes
					// onPostExecute finish the activity.
					NextScheduleNo = getNextScheduleNo(mBusinessDate, mScheduleNo);
					LOG.ProcessLog(TAG, "次スケジュール情報を取得する", "","NextScheduleNo=" + NextScheduleNo);
					if(!TextUtils.isEmpty(NextScheduleNo))
					{
						//データダウンロード実行
						LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
						if (!ComSchedule.downloadSchedule(getApplicationContext(), mBusinessDate, NextScheduleNo)){
							return false;
						}
						
						//データダウンロード実行
						LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
						if (!ComSchedule.downloadScheduleFileAttachItem(getApplicationContext(), mBusinessDate, NextScheduleNo)){
							return false;
						}
						
						//データダウンロード実行
						LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
						if (!ComSchedule.downloadScheduleItem(getApplicationContext(), mBusinessDate, NextScheduleNo)){
							return false;
						}
						
						//データダウンロード実行
						LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
						if (!ComSchedule.downloadScheduleAttach(getApplicationContext(), mBusinessDate, NextScheduleNo)){
							return false;
						}
						
						///////////////////スケジュール情報を取得する///////////////////////////
						mSchedule = getScheduleData(mBusinessDate, NextScheduleNo);
						//スケジュール添付ファイル一覧取得
						mScheduleFileAttachItem = getScheduleFileAttachItemData(mBusinessDate, NextScheduleNo);
					
						//スケジュール明細一覧取得
						mScheduleItem = getScheduleItemData(mBusinessDate, NextScheduleNo);
						
						if(!TextUtils.isEmpty(mSchedule.LocationId)){
							//地点情報ダウンロード
								LOG.ProcessLog(TAG, "初期表示スレッド", "", "ダウンロード（地点情報）");
								LocationApi.DownloadLocation(getApplicationContext(), mSchedule.LocationId);
								
								//スケジュール情報を再取得
								mSchedule = getScheduleData(mBusinessDate, NextScheduleNo);
						}
					}
				}
				
				// Handed to AppSettings only after every checked download succeeded; an earlier
				// failure skips this call.
				AppSettings.StatusNo(StatusNo);
				
				return true;
			} catch (Exception exception){
				LOG.ErrorLog(TAG, METHOD_NAME, exception);
			} 
			// Reached only after an exception.
			return false;
		}
		
		/**
		 * <pre>
		 * 非同期でのステータス受信処理の終了時に呼び出されます.
		 * </pre>
		 * 
		 * @param result 処理成功有無
		 */
		@Override
		protected void onPostExecute(Boolean result){
			final String METHOD_NAME = "ステータス自動設定受信スレッド";
			try{
				///////////////////画面を更新する///////////////////
				if(result){
		        	// ResultStatusNo is assigned early in doInBackground, so it is non-null
		        	// whenever result is true.
		        	if(ResultStatusNo.equals("1"))
		        	{
		        		LOG.ProcessLog(TAG, "ステータス自動設定「到着」", "", "");
			        	
			        	//トグルボタンの実績ステータスを切り替える
		        		((ToggleButton) ActScheduleDetails.this.findViewById(R.id.btn_Arrive)).setChecked(true);
		    			((ToggleButton) ActScheduleDetails.this.findViewById(R.id.btn_Starting)).setChecked(false);
		    			((ToggleButton) ActScheduleDetails.this.findViewById(R.id.btn_Cancel)).setChecked(false);
		    			((ToggleButton) ActScheduleDetails.this.findViewById(R.id.btn_Absence)).setChecked(false);
		        		
	    				// On the map tab, DispTabName is changed first and then tab 0 is selected,
	    				// and the tab-change listener places a fresh info fragment. On the info
	    				// tab, the existing fragment is notified through infoTabListener instead.
	    				if(DispTabName.equals(FrgScheduleDetailsMap.class.getName()))
	    				{
	    					//詳細タブへ切り替える
	    					DispTabName = FrgScheduleDetailsInfo.class.getName();
	    					
	    					((TabHost) ActScheduleDetails.this.findViewById(android.R.id.tabhost)).setCurrentTab(0);
	    				}
	    				else
	    				{
	    					infoTabListener.onNextSchedule();
	    				}
	    				
	            		// 詳細画面表示ダイアログを消去
	    				LOG.ProcessLog(TAG, "プログレスダイアログの消去", "", "");
	    				mProgressDialog.close();
		        	}
		        	else
		        	{
		        		LOG.ProcessLog(TAG, "ステータス自動設定「出発」「キャンセル」「不在 」","", "");
		        		
		        		// A non-empty NextScheduleNo means mSchedule and the static lists already
		        		// hold the next schedule.
		        		if(!TextUtils.isEmpty(NextScheduleNo))
		        		{   			
		        			//トグルボタンの実績ステータス変更
		        			setResultStatusToggleButtonChecked(mSchedule.ResultStatusNo);
		        			
		        			LOG.ProcessLog(TAG, "次スケジュールNoを現スケジュールNoに設定","", "ScheduleNo(" + mScheduleNo +") = NextScheduleNo(" + NextScheduleNo +")");
		        			
		        			// The current schedule number moves on only here, after the new data
		        			// is loaded, so later sends address the new schedule.
		        			mScheduleNo = NextScheduleNo;
		    				setInitialStartUp(false);

		        			// The title takes LocationName directly, without the blank-name
		        			// placeholder that setLayout applies.
		        			ActScheduleDetails.this.Actionbar.setTitle(mSchedule.LocationName);
		    				
		                	// With initial screen "1" the info tab is the target: from the map tab
		                	// the host switches to tab 0, and on the info tab the fragment is
		                	// notified. With "2" the map tab is the target, mirrored with tab 1
		                	// and mapTabListener. Any other setting changes no tab.
		                	if(AppSettings.ScheduleInitialScreen().equals("1"))
		                	{
		                		//初期表示が詳細タブの場合
			    				if(DispTabName.equals(FrgScheduleDetailsInfo.class.getName()))
			    				{
			    					infoTabListener.onNextSchedule();
			    				}
			    				else if(DispTabName.equals(FrgScheduleDetailsMap.class.getName()))
			    				{
			    					DispTabName = FrgScheduleDetailsInfo.class.getName();
			    					
			    					((TabHost) ActScheduleDetails.this.findViewById(android.R.id.tabhost)).setCurrentTab(0);
			    				}
		                	}
		                	else if(AppSettings.ScheduleInitialScreen().equals("2"))
		                	{
		                		//初期表示が地図タブの場合
			    				if(DispTabName.equals(FrgScheduleDetailsInfo.class.getName()))
			    				{
			    					DispTabName = FrgScheduleDetailsMap.class.getName();
			    					
			    					((TabHost) ActScheduleDetails.this.findViewById(android.R.id.tabhost)).setCurrentTab(1);
			    				}
			    				else if(DispTabName.equals(FrgScheduleDetailsMap.class.getName()))
			    				{
			    					mapTabListener.onNextSchedule();
			    				}
		                	}
		        		}
		        		else
		        		{
		        			//次のデータが存在しない場合は、画面を終了する
		        			ActScheduleDetails.this.setResult(RESULT_OK);
		        			// There is no later schedule by Order, so the screen returns
		        			// RESULT_OK, closes, and applies transition type 3.
		        			ActScheduleDetails.this.finish();
		        			
							ActivityTransition.overridePendingTransition(ActScheduleDetails.this, 3);
		        			
		        			// 詳細画面表示ダイアログを消去
		    				LOG.ProcessLog(TAG, "プログレスダイアログの消去", "", "");
		    				mProgressDialog.close();
		        		}
		        	}
				}
				else{
					//データ取得異常
					LOG.ProcessLog(TAG, "プログレスダイアログの消去", "", "");
					// Any failure, including a parse error, shows alert PD00A00010W; nothing is
					// retried.
					mProgressDialog.close();

					// アラートダイアログ表示
					ComMessage.showAlertDialog(
							getApplicationContext(),
							getSupportFragmentManager(), 
							"PD00A00010W", null).show();
					
					// Returns before the end log, so only successful runs log "end".
					return;
				}
				LOG.FunctionLog(TAG, METHOD_NAME, "", "end");
				
			}catch(Exception exception){
				LOG.ErrorLog(TAG, METHOD_NAME, exception);
			}
		}
	}
	
	/**
	 * クリックリスナーを登録します.
	 */
	@Override public void onClick(View view)
	{
		final String METHOD_NAME = "ボタン押下";
		try
		{
			// Only ToggleButtons are handled. The pressed one is checked at once and the others
			// unchecked, so the choice shows before sending. A cancelled comment dialog or a
			// failed send restores the buttons from mSchedule.ResultStatusNo.
			if(view instanceof ToggleButton)
			{
				//押下されたトグルボタンのみ選択状態にする
				setResultStatusToggleButtonChecked(view);
				
				// クリックされたボタンを特定するIDフラグ
				String ResultStatusNo = "";
				//実績ステータスコメント用のダイアログタイトル
				String resultCommentTitle = "";

				// 押されたボタンが何かを判断
				switch (view.getId())
				{
					// Maps the pressed button to the status code that is sent and to the comment
					// dialog title. A toggle outside these four ids leaves both as empty strings.
					case R.id.btn_Arrive:
						LOG.ProcessLog(TAG, METHOD_NAME, "", "「到着」トグルボタン　ScheduleNo="+mSchedule.ScheduleNo + ", LocationId=" + mSchedule.LocationId);
						ResultStatusNo = "1";
						resultCommentTitle = "到着コメント";
						break;
					case R.id.btn_Starting:
						LOG.ProcessLog(TAG, METHOD_NAME, "", "「出発」トグルボタン　ScheduleNo="+mSchedule.ScheduleNo + ", LocationId=" + mSchedule.LocationId);
						ResultStatusNo = "2";
						resultCommentTitle = "出発コメント";
						break;
					case R.id.btn_Cancel:
						LOG.ProcessLog(TAG, METHOD_NAME, "", "「キャンセル」トグルボタン　ScheduleNo="+mSchedule.ScheduleNo + ", LocationId=" + mSchedule.LocationId);
						ResultStatusNo = "3";
						resultCommentTitle = "キャンセルコメント";
						break;
					case R.id.btn_Absence:
						LOG.ProcessLog(TAG, METHOD_NAME, "", "「不在」トグルボタン　ScheduleNo="+mSchedule.ScheduleNo + ", LocationId=" + mSchedule.LocationId);
						ResultStatusNo = "4";
						resultCommentTitle = "不在コメント";
						break;
				}
				
				// Setting "1" asks for a comment first; any other value sends the status at once
				// with an empty comment.
				if(AppSettings.ResultsCommentOnOff().equals("1"))
				{
					DlgInputResultComment dialogFragment = new DlgInputResultComment();
					dialogFragment.setmTitle(resultCommentTitle);
					dialogFragment.setmResultStatusNo(ResultStatusNo);
					dialogFragment.setOnClickListener(new DlgInputResultComment.OnClickListener()
					{
						@Override public void onOkClick(String resultStatusNo, String comment)
						{
							final String METHOD_NAME = "実績コメント入力ダイアログ";
							LOG.ProcessLog(TAG, METHOD_NAME, "", "「OK」ボタン押下（"
									+ "resultStatusNo=" + resultStatusNo
									+ ", comment=" + comment
									+ "）");
							try
							{
								// フラグにTrueを設定
								ResultStatusSendRunFlag = true;
								
								// The flag is raised just before the send task starts, so a status
								// pushed meanwhile waits in onReceiveStatus until this send
								// finishes.
								new asyncSendResultStatusNo().execute(resultStatusNo, comment);
							}
							catch(Exception e)
							{
								LOG.ErrorLog(TAG, METHOD_NAME, e);
							}
						}

						@Override public void onCancelClick(String resultStatusNo)
						{
							final String METHOD_NAME = "実績コメント入力ダイアログ";
							LOG.ProcessLog(TAG, METHOD_NAME, "", "「キャンセル」ボタン押下");
							try
							{
								// Cancel sends nothing and only puts the buttons back to the
								// stored status.
								setResultStatusToggleButtonChecked(mSchedule.ResultStatusNo);
							}
							catch(Exception e)
							{
								LOG.ErrorLog(TAG, METHOD_NAME, e);
							}
						}
					});
					
					// Added to the support fragment manager under the local class name as its tag.
					dialogFragment.show(getSupportFragmentManager(), getLocalClassName());
				}
				else
				{
					// フラグにTrueを設定
					ResultStatusSendRunFlag = true;
					
					// Same order as the dialog path: the flag is raised first, then the send task
					// runs with an empty comment.
					new asyncSendResultStatusNo().execute(ResultStatusNo, "");
				}
			}
		}
		catch(Exception e)
		{
			LOG.ErrorLog(TAG, METHOD_NAME, e);
		}
	}
	
	/**
	 * アクティビティが終了した時に呼び出されます.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * <pre>
	 * タブ選択時に呼び出されます.
	 * </pre>
	 */
	@Override
	public void onTabChanged(String tabId) {
		final String METHOD_NAME = "タブ押下";
		// Called directly from onCreate for the first tab, and afterwards through the tab host
		// listener on each change.
		FragmentTransaction ft = null;

		try {
			LOG.FunctionLog(TAG, METHOD_NAME, "", "start");
			LOG.ProcessLog(TAG, METHOD_NAME, "", "tabId=" + tabId);
			
			// Fragmentの操作を行うためのFragmentTransactionを取得
			ft = this.getSupportFragmentManager().beginTransaction();

			// タブの選択位置を更新
			TabHost tabs = (TabHost) findViewById(android.R.id.tabhost);
			// Keeps the tab widget in step when called from onCreate. When the call came from the
			// listener, that tab is already current and nothing changes.
			tabs.setCurrentTabByTag(tabId);
			
			// Fragmentを設定
			Fragment newFragment = null;
			
			// Each call makes a new fragment and replaces the one in tab_FragmentView, so every
			// switch rebuilds the content, and DispTabName records which class is shown. A tag
			// matching neither constant leaves newFragment null.
			if (tabId.equals(TAB_TAG_INFO))
			{
				newFragment = new FrgScheduleDetailsInfo();
				// 今画面に表示されてるタブの名前を保管する
				DispTabName = FrgScheduleDetailsInfo.class.getName();
			}
			else if (tabId.equals(TAB_TAG_MAP))
			{
				newFragment = new FrgScheduleDetailsMap();
				DispTabName = FrgScheduleDetailsMap.class.getName();
			}
			
			ft.replace(R.id.tab_FragmentView, newFragment);
			
			// commit
			ft.commit();
			
			LOG.FunctionLog(TAG, METHOD_NAME, "", "end");
		} catch (Exception exception) {
			LOG.ErrorLog(TAG, METHOD_NAME, exception);
		}
	}
	
	/**
	 * 全てのビューを再配置します.
	 * @throws Exception
	 */
	public void setLayout() throws Exception
	{
		// Syncs the four buttons with mSchedule, routes their clicks to onClick and sets the
		// action bar title. mSchedule must already hold loaded data, since a null ResultStatusNo
		// or LocationName throws here.
		try
		{
			ToggleButton Arrive= (ToggleButton) ActScheduleDetails.this.findViewById(R.id.btn_Arrive);
			ToggleButton Starting= (ToggleButton) ActScheduleDetails.this.findViewById(R.id.btn_Starting);
			ToggleButton Cancel= (ToggleButton) ActScheduleDetails.this.findViewById(R.id.btn_Cancel);
			ToggleButton Absence = (ToggleButton) ActScheduleDetails.this.findViewById(R.id.btn_Absence);
        	
        	String ResultStatusNo = mSchedule.ResultStatusNo;
			
			// Same mapping as the string overload of setResultStatusToggleButtonChecked: "1"
			// Arrive, "2" Starting, "3" Cancel, "4" Absence, and anything else checks none.
			if (ResultStatusNo.equals("1"))
			{
				Arrive.setChecked(true);
				Starting.setChecked(false);
				Cancel.setChecked(false);
				Absence.setChecked(false);
			}
			else if (ResultStatusNo.equals("2"))
			{
				Arrive.setChecked(false);
				Starting.setChecked(true);
				Cancel.setChecked(false);
				Absence.setChecked(false);
			}
			else if (ResultStatusNo.equals("3"))
			{
				Arrive.setChecked(false);
				Starting.setChecked(false);
				Cancel.setChecked(true);
				Absence.setChecked(false);
			}
			else if (ResultStatusNo.equals("4"))
			{
				Arrive.setChecked(false);
				Starting.setChecked(false);
				Cancel.setChecked(false);
				Absence.setChecked(true);
			}
			else
			{
				Arrive.setChecked(false);
				Starting.setChecked(false);
				Cancel.setChecked(false);
				Absence.setChecked(false);
			}
			
			// 各ボタンにリスナーを設定
			Arrive.setOnClickListener(this);
			Starting.setOnClickListener(this);
			Cancel.setOnClickListener(this);
			Absence.setOnClickListener(this);
			
			// Mode 1 hides the buttons themselves; other non-zero modes already hid the whole
			// group in onCreate.
			if(mUserMode == 1){
				Arrive.setVisibility(View.GONE);
				Starting.setVisibility(View.GONE);
				Cancel.setVisibility(View.GONE);
				Absence.setVisibility(View.GONE);
			}
        	
        	String unScheduleLocName = getString(R.string.Schedule_UnSchedule_LocationName);
			// A name that is empty or only spaces is replaced by the
			// Schedule_UnSchedule_LocationName string; otherwise the untrimmed original is shown.
			String scheduleLocName = !TextUtils.isEmpty(mSchedule.LocationName.trim()) ? mSchedule.LocationName : unScheduleLocName;
        	Actionbar.showActionbar(scheduleLocName, "1", "0", "0");
		}
		catch(Exception exception)
		{
			throw exception;
		}
	}
	
	/**
	 * SQLiteDB よりスケジュールデータを取得します.
	 * 
	 * @param businessDate 業務日
	 * @param scheduleNo スケジュールNo
	 * @return スケジュールデータ
	 */
	public ScheduleData getScheduleData(String businessDate, String scheduleNo) throws Exception
	{
		// Returns null when no T_SCHEDULE row matches both keys, so callers that use the result
		// directly need a row to exist.
		ScheduleData scheduleData  = null;
		
		SQLiteDatabase sqlite = null;
		Cursor cursor = null;

		try
		{
			
			// A new helper and readable database on every call, closed in finally, so no
			// connection is kept between reads.
			ComSQLite comSQLite = new ComSQLite(getApplicationContext());
			sqlite= comSQLite.getReadableDatabase();
			
			// The LEFT OUTER JOIN keeps a schedule that has no M_LOCATION row, and IFNULL then
			// supplies 0 for the level and coordinates and '' for the location note. Order is
			// bracket-quoted because ORDER is an SQL keyword.
			String query = "SELECT\n"
					+ "    T_SCHEDULE.BusinessDate AS BusinessDate\n"
					+ ",   T_SCHEDULE.ScheduleNo AS ScheduleNo\n"
					+ ",   T_SCHEDULE.LocationId AS LocationId\n"
					+ ",   T_SCHEDULE.LocationName AS LocationName\n"
					+ ",   IFNULL(M_LOCATION.MatchingLevel,0) AS MatchingLevel\n"
					+ ",   T_SCHEDULE.[Order] AS [Order]\n"
					+ ",   T_SCHEDULE.ResultStatusNo AS ResultStatusNo\n"
					+ ",   T_SCHEDULE.EstimatedTimeOfArrival AS EstimatedTimeOfArrival\n"
					+ ",   T_SCHEDULE.EstimatedTimeOfDeparture AS EstimatedTimeOfDeparture\n"
					+ ",   T_SCHEDULE.DesignateTimeOfStart AS DesignateTimeOfStart\n"
					+ ",   T_SCHEDULE.DesignateTimeOfEnd AS DesignateTimeOfEnd\n"
					+ ",   T_SCHEDULE.ResultsTimeOfArrival AS ResultsTimeOfArrival\n"
					+ ",   T_SCHEDULE.ResultsTimeOfDeparture AS ResultsTimeOfDeparture\n"
					+ ",   T_SCHEDULE.Note AS ScheduleNote\n"
					+ ",   IFNULL(M_LOCATION.Note, '') AS LocationNote\n"
					+ ",   IFNULL(M_LOCATION.Latitude, 0) AS Latitude\n"
					+ ",   IFNULL(M_LOCATION.Longitude, 0) AS Longitude\n"
					+ ",   IFNULL(M_LOCATION.ParkLatitude, 0) AS ParkLatitude\n"
					+ ",   IFNULL(M_LOCATION.ParkLongitude, 0) AS ParkLongitude\n"
					+ ",   T_SCHEDULE.PaymentMethod\n"
					+ ",   T_SCHEDULE.SettlementAmount\n"
					+ ",   T_SCHEDULE.RecoveryType\n"
					+ "FROM\n"
					+ "    T_SCHEDULE\n"
					+ "    LEFT OUTER JOIN M_LOCATION\n"
					+ "    ON(\n"
					+ "    \tT_SCHEDULE.LocationId = M_LOCATION.LocationId\n"
					+ "    )\n"
					+ "WHERE\n"
					+ "    T_SCHEDULE.BusinessDate = ?\n"
					+ "AND T_SCHEDULE.ScheduleNo = ?";
			
			// Both keys are bound as parameters rather than built into the SQL text.
			cursor = sqlite.rawQuery(query, new String[] { businessDate, scheduleNo });
			
			// Only the first row is read, even if more than one matches.
			if (cursor.moveToFirst())
			{
				scheduleData = new ScheduleData();
				
				scheduleData.BusinessDate = cursor.getString(cursor.getColumnIndex("BusinessDate"));
				scheduleData.ScheduleNo = cursor.getString(cursor.getColumnIndex("ScheduleNo"));
				scheduleData.LocationId = cursor.getString(cursor.getColumnIndex("LocationId"));
				scheduleData.LocationName = cursor.getString(cursor.getColumnIndex("LocationName"));
				scheduleData.MatchingLevel = cursor.getInt(cursor.getColumnIndex("MatchingLevel"));
				scheduleData.ResultStatusNo = cursor.getString(cursor.getColumnIndex("ResultStatusNo"));
				// Read by the alias name "Order"; the brackets belong only to the SQL.
				scheduleData.Order = cursor.getInt(cursor.getColumnIndex("Order"));
				scheduleData.DesignateTimeOfStart = cursor.getString(cursor.getColumnIndex("DesignateTimeOfStart"));
				scheduleData.DesignateTimeOfEnd = cursor.getString(cursor.getColumnIndex("DesignateTimeOfEnd"));
				scheduleData.EstimatedTimeOfArrival = cursor.getString(cursor.getColumnIndex("EstimatedTimeOfArrival"));
				scheduleData.EstimatedTimeOfDeparture = cursor.getString(cursor.getColumnIndex("EstimatedTimeOfDeparture"));
				scheduleData.ResultsTimeOfArrival = cursor.getString(cursor.getColumnIndex("ResultsTimeOfArrival"));
				scheduleData.ResultsTimeOfDeparture = cursor.getString(cursor.getColumnIndex("ResultsTimeOfDeparture"));
				scheduleData.ScheduleNote = cursor.getString(cursor.getColumnIndex("ScheduleNote"));
				scheduleData.LocationNote = cursor.getString(cursor.getColumnIndex("LocationNote"));
				scheduleData.Latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
				scheduleData.Longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
				scheduleData.ParkLatitude = cursor.getDouble(cursor.getColumnIndex("ParkLatitude"));
				scheduleData.ParkLongitude = cursor.getDouble(cursor.getColumnIndex("ParkLongitude"));
				scheduleData.PaymentMethod = cursor.getString(cursor.getColumnIndex("PaymentMethod"));
				scheduleData.SettlementAmount = cursor.getLong(cursor.getColumnIndex("SettlementAmount"));
				scheduleData.RecoveryType = cursor.getString(cursor.getColumnIndex("RecoveryType"));

			}
			
			return scheduleData;
		}
		catch(Exception exception)
		{
			throw exception;
		}
		finally
		{
			// Runs on success and on exception alike: the cursor is closed first, then the
			// database.
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			if (sqlite != null && sqlite.isOpen())
			{
				sqlite.close();
			}
		}
	}
	
	/**
	 * SQLiteDB より指定スケジュールの添付ファイルのリストを取得します.
	 * 
	 * @param businessDate 業務日
	 * @param scheduleNo スケジュールNo
	 * @return 指定スケジュールの添付ファイルのリスト
	 */
	public ArrayList<ScheduleFileAttachItemData> getScheduleFileAttachItemData(String businessDate, String scheduleNo) throws Exception
	{
		// Returns a list that is empty when no attachment rows match. The list is created only
		// after the query ran, so a failing query propagates its exception rather than returning
		// null.
		ArrayList<ScheduleFileAttachItemData> scheduleFileAttachItemData  = null;
		
		SQLiteDatabase sqlite = null;
		Cursor cursor = null;
		
		try
		{
			ComSQLite comSQLite = new ComSQLite(getApplicationContext());
			sqlite = comSQLite.getReadableDatabase();
			
			// Rows come back in the table's Sort column order, which becomes the order of the
			// returned list.
			String query = "SELECT\n"
					+ "    BusinessDate\n"
					+ ",   ScheduleNo\n"
					+ ",   FileNo\n"
					+ ",   FileTypeName\n"
					+ ",   FileTitle\n"
					+ ",   FileAttachname\n"
					+ ",   MimeType\n"
					+ ",   SourceFolder\n"
					+ ",   TargetFolder\n"
					+ ",   Url\n"
					+ "FROM\n"
					+ "\t  T_SCHEDULE_FILE_ATTACH\n"
					+ "WHERE\n"
					+ "    BusinessDate = ?\n"
					+ "AND ScheduleNo = ?\n"
					+ "ORDER BY\n"
					+ "\t  Sort";
			
			cursor = sqlite.rawQuery(query, new String[] {businessDate, scheduleNo});
			
			scheduleFileAttachItemData = new ArrayList<ScheduleFileAttachItemData>();
			
			// A plain cursor walk: moveToFirst returns false on an empty result, so the body never
			// runs then.
			for (boolean isExist = cursor.moveToFirst();isExist; isExist = cursor.moveToNext())
			{
				ScheduleFileAttachItemData itemData = new ScheduleFileAttachItemData();
				
				itemData.BusinessDate = cursor.getString(cursor.getColumnIndex("BusinessDate"));
				itemData.ScheduleNo = cursor.getString(cursor.getColumnIndex("ScheduleNo"));
				itemData.FileNo = cursor.getString(cursor.getColumnIndex("FileNo"));
				itemData.FileTypeName = cursor.getString(cursor.getColumnIndex("FileTypeName"));
				itemData.FileTitle = cursor.getString(cursor.getColumnIndex("FileTitle"));
				itemData.FileAttachname = cursor.getString(cursor.getColumnIndex("FileAttachname"));
				itemData.MimeType = cursor.getString(cursor.getColumnIndex("MimeType"));
				itemData.SourceFolder = cursor.getString(cursor.getColumnIndex("SourceFolder"));
				itemData.TargetFolder = cursor.getString(cursor.getColumnIndex("TargetFolder"));
				itemData.Url = cursor.getString(cursor.getColumnIndex("Url"));
				
				scheduleFileAttachItemData.add(itemData);
			}
		}
		catch(Exception exception)
		{
			throw exception;
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			if (sqlite != null && sqlite.isOpen())
			{
				sqlite.close();
			}
		}
		
		return scheduleFileAttachItemData;
	}
	
	/**
	 * SQLiteDB より指定スケジュールの明細アイテムのリストを取得します.
	 * 
	 * @param businessDate 業務日
	 * @param scheduleNo スケジュールNo
	 * @return 指定スケジュールの明細アイテムのリスト
	 */
	public ArrayList<ScheduleItemData> getScheduleItemData(String businessDate, String scheduleNo) throws Exception
	{
		// Same shape as the attachment reader, over T_SCHEDULE_ITEM.
		ArrayList<ScheduleItemData> scheduleItemData  = null;
		
		SQLiteDatabase sqlite = null;
		Cursor cursor = null;
		
		try
		{
			ComSQLite comSQLite = new ComSQLite(getApplicationContext());
			sqlite = comSQLite.getReadableDatabase();
			
			// Rows whose RegistState equals the bound "3" are left out. The rest are sorted by
			// WorkType descending, then by ManagementNo ascending.
			String query = "SELECT\n"
					+ "    BusinessDate\n"
					+ ",   ScheduleNo\n"
					+ ",   ManagementNo\n"
					+ ",   WorkType\n"
					+ ",   ItemName\n"
					+ ",   Mount\n"
					+ ",   CompletionFlag\n"
					+ "FROM\n"
					+ "\t  T_SCHEDULE_ITEM\n"
					+ "WHERE\n"
					+ "    BusinessDate = ?\n"
					+ "AND ScheduleNo = ?\n"
					+ "AND RegistState != ?\n"
					+ "ORDER BY\n"
					+ "\t  WorkType DESC\n"
					+ ",\t  ManagementNo";
			
			cursor = sqlite.rawQuery(query, new String[] {businessDate, scheduleNo, "3"});
			
			scheduleItemData = new ArrayList<ScheduleItemData>();
			
			for (boolean isExist = cursor.moveToFirst();isExist; isExist = cursor.moveToNext())
			{
				ScheduleItemData itemData = new ScheduleItemData();
				
				itemData.BusinessDate = cursor.getString(cursor.getColumnIndex("BusinessDate"));
				itemData.ScheduleNo = cursor.getString(cursor.getColumnIndex("ScheduleNo"));
				itemData.ManagementNo = cursor.getString(cursor.getColumnIndex("ManagementNo"));
				itemData.WorkType = cursor.getString(cursor.getColumnIndex("WorkType"));
				itemData.ItemName = cursor.getString(cursor.getColumnIndex("ItemName"));
				itemData.Mount = cursor.getString(cursor.getColumnIndex("Mount"));
				itemData.CompletionFlag = cursor.getString(cursor.getColumnIndex("CompletionFlag"));
				
				scheduleItemData.add(itemData);
			}
		}
		catch(Exception exception)
		{
			throw exception;
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			if (sqlite != null && sqlite.isOpen())
			{
				sqlite.close();
			}
		}
		
		return scheduleItemData;
	}
	
	/**
	 * 指定した順番の基準となるスケジュールの次のスケジュールNoを取得します.
	 * 
	 * @param businessDate 業務日
	 * @param scheduleNo スケジュールNo
	 * @return 指定した順番の次のスケジュールのスケジュールNo
	 */
	private String getNextScheduleNo(String businessDate, String scheduleNo) throws Exception
	{
		// Returns "" rather than null when there is no next schedule, which is what the
		// TextUtils.isEmpty checks test.
		String nextScheduleNo = "";
        
		SQLiteDatabase sqlite = null;
		Cursor cursor = null;
		
		try
		{
			ComSQLite comSQLite = new ComSQLite(getApplicationContext());
			sqlite= comSQLite.getReadableDatabase();
			
			// The subquery finds this schedule's Order. The join keeps same-day rows with a
			// strictly greater Order, and ORDER BY with LIMIT 0, 1 takes the smallest. With Orders
			// 1, 2 and 5 and the current schedule at 2, the row with 5 wins. An unknown schedule
			// yields no rows, and rows with an equal Order are skipped.
			String query = "SELECT\n"
					+ "   *\n"
					+ "FROM\n"
					+ "    T_SCHEDULE\n"
					+ "    INNER JOIN (SELECT [Order] as TargetOrder FROM T_SCHEDULE WHERE BusinessDate = ? AND ScheduleNo = ?) TARGETORDER\n"
					+ "    ON(\n"
					+ "      T_SCHEDULE.[Order] > TARGETORDER.TargetOrder\n"
					+ "    )\n"
					+ "WHERE\n"
					+ "    T_SCHEDULE.BusinessDate = ?\n"
					+ "ORDER BY\n"
					+ "    T_SCHEDULE.[Order]\n"
					+ "LIMIT 0, 1";
			
			cursor = sqlite.rawQuery(query, new String[] { businessDate, scheduleNo, businessDate });
			
			if (cursor.moveToFirst())
			{
				// The subquery exposes only TargetOrder, so ScheduleNo here is the T_SCHEDULE
				// column.
				nextScheduleNo = cursor.getString(cursor.getColumnIndex("ScheduleNo"));
			}
		}
		catch(Exception exception)
		{
			throw exception;
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			if (sqlite != null && sqlite.isOpen())
			{
				sqlite.close();
			}
		}
		
		return nextScheduleNo;
	}

	/**
	 * SQLiteDB より他人スケジュールデータを取得します.
	 * 
	 * @param businessDate 業務日
	 * @param scheduleNo スケジュールNo
	 * @return スケジュールデータ
	 */
	public ScheduleData getOtherUserScheduleData(String businessDate, String scheduleNo) throws Exception
	{
		// Same mapping as getScheduleData, but reads T_SCHEDULE_OTHER_USER joined to the same
		// M_LOCATION table; returns null when no row matches.
		ScheduleData scheduleData  = null;
		
		SQLiteDatabase sqlite = null;
		Cursor cursor = null;

		try
		{
			
			ComSQLite comSQLite = new ComSQLite(getApplicationContext());
			sqlite= comSQLite.getReadableDatabase();
			
			String query = "SELECT\n"
					+ "    T_SCHEDULE_OTHER_USER.BusinessDate AS BusinessDate\n"
					+ ",   T_SCHEDULE_OTHER_USER.ScheduleNo AS ScheduleNo\n"
					+ ",   T_SCHEDULE_OTHER_USER.LocationId AS LocationId\n"
					+ ",   T_SCHEDULE_OTHER_USER.LocationName AS LocationName\n"
					+ ",   IFNULL(M_LOCATION.MatchingLevel,0) AS MatchingLevel\n"
					+ ",   T_SCHEDULE_OTHER_USER.[Order] AS [Order]\n"
					+ ",   T_SCHEDULE_OTHER_USER.ResultStatusNo AS ResultStatusNo\n"
					+ ",   T_SCHEDULE_OTHER_USER.EstimatedTimeOfArrival AS EstimatedTimeOfArrival\n"
					+ ",   T_SCHEDULE_OTHER_USER.EstimatedTimeOfDeparture AS EstimatedTimeOfDeparture\n"
					+ ",   T_SCHEDULE_OTHER_USER.DesignateTimeOfStart AS DesignateTimeOfStart\n"
					+ ",   T_SCHEDULE_OTHER_USER.DesignateTimeOfEnd AS DesignateTimeOfEnd\n"
					+ ",   T_SCHEDULE_OTHER_USER.ResultsTimeOfArrival AS ResultsTimeOfArrival\n"
					+ ",   T_SCHEDULE_OTHER_USER.ResultsTimeOfDeparture AS ResultsTimeOfDeparture\n"
					+ ",   T_SCHEDULE_OTHER_USER.Note AS ScheduleNote\n"
					+ ",   IFNULL(M_LOCATION.Note, '') AS LocationNote\n"
					+ ",   IFNULL(M_LOCATION.Latitude, 0) AS Latitude\n"
					+ ",   IFNULL(M_LOCATION.Longitude, 0) AS Longitude\n"
					+ ",   IFNULL(M_LOCATION.ParkLatitude, 0) AS ParkLatitude\n"
					+ ",   IFNULL(M_LOCATION.ParkLongitude, 0) AS ParkLongitude\n"
					+ ",   T_SCHEDULE_OTHER_USER.PaymentMethod\n"
					+ ",   T_SCHEDULE_OTHER_USER.SettlementAmount\n"
					+ ",   T_SCHEDULE_OTHER_USER.RecoveryType\n"
					+ "FROM\n"
					+ "    T_SCHEDULE_OTHER_USER\n"
					+ "    LEFT OUTER JOIN M_LOCATION\n"
					+ "    ON(\n"
					+ "    \tT_SCHEDULE_OTHER_USER.LocationId = M_LOCATION.LocationId\n"
					+ "    )\n"
					+ "WHERE\n"
					+ "    T_SCHEDULE_OTHER_USER.BusinessDate = ?\n"
					+ "AND T_SCHEDULE_OTHER_USER.ScheduleNo = ?";
			
			cursor = sqlite.rawQuery(query, new String[] { businessDate, scheduleNo });
			
			if (cursor.moveToFirst())
			{
				scheduleData = new ScheduleData();
				
				scheduleData.BusinessDate = cursor.getString(cursor.getColumnIndex("BusinessDate"));
				scheduleData.ScheduleNo = cursor.getString(cursor.getColumnIndex("ScheduleNo"));
				scheduleData.LocationId = cursor.getString(cursor.getColumnIndex("LocationId"));
				scheduleData.LocationName = cursor.getString(cursor.getColumnIndex("LocationName"));
				scheduleData.MatchingLevel = cursor.getInt(cursor.getColumnIndex("MatchingLevel"));
				scheduleData.ResultStatusNo = cursor.getString(cursor.getColumnIndex("ResultStatusNo"));
				scheduleData.Order = cursor.getInt(cursor.getColumnIndex("Order"));
				scheduleData.DesignateTimeOfStart = cursor.getString(cursor.getColumnIndex("DesignateTimeOfStart"));
				scheduleData.DesignateTimeOfEnd = cursor.getString(cursor.getColumnIndex("DesignateTimeOfEnd"));
				scheduleData.EstimatedTimeOfArrival = cursor.getString(cursor.getColumnIndex("EstimatedTimeOfArrival"));
				scheduleData.EstimatedTimeOfDeparture = cursor.getString(cursor.getColumnIndex("EstimatedTimeOfDeparture"));
				scheduleData.ResultsTimeOfArrival = cursor.getString(cursor.getColumnIndex("ResultsTimeOfArrival"));
				scheduleData.ResultsTimeOfDeparture = cursor.getString(cursor.getColumnIndex("ResultsTimeOfDeparture"));
				scheduleData.ScheduleNote = cursor.getString(cursor.getColumnIndex("ScheduleNote"));
				scheduleData.LocationNote = cursor.getString(cursor.getColumnIndex("LocationNote"));
				scheduleData.Latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
				scheduleData.Longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
				scheduleData.ParkLatitude = cursor.getDouble(cursor.getColumnIndex("ParkLatitude"));
				scheduleData.ParkLongitude = cursor.getDouble(cursor.getColumnIndex("ParkLongitude"));
				scheduleData.PaymentMethod = cursor.getString(cursor.getColumnIndex("PaymentMethod"));
				scheduleData.SettlementAmount = cursor.getLong(cursor.getColumnIndex("SettlementAmount"));
				scheduleData.RecoveryType = cursor.getString(cursor.getColumnIndex("RecoveryType"));

			}
			
			return scheduleData;
		}
		catch(Exception exception)
		{
			throw exception;
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			if (sqlite != null && sqlite.isOpen())
			{
				sqlite.close();
			}
		}
	}
	
	/**
	 * SQLiteDB より他人スケジュールの添付ファイルのリストを取得します.
	 * 
	 * @param businessDate 業務日
	 * @param scheduleNo スケジュールNo
	 * @return 指定スケジュールの添付ファイルのリスト
	 */
	public ArrayList<ScheduleFileAttachItemData> getOtherUserScheduleFileAttachItemData(String businessDate, String scheduleNo) throws Exception
	{
		// Same as getScheduleFileAttachItemData over T_SCHEDULE_OTHER_USER_FILE_ATTACH, giving an
		// empty list when nothing matches.
		ArrayList<ScheduleFileAttachItemData> scheduleFileAttachItemData  = null;
		
		SQLiteDatabase sqlite = null;
		Cursor cursor = null;
		
		try
		{
			ComSQLite comSQLite = new ComSQLite(getApplicationContext());
			sqlite = comSQLite.getReadableDatabase();
			
			String query = "SELECT\n"
					+ "    BusinessDate\n"
					+ ",   ScheduleNo\n"
					+ ",   FileNo\n"
					+ ",   FileTypeName\n"
					+ ",   FileTitle\n"
					+ ",   FileAttachname\n"
					+ ",   MimeType\n"
					+ ",   SourceFolder\n"
					+ ",   TargetFolder\n"
					+ ",   Url\n"
					+ "FROM\n"
					+ "\t  T_SCHEDULE_OTHER_USER_FILE_ATTACH\n"
					+ "WHERE\n"
					+ "    BusinessDate = ?\n"
					+ "AND ScheduleNo = ?\n"
					+ "ORDER BY\n"
					+ "\t  Sort";
			
			cursor = sqlite.rawQuery(query, new String[] {businessDate, scheduleNo});
			
			scheduleFileAttachItemData = new ArrayList<ScheduleFileAttachItemData>();
			
			for (boolean isExist = cursor.moveToFirst();isExist; isExist = cursor.moveToNext())
			{
				ScheduleFileAttachItemData itemData = new ScheduleFileAttachItemData();
				
				itemData.BusinessDate = cursor.getString(cursor.getColumnIndex("BusinessDate"));
				itemData.ScheduleNo = cursor.getString(cursor.getColumnIndex("ScheduleNo"));
				itemData.FileNo = cursor.getString(cursor.getColumnIndex("FileNo"));
				itemData.FileTypeName = cursor.getString(cursor.getColumnIndex("FileTypeName"));
				itemData.FileTitle = cursor.getString(cursor.getColumnIndex("FileTitle"));
				itemData.FileAttachname = cursor.getString(cursor.getColumnIndex("FileAttachname"));
				itemData.MimeType = cursor.getString(cursor.getColumnIndex("MimeType"));
				itemData.SourceFolder = cursor.getString(cursor.getColumnIndex("SourceFolder"));
				itemData.TargetFolder = cursor.getString(cursor.getColumnIndex("TargetFolder"));
				itemData.Url = cursor.getString(cursor.getColumnIndex("Url"));
				
				scheduleFileAttachItemData.add(itemData);
			}
		}
		catch(Exception exception)
		{
			throw exception;
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			if (sqlite != null && sqlite.isOpen())
			{
				sqlite.close();
			}
		}
		
		return scheduleFileAttachItemData;
	}
	
	/**
	 * SQLiteDB より他人スケジュールの明細アイテムのリストを取得します.
	 * 
	 * @param businessDate 業務日
	 * @param scheduleNo スケジュールNo
	 * @return 指定スケジュールの明細アイテムのリスト
	 */
	public ArrayList<ScheduleItemData> getOtherUserScheduleItemData(String businessDate, String scheduleNo) throws Exception
	{
		// Same RegistState filter and sort as getScheduleItemData, over
		// T_SCHEDULE_OTHER_USER_ITEM.
		ArrayList<ScheduleItemData> scheduleItemData  = null;
		
		SQLiteDatabase sqlite = null;
		Cursor cursor = null;
		
		try
		{
			ComSQLite comSQLite = new ComSQLite(getApplicationContext());
			sqlite = comSQLite.getReadableDatabase();
			
			String query = "SELECT\n"
					+ "    BusinessDate\n"
					+ ",   ScheduleNo\n"
					+ ",   ManagementNo\n"
					+ ",   WorkType\n"
					+ ",   ItemName\n"
					+ ",   Mount\n"
					+ ",   CompletionFlag\n"
					+ "FROM\n"
					+ "\t  T_SCHEDULE_OTHER_USER_ITEM\n"
					+ "WHERE\n"
					+ "    BusinessDate = ?\n"
					+ "AND ScheduleNo = ?\n"
					+ "AND RegistState != ?\n"
					+ "ORDER BY\n"
					+ "\t  WorkType DESC\n"
					+ ",\t  ManagementNo";
			
			cursor = sqlite.rawQuery(query, new String[] {businessDate, scheduleNo, "3"});
			
			scheduleItemData = new ArrayList<ScheduleItemData>();
			
			for (boolean isExist = cursor.moveToFirst();isExist; isExist = cursor.moveToNext())
			{
				ScheduleItemData itemData = new ScheduleItemData();
				
				itemData.BusinessDate = cursor.getString(cursor.getColumnIndex("BusinessDate"));
				itemData.ScheduleNo = cursor.getString(cursor.getColumnIndex("ScheduleNo"));
				itemData.ManagementNo = cursor.getString(cursor.getColumnIndex("ManagementNo"));
				itemData.WorkType = cursor.getString(cursor.getColumnIndex("WorkType"));
				itemData.ItemName = cursor.getString(cursor.getColumnIndex("ItemName"));
				itemData.Mount = cursor.getString(cursor.getColumnIndex("Mount"));
				itemData.CompletionFlag = cursor.getString(cursor.getColumnIndex("CompletionFlag"));
				
				scheduleItemData.add(itemData);
			}
		}
		catch(Exception exception)
		{
			throw exception;
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			if (sqlite != null && sqlite.isOpen())
			{
				sqlite.close();
			}
		}
		
		return scheduleItemData;
	}

	/**
	 * 指定した順番の基準となる他人スケジュールの次のスケジュールNoを取得します.
	 * 
	 * @param businessDate 業務日
	 * @param scheduleNo スケジュールNo
	 * @return 指定した順番の次のスケジュールのスケジュールNo
	 */
	private String getNextOtherUserScheduleNo(String businessDate, String scheduleNo) throws Exception
	{
		// Same next-by-Order lookup as getNextScheduleNo, confined to T_SCHEDULE_OTHER_USER;
		// returns "" when none is later.
		String nextScheduleNo = "";
        
		SQLiteDatabase sqlite = null;
		Cursor cursor = null;
		
		try
		{
			ComSQLite comSQLite = new ComSQLite(getApplicationContext());
			sqlite= comSQLite.getReadableDatabase();
			
			String query = "SELECT\n"
					+ "   *\n"
					+ "FROM\n"
					+ "    T_SCHEDULE_OTHER_USER\n"
					+ "    INNER JOIN (SELECT [Order] as TargetOrder FROM T_SCHEDULE_OTHER_USER WHERE BusinessDate = ? AND ScheduleNo = ?) TARGETORDER\n"
					+ "    ON(\n"
					+ "      T_SCHEDULE_OTHER_USER.[Order] > TARGETORDER.TargetOrder\n"
					+ "    )\n"
					+ "WHERE\n"
					+ "    T_SCHEDULE_OTHER_USER.BusinessDate = ?\n"
					+ "ORDER BY\n"
					+ "    T_SCHEDULE_OTHER_USER.[Order]\n"
					+ "LIMIT 0, 1";
			
			cursor = sqlite.rawQuery(query, new String[] { businessDate, scheduleNo, businessDate });
			
			if (cursor.moveToFirst())
			{
				nextScheduleNo = cursor.getString(cursor.getColumnIndex("ScheduleNo"));
			}
		}
		catch(Exception exception)
		{
			throw exception;
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			if (sqlite != null && sqlite.isOpen())
			{
				sqlite.close();
			}
		}
		
		return nextScheduleNo;
	}

	/**
	 * 実績ステータス送信処理スレッドシーケンスを実施します.
	 */
	private class asyncSendResultStatusNo extends AsyncTask<String, Void, Boolean>
	{
		/**
		 * The alert shown on failure. WebSvcSendResultStatusNo replaces it with PD00A05001I when
		 * the server replies "13", and onOKClick finishes the activity for that code.
		 */
		private String MessageCode = "PD00A00010W";
		private String ResultStatusNo = null;
		private String Comment = null;
		private String statusNo = null;
		/**
		 * Stays null for status "1", and holds "" when no later schedule exists.
		 */
		private String NextScheduleNo = null;
		
		/**
		 * 処理前処理を実施します.
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override protected void onPreExecute()
		{
			final String METHOD_NAME = "実績ステータスNO更新スレッド";
			try
			{
				LOG.FunctionLog(TAG, METHOD_NAME, "", "start");
				
				// 進捗ダイアログ表示
				if(!mProgressDialog.isShowing())
				{
					mProgressDialog.show(ActScheduleDetails.this, "", "PD00A00002I", "", "");
				}
			}
			catch(Exception e)
			{
				// If showing the dialog fails, the flag is already cleared here; doInBackground
				// still runs afterwards.
				LOG.ErrorLog(TAG, METHOD_NAME, e);
				LOG.ProcessLog(TAG, "実績ステータスNO更新スレッド終了", "", "");
				ResultStatusSendRunFlag = false;
			}
		}
		
		/**
		 * 処理を実施します.
		 */
		@Override protected Boolean doInBackground(String... params)
		{
			final String METHOD_NAME = "実績ステータスNO更新スレッド";
			try
			{
				// params[0] is the status code from onClick; params[1] is the comment, "" when no
				// dialog was used.
				ResultStatusNo = params[0];
				Comment = params[1];
				
				// 実績ステータスを送信する（送信できない場合は端末内に残り、後で送信される）
				try
				{
					// A false return, which WebSvcSendResultStatusNo gives only for reply "13",
					// ends the task. An exception from the send is only logged, and processing
					// goes on as if the send had worked.
					if (!WebSvcSendResultStatusNo(mBusinessDate, mScheduleNo, ResultStatusNo, Comment))
					{
						return false;
					}
				}
				catch(Exception e)
				{
					LOG.ProcessLog(TAG, "例外エラー", "", "");
				}
				
				///////////////////スケジュールデータを取得する///////////////////
				if(ResultStatusNo.equals("1"))
				{
					//データ取得
					mSchedule = getScheduleData(mBusinessDate, mScheduleNo);
				}
				else
				{
					// Statuses "2" to "4" move to the next schedule by Order. Status "1" above
					// re-reads only the current schedule row and leaves the item and attachment
					// lists as they were.
					NextScheduleNo = getNextScheduleNo(mBusinessDate, mScheduleNo);
					
					LOG.ProcessLog(TAG, "次スケジュール情報を取得する", "", "NextScheduleNo=" + NextScheduleNo);
					
					if(!TextUtils.isEmpty(NextScheduleNo))
					{
						//データダウンロード実行
						LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
						// Unlike asyncReceiveStatus, the four download results are not checked
						// here; the local tables are read afterwards whatever the downloads
						// returned.
						ComSchedule.downloadSchedule(getApplicationContext(), mBusinessDate, NextScheduleNo);
						
						//データダウンロード実行
						LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "ダウンロード（スケジュール情報（添付ファイル））");
						ComSchedule.downloadScheduleFileAttachItem(getApplicationContext(), mBusinessDate, NextScheduleNo);
						
						//データダウンロード実行
						LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
						ComSchedule.downloadScheduleItem(getApplicationContext(), mBusinessDate, NextScheduleNo);
						
						//データダウンロード実行
						LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
						ComSchedule.downloadScheduleAttach(getApplicationContext(), mBusinessDate, NextScheduleNo);
						
						///////////////////スケジュール情報を取得する///////////////////////////
						//データ取得
						mSchedule = getScheduleData(mBusinessDate, NextScheduleNo);
						//スケジュール添付ファイル一覧取得
						mScheduleFileAttachItem = getScheduleFileAttachItemData(mBusinessDate, NextScheduleNo);
					
						//スケジュール明細一覧取得
						mScheduleItem = getScheduleItemData(mBusinessDate, NextScheduleNo);
						
						// Same reload as in asyncReceiveStatus: after the location download the
						// row is read again, so the joined M_LOCATION columns are current.
						if(!TextUtils.isEmpty(mSchedule.LocationId)){
						//地点情報ダウンロード
							LOG.ProcessLog(TAG, "初期表示スレッド", "", "ダウンロード（地点情報）");
							LocationApi.DownloadLocation(getApplicationContext(), mSchedule.LocationId);
							
							//データ取得
							mSchedule = getScheduleData(mBusinessDate, NextScheduleNo);
						}
					}
				}
				
				// The result status is converted by getStatusNo and handed to AppSettings only
				// when the task gets this far without an exception.
				statusNo = getStatusNo(ResultStatusNo);
				
				AppSettings.StatusNo(statusNo);
				
				return true;
			}
			catch(Exception exception)
			{
				LOG.ErrorLog(TAG, METHOD_NAME, exception);
			}
			
			return false;
		}
		/**
		 * Builds one request from the last device location and the car settings and inserts it
		 * locally through svc.Insert before calling the service. A "0" reply marks it sent and
		 * calls SerSendTempStore.sendResultStatus. A "13" reply re-downloads the schedule for the
		 * date, sets MessageCode and returns false. Any other reply, including null, returns true
		 * without UpdateSent.
		 */
		private boolean WebSvcSendResultStatusNo(String baseDate, String scheduleNo, String resultStatusNo, String comment) throws Exception
		{
			try
			{
				///////////////////実績ステータスを送信する///////////////////
				List<SendResultStatus.RequestData> requestDataList = new ArrayList<SendResultStatus.RequestData>();
				// The location is TerminalLocation's last fix, with AppSettings.ConnectFlag passed
				// in. Every sensor field below is copied from that one DeviceLocation, mostly
				// through String.valueOf.
				SendResultStatus.RequestData requestData = new SendResultStatus.RequestData();
				
				// デバイスロケーション取得
				DeviceLocation  deviceLocation = TerminalLocation.getInstance().getLastLocation(AppSettings.ConnectFlag());
				
				//作業日時の取得
				requestData.WorkingDateTime = ComOther.getNowDateTimeMils();
				// Kept on the activity so onPostExecute can use it as the arrival time when status
				// 1 is sent from the map tab. It is written before onPostExecute runs.
				mWorkingDateTime = requestData.WorkingDateTime;
				//車両IDの取得
				requestData.CarId = AppSettings.CarId();
				//車両名の取得
				requestData.CarName = AppSettings.CarName();
				//車両No.
				requestData.CarNo = AppSettings.CarNo();
				//業務日の取得
				requestData.BusinessDate = baseDate;
				//スケジュールNo
				requestData.ScheduleNo = scheduleNo;
				//実績ステータス
				requestData.ResultStatusNo = resultStatusNo;
				//コメント
				requestData.ResultComment = comment;
				//緯度
				requestData.Latitude =String.valueOf(deviceLocation.getLatitude());
				//経度
				requestData.Longitude = String.valueOf(deviceLocation.getLongitude());
				//GPS測位精度
				requestData.Accuracy = deviceLocation.getAccuracy();
				//GPS信号方位
				requestData.MovementDirection = String.valueOf(deviceLocation.getBearing());
				//GPS信号速度
				requestData.MovementSpeed = String.valueOf(deviceLocation.getSpeed());
				//移動フラグ
				requestData.Movement = AppSettings.Movement();
				//高速フラグ
				requestData.TollRoad = AppSettings.TollRoad();
				//高度
				requestData.Altitude = String.valueOf(deviceLocation.getAltitude());

				//入力機器フラグ
				requestData.TerminalFlag = deviceLocation.getTerminalFlag();
				//メータ距離
				requestData.Mileage = String.valueOf(deviceLocation.getMileage());
				//エンジン回転数
				requestData.EngineSpeed = String.valueOf(deviceLocation.getEngineSpeed());
				//温度センサ1
				requestData.TemperatureSensor1 = String.valueOf(deviceLocation.getTemperature1());
				//温度センサ2
				requestData.TemperatureSensor2 = String.valueOf(deviceLocation.getTemperature2());
				//加速度センサX
				requestData.AccelerationSensorX = String.valueOf(deviceLocation.getAccelerationX());
				//加速度センサY
				requestData.AccelerationSensorY = String.valueOf(deviceLocation.getAccelerationY());
				//加速度センサZ
				requestData.AccelerationSensorZ = String.valueOf(deviceLocation.getAccelerationZ());
				//角速度
				requestData.AngularVelocity = String.valueOf(deviceLocation.getAngularVelocity());
				//ドアセンサ1
				requestData.DoorSensor1 = deviceLocation.getDoor();
				// 簡易操作機器
				requestData.SimpleOperationEquipment = String.valueOf(deviceLocation.getSimpleEquipment());
				//状態記録データ
				requestData.StateRecord = deviceLocation.getStateRecord();
				
				// A one-element list, since Insert, Execute and UpdateSent all take a list.
				requestDataList.add(requestData);

				SendResultStatus svc = new SendResultStatus(AppSettings.WebServiceUrl(), AppSettings.PlsKey());
				
				//送信データを端末内に登録する
				LOG.ProcessLog(TAG, "内部データ登録", "", "");
				// Inserted before the call, so the request is already recorded locally if Execute
				// throws or the reply is not "0".
				svc.Insert(getApplicationContext(), requestDataList);
				
				//webサービスの呼び出し
				LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
				SendResultStatus.Response response = svc.Execute(requestDataList);
				
				//取得結果が正常の場合、送信ステータスを更新する
				if(response != null && response.ResultCode.equals("0"))
				{
					// 送信ステータスを送信済みに更新
					LOG.ProcessLog(TAG, "送信データ更新", "", "");
					// The local rows are marked sent only after a "0" reply.
					svc.UpdateSent(getApplicationContext(), requestDataList);
					
					LOG.ProcessLog(TAG, "実績ステータス送信", "", "");
					SerSendTempStore.sendResultStatus(getApplicationContext());
					
				}
				else if(response != null && response.ResultCode.equals("13"))
				{
					LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
					// Called with the business date only, without a schedule number.
					ComSchedule.downloadSchedule(getApplicationContext(), baseDate);
					
					MessageCode = "PD00A05001I";
					return false;
				}
				
				return true;
			}
			catch(Exception e)
			{
				throw e;
			}
		}
		
		/**
		 * 処理終了後処理を実施します.
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override protected void onPostExecute(Boolean result)
		{
			final String METHOD_NAME = "実績ステータスNO更新スレッド";
			try
			{
				
				///////////////////画面を更新する///////////////////
				if(result)
				{
					// Status "1" keeps the same schedule and only refreshes the view; the other
					// statuses either advance to the next schedule or close the screen.
					if(ResultStatusNo.equals("1"))
		        	{
						LOG.ProcessLog(TAG, "実績ステータス「到着」", "", "");
			        	
			        	//トグルボタンの実績ステータスを切り替える
		        		((ToggleButton) ActScheduleDetails.this.findViewById(R.id.btn_Arrive)).setChecked(true);
		    			((ToggleButton) ActScheduleDetails.this.findViewById(R.id.btn_Starting)).setChecked(false);
		    			((ToggleButton) ActScheduleDetails.this.findViewById(R.id.btn_Cancel)).setChecked(false);
		    			((ToggleButton) ActScheduleDetails.this.findViewById(R.id.btn_Absence)).setChecked(false);
		        		
	    				// On the map tab, the arrival time is patched in memory and tab 0 is
	    				// selected, and the listener places a fresh info fragment. On the info
	    				// tab, that fragment is notified instead.
	    				if(DispTabName.equals(FrgScheduleDetailsMap.class.getName()))
	    				{
	    					//着時刻変更
	    					mSchedule.ResultsTimeOfArrival = mWorkingDateTime;
	    					
	    					//詳細タブへ切り替える
	    					DispTabName = FrgScheduleDetailsInfo.class.getName();
	    					
	    					((TabHost) ActScheduleDetails.this.findViewById(android.R.id.tabhost)).setCurrentTab(0);
	    				}
	    				else
	    				{
	    					infoTabListener.onNextSchedule();
	    				}
	    				
	            		// 詳細画面表示ダイアログを消去
	    				mProgressDialog.close();
		        	}
					else
					{
						LOG.ProcessLog(TAG, "実績ステータス「出発」「キャンセル」「不在 」", "", "");
						// Same next-schedule handling as asyncReceiveStatus: buttons are set from
						// the new row, then mScheduleNo switches, then the title and tab follow
						// ScheduleInitialScreen.
						if(!TextUtils.isEmpty(NextScheduleNo))
		        		{   
		        			//トグルボタンの実績ステータス変更
		        			setResultStatusToggleButtonChecked(mSchedule.ResultStatusNo);
		        			
		        			LOG.ProcessLog(TAG, "次スケジュールNoを現スケジュールNoに設定", "", "ScheduleNo(" + mScheduleNo +") = NextScheduleNo(" + NextScheduleNo +")");
		        			
		        			// Moved only now, on the UI thread, so the next button press reports
		        			// against the new schedule.
		        			mScheduleNo = NextScheduleNo;
		    				setInitialStartUp(false);
		    				
		    				ActScheduleDetails.this.Actionbar.setTitle(mSchedule.LocationName);
		    				
		                	// "1" targets the info tab and "2" the map tab. From the other tab the
		                	// host switches to index 0 or 1; on the target tab its listener is
		                	// notified. Any other setting leaves the tabs unchanged.
		                	if(AppSettings.ScheduleInitialScreen().equals("1"))
		                	{
		                		//初期表示が詳細タブの場合
			    				if(DispTabName.equals(FrgScheduleDetailsInfo.class.getName()))
			    				{
			    					infoTabListener.onNextSchedule();
			    				}
			    				else if(DispTabName.equals(FrgScheduleDetailsMap.class.getName()))
			    				{
			    					DispTabName = FrgScheduleDetailsInfo.class.getName();
			    					
			    					((TabHost) ActScheduleDetails.this.findViewById(android.R.id.tabhost)).setCurrentTab(0);
			    				}
		                	}
		                	else if(AppSettings.ScheduleInitialScreen().equals("2"))
		                	{
		                		//初期表示が地図タブの場合
			    				if(DispTabName.equals(FrgScheduleDetailsInfo.class.getName()))
			    				{
			    					DispTabName = FrgScheduleDetailsMap.class.getName();
			    					
			    					((TabHost) ActScheduleDetails.this.findViewById(android.R.id.tabhost)).setCurrentTab(1);
			    				}
			    				else if(DispTabName.equals(FrgScheduleDetailsMap.class.getName()))
			    				{
			    					mapTabListener.onNextSchedule();
			    				}
		                	}
		        		}
		        		else
		        		{
		        			//次のデータが存在しない場合は、画面を終了する
		        			ActScheduleDetails.this.setResult(RESULT_OK);
		        			// There is no later schedule: result RESULT_OK, finish, then
		        			// transition type 3.
		        			ActScheduleDetails.this.finish();
		        			
							ActivityTransition.overridePendingTransition(ActScheduleDetails.this, 3);
		        			
		        			// 詳細画面表示ダイアログを消去
		    				LOG.ProcessLog(TAG, "プログレスダイアログの消去", "", "");
		    				mProgressDialog.close();
		        		}
					}
					LOG.FunctionLog(TAG, METHOD_NAME, "", "end");
				}
				else
				{
					// For PD00A05001I the buttons stay as pressed, and onOKClick finishes the
					// screen for that code. Any other failure puts the buttons back to
					// mSchedule.ResultStatusNo before the alert.
					if(MessageCode.equals("PD00A05001I"))
					{
						LOG.ProcessLog(TAG, "プログレスダイアログの消去", "", "");
    					mProgressDialog.close();
						// アラートダイアログ表示
    					ComMessage.showAlertDialog(
    							getApplicationContext(),
    							getSupportFragmentManager(),
    							MessageCode, null, "")
    					.show();
					}
					else
					{
    					LOG.ProcessLog(TAG, "変更前の実績ステータスを表示", "", "");
    					//トグルボタンの実績ステータスを変更前の値にして表示
    					setResultStatusToggleButtonChecked(mSchedule.ResultStatusNo);
    					
    					mProgressDialog.close();
    					
    					// アラートダイアログ表示
    					ComMessage.showAlertDialog(
    							getApplicationContext(),
    							getSupportFragmentManager(),
    							MessageCode, null, "")
    					.show();
					}
				}
			}
			catch(Exception e)
			{
				LOG.ErrorLog(TAG, METHOD_NAME, e);
			}
			finally
			{
				LOG.ProcessLog(TAG, "実績ステータスNO更新スレッド終了", "", "");
				// Cleared here on every path, which releases any wait in onReceiveStatus.
				ResultStatusSendRunFlag = false;
			}
		}
		
	}
	
	/**
	 * 添付画像ファイル削除処理スレッドシーケンスを実施します.
	 */
	private class asyncDeleteImageList extends AsyncTask<Integer, Void, Boolean> {

		/**
		 * メッセージコードを保持
		 */
		private String MessageCode = "PD00A00010W";

		/**
		 * 処理前処理を実施します.
		 * 
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			final String METHOD_NAME = "添付画像ファイル削除スレッド";
			LOG.FunctionLog(TAG, METHOD_NAME, "", "start");

			// 進捗ダイアログ表示
			if (!mProgressDialog.isShowing()) {
				// Shows its own message code unless a dialog is already up.
				mProgressDialog.show(ActScheduleDetails.this,"", "PD00A08103I", "", "");
			}
		}

		/**
		 * <pre>
		 * 指定の添付画像を削除します.
		 * </pre>
		 * 
		 * @param params 1.削除する画像No
		 * @return 削除実行有無
		 */
		@Override
		protected Boolean doInBackground(Integer... params) {
			final String METHOD_NAME = "添付画像ファイル削除スレッド";
			try {
				// params[0] is the DeleteImageNo value that onOKClick passed in.
				int deleteImageNo = params[0];

				DeleteScheduleAttach deleteScheduleAttachWebApi = new DeleteScheduleAttach(AppSettings.WebServiceUrl(), AppSettings.PlsKey());
				// The business date and schedule number come from the ComImage singleton, not from
				// this activity's fields.
				DeleteScheduleAttach.Response deleteScheduleAttachWebApiResult = deleteScheduleAttachWebApi.Execute(ComImage.getInstance().getBusinessDate(), ComImage.getInstance().getScheduleNo(),deleteImageNo);
				// Reply "0": Delete is called for the local data and ComImage reloads its list; a
				// failed reload returns false.
				if (deleteScheduleAttachWebApiResult != null && deleteScheduleAttachWebApiResult.ResultCode.equals("0")) {
					LOG.ProcessLog(TAG, "内部データ削除", "", "");
					deleteScheduleAttachWebApi.Delete(getApplicationContext(), ComImage.getInstance().getBusinessDate(), ComImage.getInstance().getScheduleNo(), deleteImageNo);

					LOG.ProcessLog(TAG, "データ取得", "", "");
					if (!ComImage.getInstance().GetImageList()) {
						return false;
					}
				} else if (deleteScheduleAttachWebApiResult.ResultCode.equals("12")) {
					LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
					if(!ComSchedule.downloadSchedule(getApplicationContext(), ComImage.getInstance().getBusinessDate())){
						return false;
					}	
					MessageCode = "PD00A05001I";
					return false;
				} else {
					// Any other reply also returns false and leads to alert PD00A00010W.
					return false;
				}
			} catch (Exception exception) {
				LOG.ErrorLog(TAG, METHOD_NAME, exception);
				return false;
			}
			return true;
		}

		/**
		 * <pre>
		 * 非同期での削除処理の終了時に呼び出されます.
		 * </pre>
		 * 
		 * @param result 削除実行有無
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			final String METHOD_NAME = "添付画像ファイル削除スレッド";
			try {
				// Success only redraws the image list; the finally block closes the dialog on
				// every path.
				if (result) {
					//画像リスト表示更新
					ComImage.getInstance().DrawImageList();
				} else {
					//データ取得失敗
					mProgressDialog.close();

					// onOKClick finishes the screen when this PD00A05001I alert is confirmed.
					if (MessageCode.equals("PD00A05001I")) {
						// アラートダイアログ表示
						ComMessage.showAlertDialog(
								getApplicationContext(),
								getSupportFragmentManager(), 
								MessageCode,  null, "").show();
					} else {
						// アラートダイアログ表示
						ComMessage.showAlertDialog(
								getApplicationContext(),
								getSupportFragmentManager(), 
								"PD00A00010W",  null).show();
					}
				}
			} catch (Exception exception) {
				LOG.ErrorLog(TAG, METHOD_NAME, exception);
			} finally {
				mProgressDialog.close();
			}
		}
	}

	/**
	 * <pre>
	 * アクションバーの「戻る」ボタンを押下時の処理
	 * </pre>
	 */
	@Override
	public void onActionbarBackClick()
	{
		super.onActionbarBackClick();
	}

	/**
	 * <pre>
	 * ダイアログ表示の「OK」ボタンを押下時の処理
	 * </pre>
	 */
	@Override
	public void onOKClick(String messageCode) {
		final String METHOD_NAME = "ダイアログ「OK」ボタン押下";
		// The base handler runs first, then the codes below are matched.
		super.onOKClick(messageCode);
		
		LOG.FunctionLog(TAG, METHOD_NAME, "", "start");
		
		// 押されたボタンが何かを判断
		if(messageCode.equals("PD00A08102Q"))
		{
			// Confirmation of an image deletion: runs asyncDeleteImageList for DeleteImageNo and
			// returns before the end log.
			LOG.ProcessLog(TAG, "画像ファイル削除", "", "");
			// 画像ファイル削除処理スレッドシーケンス
			new asyncDeleteImageList().execute(DeleteImageNo);
			return;
		}
		else if (messageCode.equals("PD00A05001I")) {
			// PD00A05001I, which the send and delete tasks set from server replies, closes the
			// screen with transition type 3.
			this.finish();
			ActivityTransition.overridePendingTransition(this, 3);
		}
		else if(messageCode.equals("PD00A00010W") && InitializeError)
		{
			// PD00A00010W closes the screen only when InitializeError is set; otherwise onOKClick
			// takes no further step for it.
			LOG.ProcessLog(TAG, "画像ファイル削除", "", "失敗");
			this.finish();
			ActivityTransition.overridePendingTransition(this, 3);
		}
		
		LOG.FunctionLog(TAG, METHOD_NAME, "", "end");
	}
	
	/**
	 * <pre>
	 * ダイアログ表示の「取消」ボタンを押下時の処理
	 * </pre>
	 */
	@Override
	public void onCancelClick(String messageCode)
	{
		super.onCancelClick(messageCode);
	}
	
	/**
	 * <pre>
	 * 報告アラートダイアログの表示
	 * </pre>
	 */
	@Override
	public void onSendReportClick(String recName)
	{
		super.onSendReportClick(recName);
	}
	
	/**
	 * <pre>
	 * 業務日変更ダイアログの表示
	 * </pre>
	 */
	@Override
	public void onRebootClick(String fragmentName)
	{
		super.onRebootClick(fragmentName);
	}
	
	/**
	 * <pre>
	 * ダイアログ表示の「OK」ボタンを押下時の処理
	 * </pre>
	 */
	@Override
	public void onInputImageTitleOKClick(String title)
	{
		try
		{
			LOG.FunctionLog(TAG, "画像タイトル入力ダイアログ「OK」ボタン押下", "", "start");
			
            // Checks that one more image is allowed. If not, alert PD00A08105W is shown and
            // nothing is uploaded.
            if(!ShootImage.isPossibleImageCount(1) ) {
				// 枚数オーバーのときはアラートダイアログ表示
				ComMessage.showAlertDialog(
						getApplicationContext(), 
						getSupportFragmentManager(), 
						"PD00A08105W", 
						"", "").show();
				return;
			}
            
			String photoFile = ShootImage.getImageFilename();
            // With no pending photo file, nothing is uploaded and no message is shown.
            if ( photoFile != null ) {
            	List<String> listFileName = new ArrayList<String>();
            	listFileName.add(photoFile);
            	// The file is registered as a work file in ComImage before the upload task starts;
            	// the task calls killWorkImagefiles when the upload fails.
            	ComImage.getInstance().putWorkImagefiles(listFileName);
				new asyncUploadImage().execute(title);
            }
			
			LOG.FunctionLog(TAG, "画像タイトル入力ダイアログ「OK」ボタン押下", "", "end");
		}
		catch(Exception e)
		{
			LOG.ErrorLog(TAG, "画像タイトル入力ダイアログ「OK」ボタン押下", e);
		}
	}
	
	/**
	 * <pre>
	 * ダイアログ表示の「取消」ボタンを押下時の処理
	 * </pre>
	 */
	@Override
	public void onInputImageTitleCancelClick()
	{
		// Cancel only logs; the shot file is not registered or uploaded.
		Log.v(TAG, "onInputImageTitleCancelClick");
	}

	/**
	 * 画像ファイルアップロード処理スレッドシーケンス(添付画像)
	 */
	public class asyncUploadImage extends AsyncTask<String, Void, Boolean>{
		
		/**
		 * メッセージコードを保持
		 */
		private String MessageCode = "PD00A00010W";

		/**
		 * Shows its own message code unless a dialog is already up.
		 */
		@Override
		protected void onPreExecute() {
			final String METHOD_NAME = "画像アップロードスレッド";
			LOG.FunctionLog(TAG, METHOD_NAME, "", "start");

			// 進捗ダイアログ表示
			if (!mProgressDialog.isShowing()) {
				mProgressDialog.show(ActScheduleDetails.this,
						"", "PD00A08106I", "", "");
			}
		}

		/**
		 * <pre>
		 * 撮影した画像ファイルをアップロードします.
		 * </pre>
		 * 
		 * @param params 1.画像タイトル
		 * @return アップロード実行有無
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			final String METHOD_NAME = "画像アップロードスレッド";
			try {
				LOG.ProcessLog(TAG, "アップロード（スケジュール画像）", "", "");
		        // params[0] is the title typed in the input dialog.
		        boolean isOK = UploadImagefile.UploadScheduleImage(getApplicationContext(), params[0]);

				if ( !isOK ) {
					LOG.BusinessErrorLog(TAG, "アップロード（スケジュール画像） ", "", "Error.");
					ComImage.getInstance().killWorkImagefiles();
					return false;
				}
				LOG.ProcessLog(TAG, METHOD_NAME, "", "画像データ取得");

				// After the upload, the image list is fetched again; a failure here returns false
				// without discarding the work files.
				boolean isImage = ComImage.getInstance().GetImageList();
				if ( !isImage ) {
					return false;
				}
			} catch (Exception exception){
				LOG.ErrorLog(TAG, METHOD_NAME, exception);
				return false;
			} 
			return true;
		}

		/**
		 * <pre>
		 * 非同期でのアップロード処理の終了時に呼び出されます.
		 * </pre>
		 * 
		 * @param result アップロード実行有無
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			final String METHOD_NAME = "画像アップロードスレッド";
			try {
				LOG.ProcessLog(TAG, METHOD_NAME, "", "画像リスト表示");
				// The list is redrawn whether or not the upload worked.
				ComImage.getInstance().DrawImageList();

				if (!result) {
					// データ取得失敗
					mProgressDialog.close();

					if (MessageCode.equals("PD00A00010W")) {
						// アラートダイアログ表示
						ComMessage.showAlertDialog(
								getApplicationContext(),
								getSupportFragmentManager(), 
								MessageCode, null).show();
					} else {
						// アラートダイアログ表示
						ComMessage.showAlertDialog(
								getApplicationContext(),
								getSupportFragmentManager(), 
								MessageCode, null).show();
					}
				}
			} catch (Exception exception) {
				LOG.ErrorLog(TAG, METHOD_NAME, exception);
			} finally {
				// Closes the dialog on every path, including after a failure alert.
				mProgressDialog.close();
				LOG.FunctionLog(TAG, METHOD_NAME, "", "end");
			}
		}
	}

	/**
	 * Supplies tab content for the tab host set up in onCreate.
	 */
	private class ContentFactory implements TabHost.TabContentFactory
	{
		private final Context InputContext;

		ContentFactory(Context context)
		{
			InputContext = context;
		}
		
		@Override public View createTabContent(String tag)
		{
			// Each tab gets a blank View; the visible content comes from the fragment placed in
			// tab_FragmentView.
			return new View(InputContext);
		}
	}
}
