/*
 * Drives a custom action bar inside a FragmentActivity: it toggles the back, status and
 * option-menu controls from "0"/"1" flags, shows a drop-down of statuses read from the M_STATUS
 * table, and opens a popup option menu whose buttons navigate through ActivityTransition. Call
 * getStatusData before showActionbar or showStatusDropDownList, because both read the cached
 * StatusDropDownListData; without it the list is empty and no status name appears. Picking a
 * status either opens a comment dialog or starts asyncSaveStatus. That task shows the choice at
 * once, sends it with the last device location on a background thread, saves it in AppSettings,
 * and restores the previous display if the send fails. One instance is the click listener for
 * every control it registers, so onClick and onItemClick dispatch by view id.
 */
package com.caldavo.system.CALDAVOLocationService.common.actionbar;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ELTEVAN.tracking.lib.DeviceLocation;
import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ActivityTransition;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.ComMessage;
import com.caldavo.system.CALDAVOLocationService.location.TerminalLocation;
import com.caldavo.system.CALDAVOLocationService.schedule.ActScheduleList;
import com.caldavo.system.CALDAVOLocationService.serverapi.SendStatus;
import com.caldavo.system.CALDAVOLocationService.tempsensor.ActTempSensor;

import java.util.ArrayList;
import java.util.List;

/**
 * アクションバーコントロールクラス
 * アクションバーの「ステータス」はListViewのドロップダウンリストで選択する
 */

public class ComActionbar implements AdapterView.OnItemClickListener, View.OnClickListener{
	private static final String TAG = ComActionbar.class.getSimpleName();
	
	// イベントを通知するインターフェイス定義
	public interface OnActionbarClickListener {
		/**
		 * Invoked from onClick when the back button is pressed; the hosting activity must
		 * implement it, because showActionbar casts FActivity to this interface.
		 */
		void onActionbarBackClick();
	}
	
	private final String SCREEN_ID = "PLSA00000"; // 画面ＩＤ
	/**
	 * Assigned in showActionbar, the same call that registers the back button listener, so it is
	 * set before any back click can arrive.
	 */
	private OnActionbarClickListener OnActionbarClickListener = null;
	/**
	 * Source of the saved status number, the vehicle fields and the web service settings;
	 * asyncSaveStatus writes the new status number back here after a send.
	 */
	private AppSettings AppSettings = null;
	private FragmentActivity FActivity = null; 			// 呼出し元画面Activity
	
	// 画面を開くとき、どのメニューかを受け取る「0：ログアウトのみ」「1：スケジュール・温度センサー・ログアウト」
	private String MenuType = null;
	/**
	 * Option menu popup; initialDisplay replaces it with a new window on each showOptionMenu, and
	 * isOptMenuShowing and dismissOptionMenuWindow act on whichever instance is current.
	 */
	private PopupWindow PopupWindow;
	
	// ステータスリスト対応
	private String SelectedStatusNo = null; 			// 選択されたステータス
	/**
	 * The Selected fields are copied from the clicked row in onItemClick and read later by
	 * asyncSaveStatus, which displays and sends them; they keep the last pick until the next item
	 * click.
	 */
	private String SelectedStatusName = null; 			// 選択されたステータスの名前
	private String SelectedEmergencyFlag = null; 		// 選択されたステータスの緊急フラグ
	private String SelectedCommentInputFlag = null; 	// 選択されたステータスのコメント入力フラグ
	/**
	 * Status drop-down popup, built anew by setupStatusDropDownList on each open; it is null until
	 * the first open, which isShowing treats as not showing.
	 */
	private PopupWindow StatusWindow = null;
	/**
	 * Anchor for the option menu popup; onClick sets it to the option button, and while it is null
	 * showOptionMenu places the menu at the bottom of the window instead.
	 */
	private View Anchor = null; // アンカー
	/**
	 * Cached M_STATUS rows; getStatusData refills this list, and showStatusData and the drop-down
	 * adapter read it. It starts empty.
	 */
	private List<ActionbarStatusData> StatusDropDownListData = new ArrayList<ActionbarStatusData>();
	
	
	
 	// コンストラクタ
	public ComActionbar(FragmentActivity activity, String MenuType) {
		// Only stores references here; no views are touched until showActionbar or another display
		// method runs.
		FActivity = activity;
		this.MenuType = MenuType;
		
		// アプリ設定インスタンス生成
		AppSettings = new AppSettings(activity);

	}
	
	
	
	/**
	 * アンカーのセット処理
	 */
	public void Anchor(View anchor){
		Anchor = anchor;
	}
	
	// ステータス関連（ドロップダウンリスト）
	/**
	 * データベースからステータス情報を取得する
	 */
	public void getStatusData() throws Exception{
		SQLiteDatabase db = null;
		Cursor cur = null;
		
		// Replaces the cached list with every M_STATUS row. Errors are rethrown to the caller, and
		// the finally block closes the database and the cursor on every path, including the early
		// return below.
		try{
			// DBオブジェクト
			db = new ComSQLite(FActivity.getApplicationContext()).getReadableDatabase();
			
			// Rows come back in ascending StatusNo order, which becomes the order of the drop-down
			// list.
			String sql =  "SELECT"+ "\n"
						+ "    StatusNo"+ "\n"
						+ ",   StatusName"+ "\n"
						+ ",   EmergencyFlag"+ "\n"
						+ ",   CommentInputFlag"+ "\n"
						+ "FROM"+ "\n"
						+ "    M_STATUS"+ "\n"
						+ "ORDER BY"+ "\n"
						+ "    StatusNo ASC;";
			// SQL実行
			cur = db.rawQuery(sql, new String[]{});
			
			// ステータスデータ保持用クラスを生成
			StatusDropDownListData = new ArrayList<>();
			
			boolean notEnd = cur.moveToFirst();	// データを取得した時はtrueが返却される
			
			// データがない場合
			if(notEnd == false){
				// ステータスデータ保持用クラスを生成
				ActionbarStatusData data = new ActionbarStatusData();
				// An empty table still yields one entry with blank fields, so the drop-down shows
				// a single empty row. Picking it gives an empty StatusNo, which onItemClick treats
				// as no choice and only closes the window.
				data.StatusNo = "";
				data.StatusName = "";
				data.EmergencyFlag = "";
				data.CommentInputFlag = "";

				// ステータスデータをリストに追加
				StatusDropDownListData.add(data);
				
				return;
			}
			
			while (notEnd) {
				
				// ステータスデータ保持用クラスを生成
				ActionbarStatusData data = new ActionbarStatusData();
				
				// getColumnIndex finds each column by name, so the column order in the SELECT does
				// not matter.
				data.StatusNo = cur.getString(cur.getColumnIndex("StatusNo"));
				data.StatusName = cur.getString(cur.getColumnIndex("StatusName"));
				data.EmergencyFlag = cur.getString(cur.getColumnIndex("EmergencyFlag"));
				data.CommentInputFlag = cur.getString(cur.getColumnIndex("CommentInputFlag"));

		    	// ステータスデータをリストに追加
		    	StatusDropDownListData.add(data);
		    	
				// moveToNext returns false after the last row, which ends the loop.
				notEnd = cur.moveToNext();
			}
		
		}catch(Exception e){
			throw e;
		}finally {
			// パラメータを閉じる
			if (db != null) {
				if (db.isOpen()){
					db.close();
					db = null;
				}
			}
			if (cur != null && !cur.isClosed()) {
				cur.close();
				cur = null;
			}
		}
	}
	
	
	/**
	 * アクションバー表示処理
	 * @param title			表示するタイトル
	 * @param backFlag		戻るボタンフラグ（0：表示しない、1：表示する）
	 * @param statusFlag	ステータスボタンフラグ（0：表示しない、1：表示する）
	 * @param menuFlag		オプションメニューボタンフラグ（0：表示しない、1：表示する）
	 */
	public void showActionbar(String title, String backFlag, String statusFlag, String menuFlag)
	throws Exception{
		// Expects the host layout to contain LayActionbar with the back button, title, status and
		// option views. A missing view, or a host that does not implement
		// OnActionbarClickListener, raises an exception that is rethrown. changeVisible shows the
		// status area for any flag other than "0", but it is filled from the saved status only
		// when statusFlag is exactly "1".
		try{
			// 呼び出し元アクティビティの取得
			OnActionbarClickListener = (OnActionbarClickListener) FActivity;
			
			//アクションバーレイアウト
			LinearLayout layActionbar = (LinearLayout)FActivity.findViewById(R.id.LayActionbar);

			// 初期表示
			this.changeVisible(layActionbar, title, backFlag, statusFlag, menuFlag);
			
			// ステータス表示の指定がある時ステータス表示
			if(statusFlag.equals("1")){
				// ステータス表示領域の表示変更
				showStatusData(layActionbar);
			}
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * タイトル変更処理
	 * @param title		タイトル
	 */
	public void setTitle(String title) throws Exception{
		// Follows the same rule as changeVisible: a null or empty title shows the app name in
		// blue. A non-empty title sets only the text, so any colour set earlier stays.
		try{
			//アクションバーレイアウト
			LinearLayout layActionbar = (LinearLayout)FActivity.findViewById(R.id.LayActionbar);
			
			// アクティビティタイトル表示
			TextView txtActivityTitle = (TextView)layActionbar.findViewById(R.id.TxtActivityTitle);
			if (title != null && title.length() > 0) {
				txtActivityTitle.setText(title);
			}else{
				txtActivityTitle.setText(FActivity.getResources().getString(R.string.AppName));
				txtActivityTitle.setTextColor(Color.BLUE);
			}
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * 画面の背景色変更処理
	 * @param color		背景色
	 */
	public void setBackGroundColor(int color) throws Exception{
		// Requires a LinearLayout with id BaseLayout in the host layout; color is an ARGB int such
		// as Color.WHITE.
		try{

			//ベースレイアウト
			LinearLayout laybase = (LinearLayout)FActivity.findViewById(R.id.BaseLayout);
			
			// アクティビティ背景色
			laybase.setBackgroundColor(color);
		}catch(Exception e){
			throw e;
		}
	}
	/**
	 * アクションバーに表示する項目の表示切替
	 * @param layAction		アクションバーレイアウト
	 * @param title			表示するタイトル
	 * @param backFlag		戻るボタンフラグ（0：表示しない、1：表示する）
	 * @param statusFlag	ステータスボタンフラグ（0：表示しない、1：表示する）
	 * @param menuFlag		オプションメニューボタンフラグ（0：表示しない、1：表示する）
	 */
	private void changeVisible(LinearLayout layAction, String title, String backFlag, String statusFlag, String menuFlag)
	throws Exception{
		// Each flag is compared only with "0". The value "0" hides the control, and any other
		// value shows it and registers this instance as its click listener. The back button
		// becomes INVISIBLE, so it keeps its space, while the status area and the option button
		// become GONE.
		try{
			// 戻るボタン表示
			ImageButton ibnHistoryBack = (ImageButton) layAction.findViewById(R.id.IbnHistoryBack);
			if (backFlag.equals("0")) {
				ibnHistoryBack.setVisibility(View.INVISIBLE);
			} else {
				ibnHistoryBack.setVisibility(View.VISIBLE);
				
				// イベント登録
				ibnHistoryBack.setOnClickListener(this);
			}
			
			// アクティビティタイトル表示
			TextView txtActivityTitle = (TextView)layAction.findViewById(R.id.TxtActivityTitle);
			if (title != null && title.length() > 0) {
				txtActivityTitle.setText(title);
			}else{
				txtActivityTitle.setText(FActivity.getResources().getString(R.string.AppName));
				txtActivityTitle.setTextColor(Color.BLUE);
			}
			
			
			// ステータス表示領域の表示変更
			LinearLayout llyStatus = (LinearLayout)layAction.findViewById(R.id.LlyStatus);
			if (statusFlag.equals("0")) {
				llyStatus.setVisibility(View.GONE);
			} else {
				llyStatus.setVisibility(View.VISIBLE);
				
				// イベント登録
				llyStatus.setOnClickListener(this);
			}
			
			// オプションメニューボタン表示
			ImageButton ibnOptionmenu = (ImageButton) layAction.findViewById(R.id.IbnOptionmenu);
			if (menuFlag.equals("0")) {
				ibnOptionmenu.setVisibility(View.GONE);
			} else {
				ibnOptionmenu.setVisibility(View.VISIBLE);
				
				// イベント登録
				ibnOptionmenu.setOnClickListener(this);
			}
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * 保持しているステータスをアクションバーに表示する
	 * @param layAction		アクションバーレイアウト
	 */
	private void showStatusData(LinearLayout layAction)
	throws Exception{
		// Looks up the saved StatusNo in the cached list and writes its four values into the
		// action bar views. asyncSaveStatus later reads the current status back from those views.
		// Example: with saved "2" and a cached row 2 whose EmergencyFlag is "1", that row's name
		// shows in red. A saved number with no cached row leaves the name blank and the flags
		// empty, drawn in black.
		try{
			String StatusNo = "";
			String StatusName = "";
			String EmergencyFlag = "";
			String CommentInputFlag = "";
			
			StatusNo = AppSettings.StatusNo();	// 保持しているステータスNo
			//ステータス名称の取得
			if ((StatusNo != null) && (StatusNo.length() > 0)) {
				for(ActionbarStatusData data : StatusDropDownListData){
					if(data.StatusNo.equals(StatusNo)){
			    		StatusName = data.StatusName;
			    		EmergencyFlag = data.EmergencyFlag;
			    		CommentInputFlag = data.CommentInputFlag;
			    		break;
			    	}
				}
			}else{
				// No saved status: the number and name are blank and both flags are "0", so the
				// name is drawn in black.
				StatusNo = "";
				StatusName = "";
				EmergencyFlag = "0";
				CommentInputFlag = "0";
			}
			
			TextView txtStatusNo = (TextView)layAction.findViewById(R.id.txt_StatusNo);
			txtStatusNo.setText(StatusNo);
			
			TextView txtStatusName = (TextView)layAction.findViewById(R.id.txt_StatusName);
			txtStatusName.setText(StatusName);
			
			// 緊急ステータスの場合、色を変更する。
			if(EmergencyFlag.equals("1")){
				txtStatusName.setTextColor(Color.RED);
			}else{
				txtStatusName.setTextColor(Color.BLACK);
			}
			
			TextView txtEmergencyFlag = (TextView)layAction.findViewById(R.id.txt_EmergencyFlag);
			txtEmergencyFlag.setText(EmergencyFlag);
			
			TextView txtCommentInputFlag = (TextView)layAction.findViewById(R.id.txt_CommentInputFlag);
			txtCommentInputFlag.setText(CommentInputFlag);

	 	}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * クリックイベント
	 */
	@Override
	public void onClick(View view) {
		
		// Exceptions are logged rather than rethrown, because a click listener cannot throw
		// checked exceptions. Each option menu button first navigates and then closes the menu
		// popup.
		try{
			switch (view.getId()) {
				// ステータス関連（ドロップダウンリスト）
				case R.id.LlyStatus:
					// ステータスリスト表示
					LOG.ProcessLog(TAG,"ボタン押下","","「ステータス」リスト");
					// Does nothing if the list is already open; see showStatusDropDownList.
					showStatusDropDownList();
					break;
				case R.id.IbnHistoryBack:
					// 戻るボタン押下
					LOG.ProcessLog(TAG,"ボタン押下","","「戻る」ボタン");
					OnActionbarClickListener.onActionbarBackClick();
					break;
				case R.id.IbnOptionmenu:
					// オプションメニュー表示
					// アンカーセット
					LOG.ProcessLog(TAG,"ボタン押下","","オプションメニュー");
					// Anchoring to the clicked button makes the menu drop down beneath it.
					Anchor(view);
					
					showOptionMenu(MenuType);
					break;
				case R.id.BtnOptionMenuTopMenu:		// トップメニュー表示
					LOG.ProcessLog(TAG,"ボタン押下","","オプションメニュー｢トップメニュー｣メニュー");
					ActivityTransition.showTopMenu(FActivity, 2);
					this.dismissOptionMenuWindow();
					break;
					
				case R.id.BtnOptionMenuMap:		// 地図表示
					LOG.ProcessLog(TAG,"ボタン押下","","オプションメニュー｢地図｣メニュー");
					ActivityTransition.showMap(FActivity, 2);
					this.dismissOptionMenuWindow();
					break;
					
				case R.id.BtnOptionMenuSchedule:	// スケジュール画面表示

					LOG.ProcessLog(TAG,"ボタン押下","","オプションメニュー｢スケジュール｣メニュー");
					ActivityTransition.showSchedule(FActivity, 2);
					this.dismissOptionMenuWindow();

					break;
				case R.id.BtnOptionMenuMessage:		// メッセージ画面表示
					LOG.ProcessLog(TAG,"ボタン押下","","オプションメニュー｢メッセージ｣メニュー");
					ActivityTransition.showMessage(FActivity, 2);
					this.dismissOptionMenuWindow();
					break;
				case R.id.BtnOptionMenuTemplateList:	// テンプレートリスト画面表示
					LOG.ProcessLog(TAG,"ボタン押下","","オプションメニュー｢コース選択｣メニュー");
					ActivityTransition.showTemplateList(FActivity, 2);
					this.dismissOptionMenuWindow();
					break;

				case R.id.BtnOptionMenuOtherUserSerch :		// 他担当者検索画面表示
					LOG.ProcessLog(TAG,"ボタン押下","","オプションメニュー｢他担当者検索｣メニュー");
					ActivityTransition.showOtherUserSearch(FActivity, 2);
					this.dismissOptionMenuWindow();
					break;
				case R.id.BtnOptionMenuApplicationSettings :		// 設定画面表示
					LOG.ProcessLog(TAG,"ボタン押下","","オプションメニュー｢設定｣メニュー");
					ActivityTransition.showApplicationSettings(FActivity, 2);
					this.dismissOptionMenuWindow();
					break;
				case R.id.BtnOptionMenuTemperatureSensor :		// 温度センサー画面表示
					LOG.ProcessLog(TAG,"ボタン押下","","オプションメニュー｢温度センサー｣メニュー");
					ActivityTransition.showTempSensor(FActivity, 2);
					this.dismissOptionMenuWindow();
					break;
				case R.id.BtnOptionMenuLogout :		// ログアウト
					LOG.ProcessLog(TAG,"ボタン押下","","オプションメニュー｢ログアウト｣メニュー");
					ActivityTransition.showLogout(FActivity, 2);
					this.dismissOptionMenuWindow();
					break;
			}
		}catch(Exception e){
			LOG.ErrorLog(TAG,"ボタン押下", e);
		}
	}
	

	
	
	/**
	 * ステータスドロップダウンリスト表示処理
	 * @throws Exception
	 */
	public void showStatusDropDownList()
	throws Exception{
		
		// A new popup is built on every open, so its rows are whatever getStatusData last loaded.
		try{
			//すでに表示されている場合は終了。
			if(this.isShowing()){
				return;
			}
			
			//ステータスドロップダウンの設定
			this.setupStatusDropDownList();
			
			// アクションバーレイアウト
			LinearLayout layActionbar = (LinearLayout)FActivity.findViewById(R.id.LayActionbar);
			// ステータスレイアウト
			LinearLayout llyStatus = (LinearLayout)layActionbar.findViewById(R.id.LlyStatus);
			
			//ドロップダウンの表示
			StatusWindow.showAsDropDown(llyStatus, 0, 0);
			
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * 表示しているか判定
	 */
	public boolean isShowing()
	throws Exception{
		try{
			// A null window means the list has never been opened.
			if(StatusWindow == null){return false; }else{ return StatusWindow.isShowing(); }
		}catch(Exception e){
			throw e;
		}
	}

	/**
	 * ステータスドロップダウン設定処理
	 */
	private void setupStatusDropDownList()
	throws Exception{
		try{
			// Built in a local and assigned to the field only at the end, so a failure during
			// setup leaves the previous window in StatusWindow.
			PopupWindow StatusWindow = new PopupWindow(FActivity);
			
			// ポップアップ用レイアウトの取得
			LayoutInflater Inflater = (LayoutInflater) FActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			//レイアウトのインフレート
			View view = Inflater.inflate(R.layout.com_status_dropdown, null);
			
			//ポップアップへレイアウトセット
			StatusWindow.setContentView(view);
			
			//ポップアップウィンドウのサイズ指定
			// ステータスレイアウト
			LinearLayout llyStatus = (LinearLayout)FActivity.findViewById(R.id.LlyStatus);
			
			// Matches the popup width to the status area it drops below; the height follows the
			// list content.
			StatusWindow.setWidth(llyStatus.getWidth());
			StatusWindow.setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			
			// タッチして消えるようにする。
			StatusWindow.setOutsideTouchable(true);
			// Focusable together with outside-touchable lets a tap outside the popup, or the back
			// key, close it.
			StatusWindow.setFocusable(true);
			
			//リストの表示設定
			// リストへセットするデータ
			List<ActionbarStatusData> list = StatusDropDownListData;
			// Shares StatusDropDownListData with the adapter, so the rows shown are those from the
			// last getStatusData call.
			StatusDropDownAdapter adapter = new StatusDropDownAdapter(FActivity, 0, list);

			//ステータスリスト指定
			ListView StatusListView = (ListView)view.findViewById(R.id.LstStatus);
			StatusListView.setAdapter(adapter);
			// Item clicks come back to onItemClick on this instance.
			StatusListView.setOnItemClickListener(this);
			
			this.StatusWindow = StatusWindow;
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * ステータスリストアイテムクリックイベント
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reads all four values from the views of the clicked row, which the adapter filled,
		// rather than from the list by position. A non-empty number whose CommentInputFlag is "1"
		// opens the comment dialog with the status number and a title made of the name plus the
		// comment suffix; on that path the list window is not closed here. Any other flag sends at
		// once with an empty comment. Example: row 5 with flag "0" runs execute(""), whose
		// onPreExecute closes the list and displays row 5 before the send starts.
		try{
			// 選択した値の取得
			String StatusNo = ((TextView)view.findViewById(R.id.txt_StatusNo)).getText().toString();
			SelectedStatusNo = StatusNo;
			SelectedStatusName = ((TextView)view.findViewById(R.id.txt_StatusName)).getText().toString();
			SelectedEmergencyFlag = ((TextView)view.findViewById(R.id.txt_EmergencyFlag)).getText().toString();
			SelectedCommentInputFlag = ((TextView)view.findViewById(R.id.txt_CommentInputFlag)).getText().toString();

			LOG.ProcessLog(TAG, "ステータス選択", "", "StatusNo=" + SelectedStatusNo
					+ ",StatusName=" + SelectedStatusName+ ",EmergencyFlag=" + SelectedEmergencyFlag
					+ ",CommentInputFlag=" + SelectedCommentInputFlag);
			
			//ステータスが選択された場合
			if((StatusNo != null) && (StatusNo.length() > 0)){
				
				//コメント入力画面を開く
				DlgInputStatusComment statusComment = new DlgInputStatusComment();
				
				// コメント入力区分に応じて、コメント入力ダイアログ表示を切り替え
				if(SelectedCommentInputFlag.equals("1")){
					statusComment.showDialog(FActivity, FActivity.getSupportFragmentManager(), StatusNo, SelectedStatusName+"コメント");
				}else{
					//ステータス情報送信処理
					new asyncSaveStatus().execute("");
				}
			}else{
				//ステータスWindow クローズ
				dismissStatusWindow();
			}
			
		}catch(Exception e){
			LOG.ErrorLog(TAG,"ステータス選択", e);
		}
	}

	
	/**
	 * ステータスリストウィンドウクローズ
	 */
	public void dismissStatusWindow()
	throws Exception {
		try{
			// Does nothing when the window was never built or is already closed.
			if (isShowing()) {
				StatusWindow.dismiss();
			}
		}catch(Exception e){
			throw e;
		}
	}

	/**
	 * 選択されたステータスをセットする。
	 * @param statusNo
	 * @param statusName
	 */
	public void setSelectedStatus(String statusNo, String statusName, String emergencyFlag, String commentInputFlag)
	throws Exception {
		// Writes the given status straight into the action bar views, with the name in red only
		// when emergencyFlag is "1". Unlike the copy inside asyncSaveStatus, it keeps no previous
		// values, and it neither saves to AppSettings nor sends anything.
		try{
			//アクションバーレイアウト
			LinearLayout layActionbar = (LinearLayout)FActivity.findViewById(R.id.LayActionbar);
            
			// ステータス表示領域の表示変更
			TextView textNo = (TextView)layActionbar.findViewById(R.id.txt_StatusNo);
			textNo.setText(statusNo);
			
			TextView textName = (TextView)layActionbar.findViewById(R.id.txt_StatusName);
			textName.setText(statusName);
			
			//選択されたステータスの緊急フラグに応じて色を変更
			if(emergencyFlag.equals("1")){
				// 緊急ステータスの場合
				textName.setTextColor(Color.RED);
			}else{
				// 通常ステータスの場合
				textName.setTextColor(Color.BLACK);
			}
			
			TextView txtEmergencyFlag = (TextView)layActionbar.findViewById(R.id.txt_EmergencyFlag);
			txtEmergencyFlag.setText(emergencyFlag);
			
			TextView txtCommentInputFlag = (TextView)layActionbar.findViewById(R.id.txt_CommentInputFlag);
			txtCommentInputFlag.setText(commentInputFlag);
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * Reloads the saved status from M_STATUS by its number and displays it. Example: saved "4"
	 * with a matching row displays row 4. Saved "4" with no row leaves StatusNo at "" and blanks
	 * the display. A null saved value blanks the display without opening the database. The finally
	 * block closes the database and the cursor on every path.
	 */
	public void setStatusData()
			throws Exception{
		SQLiteDatabase db = null;
		Cursor cur = null;
		String StatusNo = "";
		String StatusName = "";
		
		String StatusNoref = AppSettings.StatusNo();
		String EmergencyFlag = "";
		String CommentInputFlag = "";
		
		try{
			
			// ステータスNoが未設定の場合終了
			if (StatusNoref == null) {
				setSelectedStatus("","","","");
				return;
			}
			
			// DBオブジェクト
			db = new ComSQLite(FActivity.getApplicationContext()).getReadableDatabase();
			
			String sql =  "SELECT"+ "\n"
						+ "    StatusNo"+ "\n"
						+ ",   StatusName"+ "\n"
						+ ",   EmergencyFlag"+ "\n"
						+ ",   CommentInputFlag"+ "\n"
						+ "FROM"+ "\n"
						+ "    M_STATUS"+ "\n"
						+ "WHERE"+ "\n"
						+ "    StatusNo = ?;";
			// SQL実行
			cur = db.rawQuery(sql, new String[]{StatusNoref});

			// Only the first matching row is read.
			if (cur.moveToNext()) {
				// ステータスデータを取得
				StatusNo = cur.getString(cur.getColumnIndex("StatusNo"));
				StatusName = cur.getString(cur.getColumnIndex("StatusName"));
				EmergencyFlag = cur.getString(cur.getColumnIndex("EmergencyFlag"));
				CommentInputFlag = cur.getString(cur.getColumnIndex("CommentInputFlag"));
			}
			
			// ステータスNoが取得できなかった場合
			if(StatusNo.equals("")){
				setSelectedStatus("","","","");
			}else if(StatusNo.equals(StatusNoref)){
				setSelectedStatus(StatusNo, StatusName, EmergencyFlag, CommentInputFlag);
			}
			
		}catch(Exception e){
			throw e;
		}finally {
			// パラメータを閉じる
			if (db != null) {
				if (db.isOpen()){
					db.close();
					db = null;
				}
			}
			if (cur != null && !cur.isClosed()) {
				cur.close();
				cur = null;
			}
		}
	}
	

	
	/**
	 * ステータス情報送信処理（別スレッドにて実行）
	 */
	public class asyncSaveStatus extends AsyncTask<String, Void, Boolean>{
		/**
		 * The Before fields are filled by this task's own setSelectedStatus in onPreExecute with
		 * what the action bar showed before the change. onPostExecute writes them back when the
		 * send fails.
		 */
		private String BeforeStatusNo = null;
		private String BeforeStatusName = null;
		private String BeforeEmergencyFlag = null;
		private String BeforeCommentInputFlag = null;
		/**
		 * Comment taken from the first execute argument; onItemClick passes an empty string.
		 */
		private String StatusComment = null;
		//開始処理
		@Override
		protected void onPreExecute(){
			// Runs on the UI thread before doInBackground, so the list closes and the new status
			// appears immediately, before the network send.
			try{
				LOG.FunctionLog(TAG, "ステータス情報送信スレッド", "", "start");
				
				// ステータスリストウィンドウクローズ
				dismissStatusWindow();
				
				// 選択されたステータスを表示
				setSelectedStatus(SelectedStatusNo, SelectedStatusName, SelectedEmergencyFlag, SelectedCommentInputFlag);
				
			} catch (Exception e) {
				LOG.ErrorLog(TAG, "ステータス情報送信スレッド", e);
			}
		}
		//非同期処理部分
		@Override
		protected Boolean doInBackground(String... params) {
			try{
				// params[0] must exist; calling execute with no arguments would throw here, and
				// the send would be reported as failed.
				StatusComment = params[0];
				
				// WebApi処理を別スレッドで呼び出し
				// The send runs on this background thread and is awaited. If it throws, for example
				// when the web call fails or no last location is available, false is returned and
				// onPostExecute restores the old status.
				return WebSvcSendStatus(StatusComment);
				
			} catch (Exception e) {
				LOG.ErrorLog(TAG, "ステータス情報送信スレッド", e);
				return false;
			}
		}
		// ステータス情報送信
		private boolean WebSvcSendStatus(String statusComment)
		throws Exception {
			try {
				// Builds one request from the last known device location plus the vehicle
				// settings, stores it locally, then calls the web service.
				TerminalLocation terminalLocation = TerminalLocation.getInstance();
				DeviceLocation dev = terminalLocation.getLastLocation(AppSettings.ConnectFlag()); // 「接続オン」
				
				List<SendStatus.RequestData> sendData = new ArrayList<SendStatus.RequestData>();
				SendStatus.RequestData data = new SendStatus.RequestData();

				// Timestamp of the status change, taken when the request is built.
				data.WorkingDateTime = ComOther.getNowDateTimeMils();
				data.CarId = AppSettings.CarId();
				data.CarName = AppSettings.CarName();
				data.CarNo = AppSettings.CarNo();
				data.StatusNo = SelectedStatusNo;
				data.Latitude = String.valueOf(dev.getLatitude());
				data.Longitude = String.valueOf(dev.getLongitude());
				data.GPSAccuracy = dev.getAccuracy();
				data.MovementSpeed = String.valueOf(dev.getSpeed());
				// The bearing is cut to an int toward zero; for example, 123.9 becomes "123".
				data.MovementDirection = String.valueOf((int) dev.getBearing());
				data.Altitude = String.valueOf(dev.getAltitude());
				// ロケーション取得ポイントの種類
				data.TerminalFlag = dev.getTerminalFlag();
				data.Mileage = String.valueOf(dev.getMileage());
				data.EngineSpeed = String.valueOf(dev.getEngineSpeed());
				data.TemperatureSensor1 = String.valueOf(dev.getTemperature1());
				data.TemperatureSensor2 = String.valueOf(dev.getTemperature2());
				data.AccelerationSensorX = String.valueOf(dev.getAccelerationX());
				data.AccelerationSensorY = String.valueOf(dev.getAccelerationY());
				data.AccelerationSensorZ = String.valueOf(dev.getAccelerationZ());
				data.AngularVelocity = String.valueOf(dev.getAngularVelocity());
				data.DoorSensor1 = dev.getDoor();
				data.SimpleOperationEquipment = String.valueOf(dev.getSimpleEquipment());
				data.StateRecord = dev.getStateRecord();
				
				// ステータスコメント
				data.StatusComment = statusComment;

				// The service call takes a list, but only this one record is added.
				sendData.add(data);

				// WEB情報送信クラスのインスタンスを取得
				SendStatus sendStatus = new SendStatus(AppSettings.WebServiceUrl(), AppSettings.PlsKey());
				
				LOG.ProcessLog(TAG, "内部データ登録", "", "");
				// WEB情報送信データベースに送信待ちとして保存
				sendStatus.Insert(FActivity, data);

				// Because the insert happens first, the record is already stored locally when the
				// service call below fails or throws.
				LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
				// WEBサービスを呼び出す。
				SendStatus.Response rcvData = sendStatus.Execute(sendData);

				// WEBサービスの呼び出しが成功した場合、WEB情報送信データベースを更新
				if (rcvData != null && rcvData.ResultCode.equals("0")) {
					
					LOG.ProcessLog(TAG, "内部データ更新", "", "");
					// Marks the stored record as sent only for a non-null response with ResultCode
					// "0"; any other code leaves it unmarked.
					sendStatus.UpdateSent(FActivity, sendData);
				}
				
				// 現在の情報を保持
				AppSettings.StatusNo(SelectedStatusNo);
				
				// Reached whenever no exception occurred, whatever the result code, so the
				// selection is saved as current. Only a thrown error makes onPostExecute roll the
				// display back.
				return true;
			} catch (Exception e) {
				throw e;
			}
		}

		//終了処理
		//doInBackgroundの戻り値がこのメソッドの引数になります。
		@Override protected void onPostExecute(Boolean result) {
			try{
				// Runs on the UI thread with the result of doInBackground. A false result restores
				// the values captured in onPreExecute and shows the alert for message id
				// PD00A00010W.
				if(result == false){
					//変更前のステータスを表示
					LOG.ProcessLog(TAG,"変更前のステータスを表示","","");
					setSelectedStatus(BeforeStatusNo, BeforeStatusName, BeforeEmergencyFlag, BeforeCommentInputFlag);
					
					//送信失敗ダイアログを表示
					ComMessage.showAlertDialog(FActivity.getApplicationContext(), FActivity.getSupportFragmentManager(), "PD00A00010W", null, "").show();
					
				}else{
					LOG.FunctionLog(TAG, "ステータス情報送信スレッド", "", "end");
				}
			}catch(Exception e){
				LOG.ErrorLog(TAG, "ステータス情報送信スレッド", e);
			}
		}


		/**
		 * Shadows the outer setSelectedStatus. Before updating each view, it reads that view's
		 * current text into the matching Before field. The restore call in onPostExecute goes
		 * through here too, so it also overwrites the Before fields.
		 */
		private void setSelectedStatus(String statusNo, String statusName, String emergencyFlag, String commentInputFlag) throws Exception {
			// 選択されたステータスをセットし、変更前の値を保持する。
			try{
				//アクションバーレイアウト
				LinearLayout layActionbar = (LinearLayout)FActivity.findViewById(R.id.LayActionbar);
				
				// ステータス表示領域の表示変更
				TextView textNo = (TextView)layActionbar.findViewById(R.id.txt_StatusNo);
				BeforeStatusNo = textNo.getText().toString();
				textNo.setText(statusNo);
				
				TextView textName = (TextView)layActionbar.findViewById(R.id.txt_StatusName);
				BeforeStatusName = textName.getText().toString();
				textName.setText(statusName);
				
				if(emergencyFlag.equals("1")){
					// 緊急ステータスの場合
					textName.setTextColor(Color.RED);
				}else{
					// 通常ステータスの場合
					textName.setTextColor(Color.BLACK);
				}
				
				TextView txtEmergencyFlag = (TextView)layActionbar.findViewById(R.id.txt_EmergencyFlag);
				BeforeEmergencyFlag = txtEmergencyFlag.getText().toString();
				txtEmergencyFlag.setText(emergencyFlag);
				
				TextView txtCommentInputFlag = (TextView)layActionbar.findViewById(R.id.txt_CommentInputFlag);
				BeforeCommentInputFlag = txtCommentInputFlag.getText().toString();
				txtCommentInputFlag.setText(commentInputFlag);
				
			}catch(Exception e){
				throw e;
			}
		}
		
		
	}

	
	// ステータス関連（ドロップダウンリスト）
	/**
	 * ステータスドロップダウンリストのArrayAdapterクラス
	 */
	private class StatusDropDownAdapter extends ArrayAdapter<ActionbarStatusData> {

		// Viewを生成するためのインフレーター
		private LayoutInflater Inflater;
		
		// コンストラクタ
		public StatusDropDownAdapter(Context context, int textViewResourceId,
				List<ActionbarStatusData> objects) {
			// The textViewResourceId passed to ArrayAdapter is not used for the rows, because
			// getView inflates com_status_dropdown_item itself.
			super(context, textViewResourceId, objects);
			Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
		}

		/**
		 * Inflates a fresh row on every call instead of reusing the recycled view, then fills all
		 * four fields, including the two flag views that onItemClick reads back. On an exception
		 * the error is logged and the partly filled row is still returned.
		 */
		@Override
		public View getView(int position, View cnvertView, ViewGroup parent) {

			try{
				// ステータスデータ
				final ActionbarStatusData data = this.getItem(position);
				// レイアウトを生成
				cnvertView = Inflater.inflate(R.layout.com_status_dropdown_item,null);
				
		 		// ステータスデータを表示
	            TextView textNo = (TextView)cnvertView.findViewById(R.id.txt_StatusNo);
	            textNo.setText(data.StatusNo);
	            
	            TextView textName = (TextView)cnvertView.findViewById(R.id.txt_StatusName);
	            textName.setText(data.StatusName);
	            
	            //ステータスの緊急フラグに応じて色を変更
				if(data.EmergencyFlag.equals("1")){
					// 緊急ステータスの場合
					textName.setTextColor(Color.RED);
				}else{
					// 通常ステータスの場合
					textName.setTextColor(Color.BLACK);
				}
				
				TextView txtEmergencyFlag = (TextView)cnvertView.findViewById(R.id.txt_EmergencyFlag);
				txtEmergencyFlag.setText(data.EmergencyFlag);
				
				TextView txtCommentInputFlag = (TextView)cnvertView.findViewById(R.id.txt_CommentInputFlag);
				txtCommentInputFlag.setText(data.CommentInputFlag);

	 		}catch(Exception e){
				LOG.ErrorLog(TAG, "ステータス情報アダプタークラス", e);
	 		}


			return cnvertView;
		}
	}
	
	/**
	 * ステータスデータ管理クラス
	 */
	private class ActionbarStatusData {
		/**
		 * Values as read from M_STATUS, or blank; the flags are compared with "1", so any other
		 * value counts as not set.
		 */
		String StatusNo = null;
		String StatusName = null;
		String EmergencyFlag = null;
		String CommentInputFlag = null;
	}
	
	

	/**
	 * Does nothing if the menu is already open. getOptionUsedOnOff runs before initialDisplay, and
	 * showData then reads ComOther.OptionValidOnOff2 to decide on the schedule button.
	 */
	public void showOptionMenu(String MenuType) throws Exception{
		try{
			if(PopupWindow != null && PopupWindow.isShowing()){
				return;
			}
			
			//オプションメニューの表示・非表示の設定を保持
			ComOther.getOptionUsedOnOff(FActivity.getApplicationContext());
			
			//オプションメニューの初期設定
			initialDisplay(MenuType);
			
			// onClick sets Anchor to the option button; without an anchor, the menu is placed at
			// the bottom of the decor view.
			if(Anchor != null){
				this.PopupWindow.showAsDropDown(Anchor,0,0);
			}else{
				//キーボードで隠れないようにする処理（bottomに表示）
				this.PopupWindow.showAtLocation(FActivity.getWindow().getDecorView(),Gravity.BOTTOM,0,0);
			}
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * ポップアップ初期表示
	 * メニュー種別「0：ログアウトのみ」「1：スケジュール・温度センサー・ログアウト」
	 */
	private void initialDisplay(String menuType)
	throws Exception{
		try{
			// A new window and layout are built each time the menu opens, so button visibility is
			// decided from scratch for the current screen.
			PopupWindow = new PopupWindow(FActivity.getApplicationContext());
			
			// ポップアップ用レイアウトの取得
			LayoutInflater inflater = (LayoutInflater) FActivity.getApplicationContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			
			View view = inflater.inflate(R.layout.com_optionmenu, null);
			PopupWindow.setContentView(view);
			
			PopupWindow.setWidth(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			PopupWindow.setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			
			// タッチして消えるようにする。
			PopupWindow.setOutsideTouchable(true);
			PopupWindow.setFocusable(true);
			
			//データ表示
			showData(menuType, view);
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * For menuType "1", logout is shown, and the schedule and temperature sensor buttons are shown
	 * unless that screen is the one in front; schedule is also hidden when OptionValidOnOff2 is
	 * "0". For "0", only logout is shown. Any other value changes nothing, so the layout's own
	 * visibility stays and no listeners are attached. Only the buttons made visible get this
	 * instance as their click listener.
	 */
	private void showData(String menuType, View view)
	throws Exception{

		try{
			if(menuType.equals("1")){
				
				//アクティビティ情報取得
				ActivityManager manager = (ActivityManager) FActivity.getSystemService(Context.ACTIVITY_SERVICE);
				
				//システムで実行中のタスク一覧を取得(1は最後に実行したタスク)
				List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
				//フォアグランドのアクティビティクラス名
				String  ActivityName = tasks.get(0).topActivity.getClassName();
				
				Button BtnTemplateList = (Button)view.findViewById(R.id.BtnOptionMenuTemplateList);
				BtnTemplateList.setVisibility(View.GONE);
				
				Button BtnSchedule = (Button)view.findViewById(R.id.BtnOptionMenuSchedule);
				
				if(ComOther.OptionValidOnOff2.equals("0")){	// スケジュールメニュー
					//使用不可の場合
					BtnSchedule.setVisibility(View.GONE);
				}else{
					//スケジュール画面以外の場合
					if (!(ActivityName.equals( ActScheduleList.class.getCanonicalName() ))) {
						BtnSchedule.setVisibility(View.VISIBLE);
						BtnSchedule.setOnClickListener(this);	
					}else{
						BtnSchedule.setVisibility(View.GONE);
					}
				}
				
				Button BtnMap = (Button)view.findViewById(R.id.BtnOptionMenuMap);
				BtnMap.setVisibility(View.GONE);
				
				Button btnMessage = (Button)view.findViewById(R.id.BtnOptionMenuMessage);
				btnMessage.setVisibility(View.GONE);

				Button btnApplSet = (Button)view.findViewById(R.id.BtnOptionMenuApplicationSettings);
				btnApplSet.setVisibility(View.GONE);
				
				//温度センサー画面以外
				Button btntemp = (Button)view.findViewById(R.id.BtnOptionMenuTemperatureSensor);
				if (!(ActivityName.equals( ActTempSensor.class.getCanonicalName() ))) {
					btntemp.setVisibility(View.VISIBLE);
					btntemp.setOnClickListener(this);
				}else{
					btntemp.setVisibility(View.GONE);
				}
				
				Button btnOtherSearch = (Button)view.findViewById(R.id.BtnOptionMenuOtherUserSerch);
				btnOtherSearch.setVisibility(View.GONE);
				
				Button btnMainmenu = (Button)view.findViewById(R.id.BtnOptionMenuTopMenu);
				btnMainmenu.setVisibility(View.GONE);
				
				Button btnLogout = (Button)view.findViewById(R.id.BtnOptionMenuLogout);
				btnLogout.setVisibility(View.VISIBLE);
				btnLogout.setOnClickListener(this);
				
			}else if(menuType.equals("0")){
				
				Button BtnTemplateList = (Button)view.findViewById(R.id.BtnOptionMenuTemplateList);
				BtnTemplateList.setVisibility(View.GONE);
				
				Button BtnSchedule = (Button)view.findViewById(R.id.BtnOptionMenuSchedule);
				BtnSchedule.setVisibility(View.GONE);
				
				Button BtnMap = (Button)view.findViewById(R.id.BtnOptionMenuMap);
				BtnMap.setVisibility(View.GONE);
				
				Button btnMessage = (Button)view.findViewById(R.id.BtnOptionMenuMessage);
				btnMessage.setVisibility(View.GONE);
								
				Button btnApplSet = (Button)view.findViewById(R.id.BtnOptionMenuApplicationSettings);
				btnApplSet.setVisibility(View.GONE);
				
				Button btntemp = (Button)view.findViewById(R.id.BtnOptionMenuTemperatureSensor);
				btntemp.setVisibility(View.GONE);
				
				Button btnOtherSearch = (Button)view.findViewById(R.id.BtnOptionMenuOtherUserSerch);
				btnOtherSearch.setVisibility(View.GONE);
				
				Button btnMainmenu = (Button)view.findViewById(R.id.BtnOptionMenuTopMenu);
				btnMainmenu.setVisibility(View.GONE);
				
				Button btnLogout = (Button)view.findViewById(R.id.BtnOptionMenuLogout);
				btnLogout.setVisibility(View.VISIBLE);
				btnLogout.setOnClickListener(this);
			}
		}catch(Exception e){
			throw e;
		}
	
	}

	/**
	 * Null until the option menu is first opened.
	 */
	public boolean isOptMenuShowing() {
		if (this.PopupWindow == null) {
			return false;
		} else {
			return this.PopupWindow.isShowing();
		}
	}
	
	/**
	 * Called after each navigation, so the menu is closed once the transition call returns.
	 */
	private void dismissOptionMenuWindow(){
		if (this.isOptMenuShowing()) {
			this.PopupWindow.dismiss();
		}
	}
}
