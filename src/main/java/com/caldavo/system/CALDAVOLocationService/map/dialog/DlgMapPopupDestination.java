/*
 * Builds the popup menu for a map destination as an AlertDialog whose buttons depend on the goal
 * type, the user authority and an option flag, and forwards each tap to the host activity. A
 * caller invokes PopupMenuDestinationPoint on an existing instance; it creates a fresh instance,
 * stores the destination in that instance's arguments and shows it. The fresh instance's
 * onCreateDialog copies the arguments into fields, inflates the layout and sets each button's
 * visibility and listener. onAttach takes the host activity as the listener, and onClick closes
 * the dialog and calls the listener method matching the tapped button.
 */
package com.caldavo.system.CALDAVOLocationService.map.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

/**
 * The class is its own OnClickListener, so every wired button routes to onClick and is told apart
 * there by view id.
 */
public class DlgMapPopupDestination extends DialogFragment implements View.OnClickListener{
	// クラス名
	private static final String TAG = "DlgMapPopupDestination";

	// 画面ＩＤ
	private final String SCREEN_ID = "PLSA04019";
	
	/**
	 * Static so the new dialog instance created in PopupMenuDestinationPoint can read them in its
	 * onCreateDialog, which also reads AppSettings again for a dialog restored on its own.
	 */
	private static FragmentManager FManager;
	private static AppSettings AppSettings;

	// 当処理を呼んだアクティビティ
	private Context Context = null;

	// ダイアログ処理用
	private Dialog PopupDialog = null;
	/**
	 * Both are set in onCreateDialog; PopupDialog stays null until then, which DialogDismiss
	 * checks before touching it.
	 */
	private AlertDialog.Builder Builder = null;

	// ダイアログで取得したイベントをアクティビティ（＝呼び出し元）に返す為のリスナ（ガワだけ）
	protected OnDlgMapPopupDestinationItemClickListener Listener = null;
	/**
	 * The host activity must implement this interface. While Listener is still null, onAttach
	 * casts the activity to it, so a host that does not implement it fails with ClassCastException
	 * on attach.
	 */
	public interface OnDlgMapPopupDestinationItemClickListener{
		public void onDlgMapPopupDestinationItemShowLocationDetail(String id,String name);
		public void onDlgMapPopupDestinationItemEditLocationPoint(String id,String name,double latitude,double longitude,double paking_latitude,double paking_longitude);
		public void onDlgMapPopupDestinationItemEntryParkingPoint(String id,String name,double latitude,double longitude,double paking_latitude,double paking_longitude);
		public void onDlgMapPopupDestinationItemEditParkingPoint(String id,String name,double latitude,double longitude,double paking_latitude,double paking_longitude);
		public void onDlgMapPopupDestinationItemEntrySchedule(String id,String name);
		public void onDlgMapPopupDestinationItemResultReportSchedule(String id,String name);
		public void onDlgMapPopupDestinationItemResultReportUnscheduledVisit(String id,String name);
	}

	// 保持する情報
	protected String GoalType = null;
	/**
	 * These are filled from the arguments in onCreateDialog and passed on by onClick. Parking
	 * coordinates equal to the location coordinates are read as no parking point registered, which
	 * decides between the parking entry and parking edit buttons.
	 */
	protected String LocationId = null;
	protected String LocationName = null;
	protected double LocationLatitude = 0;
	protected double LocationLongitude = 0;
	protected double ParkingLatitude = 0;
	protected double ParkingLongitude = 0;

	/**
	 * アタッチ時のリスナー設定
	 * 
	 * @param Activity アタッチ先のアクティビティ
	 * @return なし
	 * @throws なし
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// An existing listener is kept, so the activity is taken only on an attach where none is
		// set yet.
		if(Listener == null){
			Listener = (OnDlgMapPopupDestinationItemClickListener) activity;
		}
	}


	/**
	 *  目的地ポップアップメニューの表示
	 * ダイアログを表示する前に初期化処理を行う。
	 * 
	 * @param goal_type 目的地種別（目的地：１、選択可能：２）
	 * @param location_id 目的地ＩＤ
	 * @param location_name 目的地名
	 * @param latitude 目的地緯度
	 * @param longitude 目的地経度
	 * @param paking_latitude 駐車点緯度
	 * @param paking_longitude 駐車点経度
	 * @param context アクティビティのコンテキスト
	 * @param fmanager フラグメントマネージャ
	 * @return なし
	 * @throws Exception
	 */
	public void PopupMenuDestinationPoint(
			String goal_type,
			String location_id,
			String location_name,
			double latitude,
			double longitude,
			double paking_latitude,
			double paking_longitude,
			Context context,
			FragmentManager fmanager)throws Exception{

		try{
			LOG.FunctionLog(TAG,"目的地ポップＵＰメニューの表示", "", "start");

			// ダイアログフラグメントの作成
			DlgMapPopupDestination dlg = new DlgMapPopupDestination();
			// FManager and AppSettings are static, so the new instance sees the same values;
			// Context is stored on this instance, not on dlg.
			FManager = fmanager;
			AppSettings = new AppSettings(context);

			// 当処理を呼び出した場所
			Context = context;

			// 引数をバンドルにセット
			Bundle bundle = new Bundle();
			// These keys must match the ones read in onCreateDialog. Unlike fields, arguments are
			// kept when the fragment is recreated.
			bundle.putString("GoalType", goal_type);
			bundle.putString("LocationId", location_id);
			bundle.putString("LocationName", location_name);
			bundle.putDouble("Latitude", latitude);
			bundle.putDouble("Longitude", longitude);
			bundle.putDouble("ParkingLatitude", paking_latitude);
			bundle.putDouble("ParkingLongitude", paking_longitude);

			// 引数をダイアログにセット
			dlg.setArguments(bundle);

			// ダイアログをキャンセル可能にする
			dlg.setCancelable(true);

			// ダイアログを表示
			dlg.show(FManager, TAG);

			LOG.FunctionLog(TAG,"目的地ポップＵＰメニューの表示", "", "end");

		}catch (Exception e) {
			LOG.ErrorLog(TAG,"目的地ポップＵＰメニューの表示", e);
			// Logs and then rethrows, so the caller still sees the failure.
			throw e;
		}
	}

	/**
	 * ダイアログの表示
	 * ダイアログを表示する前に初期化処理を行う。
	 * 
	 * @param Bundle savedInstanceState
	 * @return Dialog ダイアログオブジェクト
	 * @throws なし
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		try {
			// ＡｌｅｒｔＤｉａｌｏｇのビルダー生成
			Builder = new AlertDialog.Builder(getActivity());
			// Read again here, as a dialog restored with its screen after the process was
			// restarted finds the static settings unset.
			AppSettings = new AppSettings(getActivity());

			// 引数から引き継ぎ
			GoalType = getArguments().getString("GoalType");
			// Missing keys give null strings and 0.0 doubles, so an absent location defaults to
			// coordinates of 0.
			LocationId = getArguments().getString("LocationId");
			LocationName = getArguments().getString("LocationName");
			LocationLatitude = getArguments().getDouble("Latitude");
			LocationLongitude = getArguments().getDouble("Longitude");
			ParkingLatitude = getArguments().getDouble("ParkingLatitude");
			ParkingLongitude = getArguments().getDouble("ParkingLongitude");

			// オプションの使用有無のフラグを取得する。
			ComOther.getOptionUsedOnOff(getActivity());

			// 目的地ポップアップで表示するメニューのエリアを作成
			View contentView = getActivity().getLayoutInflater().inflate(R.layout.dlg_map_popup_destination, null);

			// ビルダーにView を登録
			Builder.setView(contentView);

			// Goal type '1' offers the destination's own actions under its name as title, and '2'
			// offers only the unscheduled visit report. Any other value skips both branches,
			// leaving the layout defaults with no title and no listeners. A null goal type throws
			// here and falls to the catch.
			if(GoalType.equals("1")){

				// アラートダイアログのタイトルを目的地名に
				Builder.setTitle(LocationName);

				// 目的地詳細タップ
				Button btnShowLocationDetail = (Button) contentView.findViewById(R.id.item_show_location_detail);
				// Location detail has no authority or option check, so every user sees it for goal
				// type 1.
				btnShowLocationDetail.setOnClickListener(this);

				// 目的地編集タップ
				Button btnEditLocationPoint = (Button) contentView.findViewById(R.id.item_edit_location_point);
				ImageView divider1 = (ImageView) contentView.findViewById(R.id.divider2);
				// Authority '3' shows and wires the button, and '4' hides it. Any other value
				// keeps the layout default and attaches no listener, so a visible button would do
				// nothing. The same pattern repeats for the parking and schedule buttons below.
				if(AppSettings.UserAuthority().equals("3")){
					// 拠点権限ユーザーの場合は表示
					btnEditLocationPoint.setVisibility(View.VISIBLE);
					btnEditLocationPoint.setOnClickListener(this);
					divider1.setVisibility(View.VISIBLE);
				}else if(AppSettings.UserAuthority().equals("4")){
					// 閲覧権限の場合は非表示
					btnEditLocationPoint.setVisibility(View.GONE);
					divider1.setVisibility(View.GONE);
				}

				// 駐車点登録タップ（駐車点未登録の場合のみ可能）
				Button btnEntryParkingPoint = (Button) contentView.findViewById(R.id.item_entry_parking_point);
				ImageView divider2 = (ImageView) contentView.findViewById(R.id.divider3);
				// For authority '3' the entry button shows only when the parking point equals the
				// location point, and the edit button below uses the opposite test, so exactly one
				// of the two is offered. For example, a parking point that differs only in
				// longitude gives the edit button.
				if(AppSettings.UserAuthority().equals("3")){
					// 拠点権限ユーザーの場合
					if ((LocationLatitude == ParkingLatitude)
							&& (LocationLongitude == ParkingLongitude)) {
						// 初期値の場合は表示
						btnEntryParkingPoint.setVisibility(View.VISIBLE);
						btnEntryParkingPoint.setOnClickListener(this);
						divider2.setVisibility(View.VISIBLE);
					} else {
						// それ以外は非表示
						btnEntryParkingPoint.setVisibility(View.GONE);
						divider2.setVisibility(View.GONE);
					}
				}else if(AppSettings.UserAuthority().equals("4")){
					// 閲覧権限の場合は非表示
					btnEntryParkingPoint.setVisibility(View.GONE);
					divider2.setVisibility(View.GONE);
				}

				// 駐車点編集タップ（駐車点登録済みの場合のみ可能）
				Button btnEditParkingPoint = (Button) contentView.findViewById(R.id.item_edit_parking_point);
				ImageView divider3 = (ImageView) contentView.findViewById(R.id.divider4);
				if(AppSettings.UserAuthority().equals("3")){
					// 拠点権限ユーザーの場合
					if ((LocationLatitude == ParkingLatitude)
							&& (LocationLongitude == ParkingLongitude)) {
						// 初期値の場合は非表示
						btnEditParkingPoint.setVisibility(View.GONE);
						divider3.setVisibility(View.GONE);
					} else {
						// それ以外は表示
						btnEditParkingPoint.setVisibility(View.VISIBLE);
						btnEditParkingPoint.setOnClickListener(this);
						divider3.setVisibility(View.VISIBLE);
					}
				}else if(AppSettings.UserAuthority().equals("4")){
					// 閲覧権限の場合は非表示
					btnEditParkingPoint.setVisibility(View.GONE);
					divider3.setVisibility(View.GONE);
				}

				// 運行予定登録ボタン（Ｏｐｔｉｏｎ２が「１」の場合のみ表示、選択可能の目的地の場合は非表示）
				Button btnEntrySchedule = (Button) contentView.findViewById(R.id.item_entry_schedule);
				ImageView divider4 = (ImageView) contentView.findViewById(R.id.divider5);
				// OptionValidOnOff2 is a static string of ComOther, read after the
				// getOptionUsedOnOff call above. '0' hides the schedule entry, '1' hands the
				// decision to the authority check, and any other value leaves the layout default
				// without a listener.
				if (ComOther.OptionValidOnOff2.equals("0")) {
					// Optionが無効の場合、非表示
					btnEntrySchedule.setVisibility(View.GONE);
					divider4.setVisibility(View.GONE);
				} else if (ComOther.OptionValidOnOff2.equals("1")) {
					// Optionが有効の場合
					if(AppSettings.UserAuthority().equals("3")){
						// 拠点権限ユーザーの場合のみ活性
						btnEntrySchedule.setVisibility(View.VISIBLE);
						btnEntrySchedule.setOnClickListener(this);
						divider4.setVisibility(View.VISIBLE);
					}else if(AppSettings.UserAuthority().equals("4")){
						// 閲覧権限の場合は非表示
						btnEntrySchedule.setVisibility(View.GONE);
						divider4.setVisibility(View.GONE);
					}
				}

				// 実績報告タップ（Ｏｐｔｉｏｎ２が「１」の場合のみ表示、選択可能の目的地の場合は非表示）
				Button btnResultReportSchedule = (Button) contentView.findViewById(R.id.item_result_report_schedule);
				ImageView divider5 = (ImageView) contentView.findViewById(R.id.divider6);
				// Unlike schedule entry, the result report has no authority check: with the option
				// at '1' it is shown and wired for every user, including authority '4'.
				if (ComOther.OptionValidOnOff2.equals("0")) {
					// Optionが無効の場合、非表示
					btnResultReportSchedule.setVisibility(View.GONE);
					divider5.setVisibility(View.GONE);
				} else if (ComOther.OptionValidOnOff2.equals("1")) {
					// Optionが有効の場合のみ活性
					btnResultReportSchedule.setVisibility(View.VISIBLE);
					btnResultReportSchedule.setOnClickListener(this);
					divider5.setVisibility(View.VISIBLE);
				}

				// 計画外訪問実績報告（非表示）
				Button btnResultReportUnscheduledVisit = (Button) contentView.findViewById(R.id.item_result_report_unscheduled_visit);
				ImageView divider6 = (ImageView) contentView.findViewById(R.id.divider6);
				btnResultReportUnscheduledVisit.setVisibility(View.GONE);
				divider6.setVisibility(View.GONE);

			} else if (GoalType.equals("2")) {
				// 選択可能

				// アラートダイアログのタイトル
				Builder.setTitle(getString(R.string.MapPopupOptionalTitle));

				// 目的地詳細タップ
				Button btnShowLocationDetail = (Button) contentView.findViewById(R.id.item_show_location_detail);
				ImageView divider1 = (ImageView) contentView.findViewById(R.id.divider1);
				// Goal type '2' hides all six destination actions and their dividers, leaving the
				// unscheduled visit report as the only item.
				btnShowLocationDetail.setVisibility(View.GONE);
				divider1.setVisibility(View.GONE);

				// 目的地編集タップ
				Button btnEditLocationPoint = (Button) contentView.findViewById(R.id.item_edit_location_point);
				ImageView divider2 = (ImageView) contentView.findViewById(R.id.divider2);
				btnEditLocationPoint.setVisibility(View.GONE);
				divider2.setVisibility(View.GONE);

				// 駐車点登録タップ
				Button btnEntryParkingPoint = (Button) contentView.findViewById(R.id.item_entry_parking_point);
				ImageView divider3 = (ImageView) contentView.findViewById(R.id.divider3);
				btnEntryParkingPoint.setVisibility(View.GONE);
				divider3.setVisibility(View.GONE);

				// 駐車点編集タップ
				Button btnEditParkingPoint = (Button) contentView.findViewById(R.id.item_edit_parking_point);
				ImageView divider4 = (ImageView) contentView.findViewById(R.id.divider4);
				btnEditParkingPoint.setVisibility(View.GONE);
				divider4.setVisibility(View.GONE);

				// 運行予定登録タップ
				Button btnEntrySchedule = (Button) contentView.findViewById(R.id.item_entry_schedule);
				ImageView divider5 = (ImageView) contentView.findViewById(R.id.divider5);
				btnEntrySchedule.setVisibility(View.GONE);
				divider5.setVisibility(View.GONE);

				// 実績報告タップ
				Button btnResultReportSchedule = (Button) contentView.findViewById(R.id.item_result_report_schedule);
				ImageView divider6 = (ImageView) contentView.findViewById(R.id.divider6);
				btnResultReportSchedule.setVisibility(View.GONE);
				divider6.setVisibility(View.GONE);

				// 計画外訪問実績報告タップ
				Button btnResultReportUnscheduledVisit = (Button) contentView.findViewById(R.id.item_result_report_unscheduled_visit);
				// This is the only listener attached in this branch, so it is the only item of a
				// type '2' popup that reaches onClick.
				btnResultReportUnscheduledVisit.setVisibility(View.VISIBLE);
				btnResultReportUnscheduledVisit.setOnClickListener(this);
			}

			// 目的地ポップアップで表示するメニューの表示。
			Builder.setNegativeButton("閉じる", null);

			// ダイアログの生成
			PopupDialog = Builder.create();

			// The built dialog is kept in PopupDialog so that DialogDismiss, called from onClick,
			// can close it.
			return PopupDialog;

		} catch (Exception e) {
			LOG.ErrorLog(TAG,"ダイアログの作成", e);
			// A plain default dialog is returned when any step above throws.
			return super.onCreateDialog(savedInstanceState);
		}
	}

	/**
	 * ダイアログを閉じる
	 * 
	 * @param なし
	 * @return なし
	 * @throws なし
	 */
	public void DialogDismiss() {
		// Does nothing when the dialog was never built or is no longer showing.
		if (PopupDialog != null) {
			// ダイアログが閉じられていない場合に閉じる
			if (PopupDialog.isShowing()) {
				PopupDialog.dismiss();
			}
		}
	}

	/**
	 * ダイアログのメニュータップ処理
	 * 
	 * @param View v
	 * @return なし
	 * @throws なし
	 */
	@Override
	public void onClick(View v) {

		// ダイアログを閉じる
		DialogDismiss();

		// The popup is already dismissed when the listener runs, and an id with no case is
		// ignored. Each case passes the values copied from the arguments, so the host receives the
		// destination this dialog was built for.
		switch (v.getId()) {
		// 目的地詳細タップ
		case R.id.item_show_location_detail:
			// アクティビティ（＝呼び出し元）に結果を返す
			Listener.onDlgMapPopupDestinationItemShowLocationDetail(LocationId,LocationName);
			break;
		// 目的地編集タップ
		case R.id.item_edit_location_point:
			// アクティビティ（＝呼び出し元）に結果を返す
			Listener.onDlgMapPopupDestinationItemEditLocationPoint(LocationId,LocationName,LocationLatitude,LocationLongitude,ParkingLatitude,ParkingLongitude);
			break;
			// 駐車点登録タップ
		case R.id.item_entry_parking_point:
			// 親ページのアクティビティ（＝呼び出し元）に結果を返す
			Listener.onDlgMapPopupDestinationItemEntryParkingPoint(LocationId,LocationName,LocationLatitude,LocationLongitude,ParkingLatitude,ParkingLongitude);
			break;
		// 駐車点編集時
		case R.id.item_edit_parking_point:
			// アクティビティ（＝呼び出し元）に結果を返す
			Listener.onDlgMapPopupDestinationItemEditParkingPoint(LocationId,LocationName,LocationLatitude,LocationLongitude,ParkingLatitude,ParkingLongitude);
			break;
		// 運行予定登録時
		case R.id.item_entry_schedule:
			// アクティビティ（＝呼び出し元）に結果を返す
			Listener.onDlgMapPopupDestinationItemEntrySchedule(LocationId,LocationName);
			break;
			// 実績報告タップ
		case R.id.item_result_report_schedule:
			// 親ページのアクティビティ（＝呼び出し元）に結果を返す
			Listener.onDlgMapPopupDestinationItemResultReportSchedule(LocationId,LocationName);
			break;
			// 計画外訪問
		case R.id.item_result_report_unscheduled_visit:
			// 親ページのアクティビティ（＝呼び出し元）に結果を返す
			Listener.onDlgMapPopupDestinationItemResultReportUnscheduledVisit(LocationId,LocationName);
			break;
		}
	}
}
