/*
 * Builds the popup that appears when a visit location is tapped on the visit-mode map. A caller
 * invokes PopupMenuLocationPoint on any instance; that method packs the arguments into a Bundle
 * and shows a fresh instance. The fresh instance's onCreateDialog reads the arguments back and
 * builds an AlertDialog whose menu items depend on the goal type, the user authority and whether
 * the parking point differs from the location. Tapping an item closes the popup and forwards the
 * stored location data to the fragment registered through setListener. That fragment and the
 * FragmentManager sit in static fields, so every instance shares them, including the one
 * PopupMenuLocationPoint creates.
 */
package com.caldavo.system.CALDAVOLocationService.schedule.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

/**
 * 訪問モードの地図表示画面に訪問場所をタップした時ポップアップダイアログ
 * 
 */
public class DlgMapPopupDestinationSchedule extends DialogFragment implements android.view.View.OnClickListener{

	@SuppressWarnings("unused")
	private static final String TAG = DlgMapPopupDestinationSchedule.class.getSimpleName();
	private final String SCREEN_ID = "PLSA04019";
	/**
	 * Set only on the instance whose PopupMenuLocationPoint is called, not on the instance that is
	 * actually shown.
	 */
	private android.content.Context Context = null;
	private Dialog PopupDialog = null;
	private AlertDialog.Builder Builder = null;
	/**
	 * These fields are filled from the arguments Bundle in onCreateDialog and read later by
	 * onClick, so they hold real values only after the dialog has been built.
	 */
	String GoalType = null;
	String LocationId = null;
	String LocationName = null;
	double LocationLatitude = 0.0;		// 訪問場所.攻め先緯度
	double LocationLongitude = 0.0;		// 訪問場所.攻め先経度
	double ParkingLatitude = 0.0;		// 訪問場所.駐車場緯度
	double ParkingLongitude = 0.0;		// 訪問場所.駐車場経度
	/**
	 * Because this is static, a setListener call on any instance reaches the shown one, and it is
	 * cleared when any instance is destroyed.
	 */
	private static android.support.v4.app.Fragment parentFragment;
	private static FragmentManager FManager;

	/** アプリケーション基本クラス */
	private static AppSettings AppSettings = null;

    /**
     * アクティビティと接続された時に呼ばれる
     */
    @Override
	public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * 破棄時に呼び出し元Fragmentの参照を解放する
     */
    @Override
	public void onDestroy() {
        super.onDestroy();
        parentFragment = null;
    }

	/**
     * インターフェイスの変数に, 親のフラグメントのインスタンスを設定する
     */
    public void setListener(android.support.v4.app.Fragment fragment) {
    	parentFragment = fragment;
    }

    /**
	 * 目的地ポップＵＰメニューの表示 ※引数説明 goal_type：目的地タイプ　1:訪問場所, 2:任意位置
	 * location_id：訪問場所ID location_nm:訪問場所名称
     * position_lat:位置緯度, position_lon:位置経度
	 */
    public void PopupMenuLocationPoint(String goal_type, String location_id, String location_nm,
    		double position_lat, double position_lon, double parking_lat, double parking_lon,
    		Context context, FragmentManager fManager) throws Exception{
    	final String METHOD_NAME = "目的地ポップＵＰメニューの表示";
		try {
			LOG.FunctionLog(TAG, METHOD_NAME, "", "start");
			// Stored statically, and the new instance created below is shown through this manager
			// with the class's simple name as its tag.
			FManager = fManager;
			AppSettings = new AppSettings(context);
	    	Context = context;
	    	// A new instance is shown, not this one, so data reaches it only through the Bundle
	    	// and the static fields.
	    	DlgMapPopupDestinationSchedule DlgMapPopupDestinationSchedule = new DlgMapPopupDestinationSchedule();
			// ダイアログへパラメータの受け渡し　Bundle形式で渡す
			Bundle args = new Bundle();
			// These keys must match the ones read in onCreateDialog, and the location position is
			// stored under "Latitude" and "Longitude".
			args.putString("GoalType", goal_type);
			args.putString("LocationId", location_id);
			args.putString("LocationName", location_nm);
			args.putDouble("Latitude", position_lat);
			args.putDouble("Longitude", position_lon);
			args.putDouble("ParkingLatitude", parking_lat);
			args.putDouble("ParkingLongitude", parking_lon);
			DlgMapPopupDestinationSchedule.setArguments(args);
			// Cancelable, so pressing back or tapping outside closes the popup without any
			// listener call.
			DlgMapPopupDestinationSchedule.setCancelable(true);
			DlgMapPopupDestinationSchedule.show(FManager, TAG);
			LOG.FunctionLog(TAG, METHOD_NAME, "", "end");
		} catch (Exception e) {
			LOG.ErrorLog(TAG, METHOD_NAME, e);
			// The exception is logged and then rethrown, so the caller still sees the failure.
			throw e;
		}
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		try {
			Builder = new AlertDialog.Builder(getActivity());
			// Read again here, as a dialog restored with its screen after the process was
			// restarted finds the static settings unset.
			AppSettings = new AppSettings(getActivity());
			// パラメータの取得
			GoalType = this.getArguments().getString("GoalType");
			LocationId = this.getArguments().getString("LocationId");
			LocationName = this.getArguments().getString("LocationName");
			// A key that is missing reads as 0.0 for a double and as null for a string, as Bundle
			// defines.
			LocationLatitude = this.getArguments().getDouble("Latitude");
			LocationLongitude = this.getArguments().getDouble("Longitude");
			ParkingLatitude = this.getArguments().getDouble("ParkingLatitude");
			ParkingLongitude = this.getArguments().getDouble("ParkingLongitude");

			ComOther.getOptionUsedOnOff(this.getActivity());
			// ダイアログのビューを生成
			View view = this.getActivity().getLayoutInflater().inflate( R.layout.dlg_map_popup_destination, null);
			// The goal type picks the menu: "1" builds the location menu and "2" hides every item.
			// Any other value keeps the layout as inflated, with no title and no listeners. A null
			// goal type makes the equals call below throw, which ends in the default dialog from
			// the catch block.
			Builder.setView(view);

			// 目的地タイプ　1:訪問場所, 2:任意位置
			if(GoalType.equals("1")){	// 1:訪問場所
				Builder.setTitle(LocationName);

				/* 訪問場所詳細   */
				Button btn_show_location_detail = (Button) view.findViewById(R.id.item_show_location_detail);
				// For goal type "1", the detail item is the only one wired for every authority.
				btn_show_location_detail.setOnClickListener(this);

				/* 訪問場所編集/削除   */
				Button btn_edit_location_point = (Button) view.findViewById(R.id.item_edit_location_point);
				ImageView btn_edit_location_line = (ImageView) view.findViewById(R.id.divider2);
				// Authority "3" shows and wires the edit item and "4" hides it. Any other value
				// keeps the layout's own visibility with no listener, so a tap on the item does
				// nothing.
				if (AppSettings.UserAuthority().equals("3")){	//ユーザ権限により、表示・非表示設定
					btn_edit_location_point.setVisibility(View.VISIBLE);
					btn_edit_location_point.setOnClickListener(this);
					btn_edit_location_line.setVisibility(View.VISIBLE);
				} else if (AppSettings.UserAuthority().equals("4")){
					btn_edit_location_point.setVisibility(View.GONE);
					btn_edit_location_line.setVisibility(View.GONE);
				}

				/* 駐車場登録   */
				Button btn_entry_parking_point = (Button) view.findViewById(R.id.item_entry_parking_point);
				ImageView btn_entry_parking_line = (ImageView) view.findViewById(R.id.divider3);
				// Example: location (35.0, 139.0) with parking (35.0, 139.0) shows registration
				// and hides parking edit, while parking (35.1, 139.0) does the reverse. The
				// doubles are compared with ==, so any difference at all counts as a registered
				// parking point.
				if (AppSettings.UserAuthority().equals("3")){	//ユーザ権限により、表示・非表示設定
					// 攻め先と駐車場が同じ場合は、駐車場が未登録
					if(LocationLatitude==ParkingLatitude && LocationLongitude==ParkingLongitude){
						btn_entry_parking_point.setVisibility(View.VISIBLE);
						btn_entry_parking_point.setOnClickListener(this);
						btn_entry_parking_line.setVisibility(View.VISIBLE);
					}else{
						btn_entry_parking_point.setVisibility(View.GONE);
						btn_entry_parking_line.setVisibility(View.GONE);
					}
				} else if (AppSettings.UserAuthority().equals("4")){
					btn_entry_parking_point.setVisibility(View.GONE);
					btn_entry_parking_line.setVisibility(View.GONE);
				}

				/* 駐車場編集/削除   */
				Button btn_edit_parking_point = (Button) view.findViewById(R.id.item_edit_parking_point);
				ImageView btn_edit_parking_line = (ImageView) view.findViewById(R.id.divider4);
				// This mirrors the registration check, so for authority "3" exactly one of the two
				// parking items is shown.
				if (AppSettings.UserAuthority().equals("3")){	//ユーザ権限により、表示・非表示設定
					// 攻め先と駐車場が同じ場合は、編集ボタンを表示しない
					if(LocationLatitude==ParkingLatitude && LocationLongitude==ParkingLongitude){
						btn_edit_parking_point.setVisibility(View.GONE);
						btn_edit_parking_line.setVisibility(View.GONE);
					}else{
						btn_edit_parking_point.setVisibility(View.VISIBLE);
						btn_edit_parking_point.setOnClickListener(this);
						btn_edit_parking_line.setVisibility(View.VISIBLE);
					}
				} else if (AppSettings.UserAuthority().equals("4")){
					btn_edit_parking_point.setVisibility(View.GONE);
					btn_edit_parking_line.setVisibility(View.GONE);
				}

				/* 訪問スケジュール登録   */
				Button btn_entry_schedule = (Button) view.findViewById(R.id.item_entry_schedule);
				ImageView btn_entry_schedule_line = (ImageView) view.findViewById(R.id.divider5);
				// For goal type "1", the schedule entry, result report and unscheduled visit items
				// are always hidden.
				btn_entry_schedule.setVisibility(View.GONE);
				btn_entry_schedule_line.setVisibility(View.GONE);

				/* 訪問結果報告   */
				Button btn_result_report_schedule = (Button) view.findViewById(R.id.item_result_report_schedule);
				ImageView btn_result_report_line = (ImageView) view.findViewById(R.id.divider5);
				btn_result_report_schedule.setVisibility(View.GONE);
				btn_result_report_line.setVisibility(View.GONE);

				/* 計画外訪問報告   */
				Button btn_result_report_unscheduled_visit = (Button) view.findViewById(R.id.item_result_report_unscheduled_visit);
				ImageView btn_result_report_unscheduled_visit_line = (ImageView) view.findViewById(R.id.divider6);
				btn_result_report_unscheduled_visit.setVisibility(View.GONE);
				btn_result_report_unscheduled_visit_line.setVisibility(View.GONE);

			}else if(GoalType.equals("2")){	// 2:任意位置
				// For goal type "2", every item is hidden, so the popup shows only the title and
				// the close button.
				Builder.setTitle( getString(R.string.MapPopupOptionalTitle) );
				/* 訪問場所詳細   */
				Button btn_show_location_detail = (Button) view.findViewById(R.id.item_show_location_detail);
				ImageView btn_show_location_detail_line = (ImageView) view.findViewById(R.id.divider1);
				btn_show_location_detail.setVisibility(View.GONE);
				btn_show_location_detail_line.setVisibility(View.GONE);

				/* 訪問場所編集/削除   */
				Button btn_edit_location_point = (Button) view.findViewById(R.id.item_edit_location_point);
				ImageView btn_edit_location_line = (ImageView) view.findViewById(R.id.divider2);
				btn_edit_location_point.setVisibility(View.GONE);
				btn_edit_location_line.setVisibility(View.GONE);

				/* 駐車場登録   */
				Button btn_entry_parking_point = (Button) view.findViewById(R.id.item_entry_parking_point);
				ImageView btn_entry_parking_line = (ImageView) view.findViewById(R.id.divider3);
				btn_entry_parking_point.setVisibility(View.GONE);
				btn_entry_parking_line.setVisibility(View.GONE);

				/* 駐車場編集/削除   */
				Button btn_edit_parking_point = (Button) view.findViewById(R.id.item_edit_parking_point);
				ImageView btn_edit_parking_line = (ImageView) view.findViewById(R.id.divider4);
				btn_edit_parking_point.setVisibility(View.GONE);
				btn_edit_parking_line.setVisibility(View.GONE);

				/* 訪問スケジュール登録   */
				Button btn_entry_schedule = (Button) view.findViewById(R.id.item_entry_schedule);
				ImageView btn_entry_schedule_line = (ImageView) view.findViewById(R.id.divider5);
				btn_entry_schedule.setVisibility(View.GONE);
				btn_entry_schedule_line.setVisibility(View.GONE);

				/* 訪問結果報告   */
				Button btn_result_report_schedule = (Button) view.findViewById(R.id.item_result_report_schedule);
				ImageView btn_result_report_line = (ImageView) view.findViewById(R.id.divider6);
				btn_result_report_schedule.setVisibility(View.GONE);
				btn_result_report_line.setVisibility(View.GONE);

				/* 計画外訪問報告   */
				Button btn_result_report_unscheduled_visit = (Button) view.findViewById(R.id.item_result_report_unscheduled_visit);
				ImageView btn_result_report_unscheduled_visit_line = (ImageView) view.findViewById(R.id.divider6);
				btn_result_report_unscheduled_visit.setVisibility(View.GONE);
				btn_result_report_unscheduled_visit_line.setVisibility(View.GONE);

			}

			// ボタンの設定
			Builder.setNegativeButton("閉じる", null);
			//ダイアログを生成
			PopupDialog = this.Builder.create();
			// Kept in PopupDialog so that DialogDismiss can close it from onClick.
			return this.PopupDialog;
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "ダイアログの作成", e);
			return super.onCreateDialog(savedInstanceState);
		}
	}

	/**
	 * Does nothing if the dialog was never built or is already closed.
	 */
	public void DialogDismiss(){
		if (PopupDialog != null) {
			if (PopupDialog.isShowing() == true) {
				PopupDialog.dismiss();
			}
		}
	}

	//ダイアログのボタンがクリックされた場合の処理
	@Override
	public void onClick(View view) {
		// The popup is closed before the listener runs, whatever item was tapped.
		DialogDismiss();
		// The fragment given to setListener must implement
		// OnDlgMapPopupDestinationItemClickListener. Otherwise this cast throws. If none is set,
		// the click only closes the popup.
		OnDlgMapPopupDestinationItemClickListener listener = (OnDlgMapPopupDestinationItemClickListener) parentFragment;
		if (listener == null) {
			return;
		}
		// Each case passes the values read in onCreateDialog, and an id with no case does nothing
		// beyond closing the popup.
		switch (view.getId()) {
			/* メインメニュー   */
			case R.id.item_show_location_detail:								/* 訪問場所詳細      */
				listener.onDlgMapPopupDestinationItemShowLocationDetail(LocationId, LocationName);
				break;
			case R.id.item_edit_location_point:									/* 訪問場所編集/削除   */
				// The edit and parking items pass both the location and parking coordinates, while
				// the detail item passes only the id and name.
				listener.onDlgMapPopupDestinationItemEditLocationPoint(LocationId, LocationName, LocationLatitude, LocationLongitude, ParkingLatitude, ParkingLongitude);
				break;
			case R.id.item_entry_parking_point:									/* 駐車場登録   */
				listener.onDlgMapPopupDestinationItemEntryParkingPoint(LocationId, LocationName, LocationLatitude, LocationLongitude, ParkingLatitude, ParkingLongitude);
				break;
			case R.id.item_edit_parking_point:									/* 駐車場編集/削除   */
				listener.onDlgMapPopupDestinationItemEditParkingPoint(LocationId, LocationName, LocationLatitude, LocationLongitude, ParkingLatitude, ParkingLongitude);
				break;
		}
	}

	/**
	 * 目的地ポップアップメニュークリックリスナー
	 *
	 */
	public static interface OnDlgMapPopupDestinationItemClickListener {
		/* メインメニュー   */
		public void onDlgMapPopupDestinationItemShowLocationDetail(String location_id, String location_nm );
		public void onDlgMapPopupDestinationItemEditLocationPoint(String location_id, String location_nm, double location_lat, double location_lon, double parking_lat, double parking_lon );
		public void onDlgMapPopupDestinationItemEntryParkingPoint(String location_id, String location_nm, double location_lat, double location_lon, double parking_lat, double parking_lon );
		public void onDlgMapPopupDestinationItemEditParkingPoint(String location_id, String location_nm, double location_lat, double location_lon, double parking_lat, double parking_lon );
	}


}
