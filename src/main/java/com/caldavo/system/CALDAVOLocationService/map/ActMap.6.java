package com.caldavo.system.CALDAVOLocationService.map;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.text.TextUtils;

import com.ELTEVAN.tracking.lib.DeviceLocation;
import com.caldavo.system.CALDAVOLocationService.common.ActivityTransition;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress2;
import com.caldavo.system.CALDAVOLocationService.common.message.OnDialogClickListener;
import com.caldavo.system.CALDAVOLocationService.location.ActLocationDetails;
import com.caldavo.system.CALDAVOLocationService.location.OnLocationChangedListener;
import com.caldavo.system.CALDAVOLocationService.location.TerminalLocation;
import com.caldavo.system.CALDAVOLocationService.map.dialog.DlgMapPopupDestination;
import com.caldavo.system.CALDAVOLocationService.map.dialog.DlgMapPopupLocation;
import com.caldavo.system.CALDAVOLocationService.map.dialog.DlgMapPopupOptional;
import com.caldavo.system.CALDAVOLocationService.map.dialog.DlgMapPopupParking;
import com.caldavo.system.CALDAVOLocationService.map.menu.MenuMapBarAddressSearch;
import com.caldavo.system.CALDAVOLocationService.map.menu.MenuMapMenu;
import com.caldavo.system.CALDAVOLocationService.map.menu.MenuMapMenuEditPosition;
import com.caldavo.system.CALDAVOLocationService.schedule.ActScheduleEdit;
import caldavo.devcomponent.ga_android.tile.IMapListener;

/**
 * Map screen that hosts the popup menus for location, parking and destination points, switches
 * between the map view modes and redraws the terminal icon on every location update. Every handler
 * catches and logs its own exceptions, so a failure partway leaves earlier UI changes in place
 * while the mode fields keep their old values.
 */
public class ActMap
		extends BaseActivity
		implements OnDialogClickListener,
				ComActionbar.OnActionbarClickListener,
				IMapListener,
				MenuMapMenu.OnMenuMapMenuClickListener,
				MenuMapBarAddressSearch.OnMenuMapBarAddressSearchClickListener,
				DlgMapPopupParking.OnDlgMapPopupParkingItemClickListener,
				DlgMapPopupOptional.OnDlgMapPopupOptionalItemClickListener,
				DlgMapPopupDestination.OnDlgMapPopupDestinationItemClickListener,
				DlgMapPopupLocation.OnDlgMapPopupLocationItemClickListener,
				OnLocationChangedListener {

	/**
	 * Static, so one progress dialog is shared by every instance of this screen.
	 */
	private static DlgProgress2 mProgressDialog = new DlgProgress2();

	private ComMap ComMap = null;

	// 地図の表示モード（1:地点位置 2:駐車位置 3:行先位置）の前回、今回情報
	private String LastMapViewMode;
	private String ThisMapViewMode;
	// 位置修正の対象（1:地点位置 2:駐車位置）
	private String EditObject ;
	private MenuMapMenu mMenuMapMenu;
	private MenuMapMenuEditPosition mMenuEdit;
	private MenuMapBarAddressSearch mAddressSearch;


	@Override
	public void onDlgMapPopupDestinationItemResultReportSchedule(
			String LocationId,
			String LocationName) {
		try {
			final String FUNC_NAME = "目的地ポップアップメニュー　「スケジュールの実績報告」";
			LOG.FunctionLog(TAG, FUNC_NAME, "", "start");

			String BusinessDate = ComOther.getNowDate();

			// Business date is the device's current date at the moment of the tap.
			String ScheduleNo = getScheduleData(BusinessDate , LocationId);

			// An empty result means no schedule with status 0 or 1 exists for today at this
			// location, and nothing happens. No message is shown.
			if(TextUtils.isEmpty(ScheduleNo.trim())){
				// 該当するスケジュールが無い場合は、後続の処理は行わない。
			}else{
				// スケジュールメニュー画面へ遷移
				Intent intent = new Intent(getApplicationContext(), ActScheduleEdit.class);
				intent.setAction(Intent.ACTION_VIEW);
				// Mode "3" opens an existing schedule for a result report, so it needs a real
				// ScheduleNo.
				intent.putExtra("Mode", "3");
				intent.putExtra("BusinessDate", BusinessDate);
				intent.putExtra("ScheduleNo", ScheduleNo);
				// All schedule-edit launches from this screen share request code 5040, so the
				// result cannot tell modes apart by code.
				startActivityForResult(intent, 5040);
				ActivityTransition.overridePendingTransition(this, 1);
			}

			LOG.FunctionLog(TAG, FUNC_NAME, "", "end");
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "目的地ポップアップメニュー　「スケジュールの実績報告」", e);
		}
	}


	@Override
	public void onDlgMapPopupDestinationItemResultReportUnscheduledVisit(
			String LocationId,
			String LocationName) {
		try {
			final String FUNC_NAME = "目的地ポップアップメニュー　「予定外訪問の実績報告」";
			LOG.FunctionLog(TAG, FUNC_NAME, "", "start");

			String BusinessDate = ComOther.getNowDate();

			// スケジュールメニュー画面へ遷移
			Intent intent = new Intent(getApplicationContext(), ActScheduleEdit.class);
			intent.setAction(Intent.ACTION_VIEW);
			// Mode "2" reports an unscheduled visit. There is no schedule, so ScheduleNo is empty
			// and the location is passed instead.
			intent.putExtra("Mode", "2");
			intent.putExtra("BusinessDate", BusinessDate);
			intent.putExtra("ScheduleNo", "");
			intent.putExtra("LocationId", LocationId);
			intent.putExtra("LocationName", LocationName);
			startActivityForResult(intent, 5040);
			ActivityTransition.overridePendingTransition(this, 1);

			LOG.FunctionLog(TAG, FUNC_NAME, "", "end");
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "目的地ポップアップメニュー　「予定外訪問の実績報告」", e);
		}
	}


	@Override
	public void onDlgMapPopupLocationItemRouteSearchLocation(
			String LocationId,
			String LocationName,
			double Latitude,
			double Longitude,
			double MoveSpeed,
			double MoveDirection) {
		try {
			final String FUNC_NAME = "地点位置ポップアップメニュー　「この地点までのルートを探索」";
			LOG.FunctionLog(TAG, FUNC_NAME, "", "start");

			// 処理中メッセージ表示
			if (!mProgressDialog.isShowing()) {
				// Guarded so a second tap while the dialog is up does not stack another one.
				mProgressDialog.show(this, "", "PD00A00002I", "", "");
			}

			// 現行モードのメニュー消去
			LOG.ProcessLog(TAG, "現行モードのメニュー消去", "", "");
			mAddressSearch.AddressBarVisible(false);
			mMenuMapMenu.MapMenuVisible(false);
			//----------------------------------------------------------------------
			// 地点アイコンを非表示にして目的地の地点アイコンを表示
			//----------------------------------------------------------------------
			LOG.ProcessLog(TAG, "地点アイコンを非表示にする", "", "");
			// All location icons are hidden first so that only the chosen destination marker stays
			// visible along the route.
			ComMap.DrawIconOnOffLocationPoint(false);
			ComMap.DrawMarkerLocationPoint(
					LocationId,
					LocationName,
					Latitude,
					Longitude,
					MoveSpeed,
					MoveDirection);
			//----------------------------------------------------------------------
			// 現在位置から地点位置までのルートを表示
			//----------------------------------------------------------------------
			LOG.ProcessLog(TAG, "現在位置～地点位置までのルートを表示", "", "");
			// 地点位置までのルート表示
			DrawRouteLocationPoint();

			// Mode fields are set only after drawing succeeds. An exception above leaves the
			// previous modes untouched.
			LastMapViewMode = "1";
			ThisMapViewMode = "3";

			LOG.FunctionLog(TAG, FUNC_NAME, "", "end");
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "地点位置ポップアップメニュー　「この地点までのルートを探索」", e);
		}
	}

	@Override
	public void onDlgMapPopupLocationItemShowLocationDetail(
			String LocationId,
			String LocationName) {
		try {
			final String FUNC_NAME = "地点位置ポップアップメニュー　「地点詳細情報を表示」";
			LOG.FunctionLog(TAG, FUNC_NAME, "", "start");
			Intent intent = new Intent(getApplicationContext(), ActLocationDetails.class);
			intent.putExtra("LocationId", LocationId);
			startActivity(intent);
			ActivityTransition.overridePendingTransition(this, 1);
			LOG.FunctionLog(TAG, FUNC_NAME, "", "end");
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "地点位置ポップアップメニュー　「地点詳細情報を表示」", e);
		}
	}

	@Override
	public void onDlgMapPopupLocationItemEditLocationPoint(
			String LocationId,
			String LocationName,
			double Latitude,
			double Longitude,
			double MoveSpeed,
			double MoveDirection) {
		try {
			final String FUNC_NAME = "地点位置ポップアップメニュー　「地点位置の修正」";
			LOG.FunctionLog(TAG, FUNC_NAME, "", "start");

			// 現行モードのメニュー削除
			mAddressSearch.AddressBarVisible(false);
			mMenuMapMenu.MapMenuVisible(false);

			//----------------------------------------------------------------------
			// 位置修正用のマーカーを表示する
			//----------------------------------------------------------------------
			ComMap.DrawMarkerParkingPoint(
					LocationId,
					Latitude,
					Longitude,
					MoveSpeed,
					MoveDirection);

			//----------------------------------------------------------------------
			// 位置登録／キャンセル／ボタンを表示
			//----------------------------------------------------------------------
			mMenuEdit.EditPositionMenuVisible(true);

			LastMapViewMode = "1";
			ThisMapViewMode = "2";
			// The parking-point marker is reused as the edit marker for a location point.
			// EditObject "1" is the only thing that tells later steps a location, not a parking
			// spot, is being corrected.
			EditObject = "1";

			LOG.FunctionLog(TAG, FUNC_NAME, "", "end");
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "地点位置ポップアップメニュー　「地点位置の修正」", e);
		}
	}

	@Override
	public void onDlgMapPopupLocationItemEntryParkingPoint(
			String LocationId,
			String LocationName,
			double Latitude,
			double Longitude,
			double MoveSpeed,
			double MoveDirection) {
		try {
			final String FUNC_NAME = "地点位置ポップアップメニュー　「駐車位置の登録」";
			LOG.FunctionLog(TAG, FUNC_NAME, "", "start");

			// 現行モードのメニュー削除
			mAddressSearch.AddressBarVisible(false);
			mMenuMapMenu.MapMenuVisible(false);
			//----------------------------------------------------------------------
			// 駐車位置のマーカーを表示する
			//----------------------------------------------------------------------
			ComMap.DrawMarkerParkingPoint(
					LocationId,
					Latitude,
					Longitude,
					MoveSpeed,
					MoveDirection);

			//----------------------------------------------------------------------
			// 位置登録／キャンセル／ボタンを表示
			//----------------------------------------------------------------------
			mMenuEdit.EditPositionMenuVisible(true);

			LastMapViewMode = "1";
			ThisMapViewMode = "2";
			// Registering and correcting a parking point set the same state, so both go through
			// the same edit flow with EditObject "2".
			EditObject = "2";

			LOG.FunctionLog(TAG, FUNC_NAME, "", "end");
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "地点位置ポップアップメニュー　「駐車位置の登録」", e);
		}
	}


	@Override
	public void onDlgMapPopupLocationItemEditParkingPoint(
			String LocationId,
			String LocationName,
			double Latitude,
			double Longitude,
			double MoveSpeed,
			double MoveDirection) {
		try {
			final String FUNC_NAME = "地点位置ポップアップメニュー　「駐車位置の修正」";
			LOG.FunctionLog(TAG, FUNC_NAME, "", "start");

			// 現行モードのメニュー削除
			mAddressSearch.AddressBarVisible(false);
			mMenuMapMenu.MapMenuVisible(false);

			//----------------------------------------------------------------------
			// 駐車位置のマーカーを表示する
			//----------------------------------------------------------------------
			ComMap.DrawMarkerParkingPoint(
					LocationId,
					Latitude,
					Longitude,
					MoveSpeed,
					MoveDirection);

			// 位置登録／キャンセル／ボタンを表示
			mMenuEdit.EditPositionMenuVisible(true);

			LastMapViewMode = "1";
			ThisMapViewMode = "2";
			EditObject = "2";

			LOG.FunctionLog(TAG, FUNC_NAME, "", "end");
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "地点位置ポップアップメニュー　「駐車位置の修正」", e);
		}
	}

	@Override
	public void onDlgMapPopupLocationItemEntrySchedule(
			String LocationId,
			String LocationName,
			double Latitude,
			double Longitude,
			double MoveSpeed,
			double MoveDirection) {
		try {
			String BusinessDate = ComOther.getNowDate();

			LOG.ProcessLog(TAG, "画面遷移（スケジュール編集（新規作成））", "" , "");

			// スケジュールメニュー画面へ遷移
			Intent intent = new Intent(getApplicationContext(), ActScheduleEdit.class);
			intent.setAction(Intent.ACTION_VIEW);
			// Mode "1" creates a new schedule for this location, starting with an empty
			// ScheduleNo.
			intent.putExtra("Mode", "1");
			intent.putExtra("BusinessDate", BusinessDate);
			intent.putExtra("ScheduleNo", "");
			intent.putExtra("LocationId", LocationId);
			intent.putExtra("LocationName", LocationName);
			startActivityForResult(intent, 5040);
			ActivityTransition.overridePendingTransition(this, 1);
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "地点位置ポップアップメニュー　「スケジュールの登録」", e);
		}
	}

	@Override
	public void onDlgMapPopupLocationItemResultReportSchedule(
			String LocationId,
			String LocationName,
			double Latitude,
			double Longitude,
			double MoveSpeed,
			double MoveDirection) {

		try {
			String BusinessDate = ComOther.getNowDate();
			String ScheduleNo = getScheduleData(BusinessDate , LocationId);

			if(TextUtils.isEmpty(ScheduleNo.trim())){
				// 該当するスケジュールが無い場合は、後続の処理は行わない。
			}else{

				LOG.ProcessLog(TAG, "画面遷移（スケジュール編集（実績報告））", "" , "");

				// スケジュールメニュー画面へ遷移
				Intent intent = new Intent(getApplicationContext(), ActScheduleEdit.class);
				intent.setAction(Intent.ACTION_VIEW);
				intent.putExtra("Mode", "3");
				intent.putExtra("BusinessDate", BusinessDate);
				intent.putExtra("ScheduleNo", ScheduleNo);
				startActivityForResult(intent, 5040);
				ActivityTransition.overridePendingTransition(this, 1);

			}

		} catch (Exception e) {
			LOG.ErrorLog(TAG, "地点位置ポップアップメニュー　「スケジュールの実績報告」", e);
		}
	}

	/**
	 * 業務日と拠点IDに該当するスケジュールのうち、並び順が先頭のスケジュール番号を取得する
	 * @param BusinessDate 業務日
	 * @param LocationId 拠点ID
	 * @return スケジュール番号（該当なしの場合は空文字）
	 */
	private String getScheduleData(String BusinessDate, String LocationId) throws Exception {
		SQLiteDatabase mDb = null;
		String strSQL = "";
		String[] params = null;
		Cursor cursor = null;
		String ScheduleNo = "";
		try {
			SQLiteDatabase db = new ComSQLite(getApplicationContext()).getReadableDatabase();
			mDb = db;
			StringBuilder sb = new StringBuilder();
			//ＳＱＬ（スケジュール表より、変数条件より該当するスケジュール番号）
			sb.append("SELECT\n");
			sb.append("    T_SCHEDULE.ScheduleNo AS ScheduleNo\n");
			sb.append("FROM\n");
			sb.append("    T_SCHEDULE\n");
			sb.append("WHERE\n");
			sb.append("    T_SCHEDULE.BusinessDate = ?\n");
			sb.append("AND T_SCHEDULE.LocationId = ?\n");
			// Only schedules whose result status is 0 or 1 qualify. Any other status is skipped.
			sb.append("AND (T_SCHEDULE.ResultStatusNo = ? OR\n");
			sb.append("     T_SCHEDULE.ResultStatusNo = ?)\n");
			sb.append("ORDER BY\n");
			// Order is an SQL keyword, so the column name must stay bracketed.
			sb.append("    [Order]\n");
			// Several matching schedules on one day give only the first by Order. For example,
			// Orders 2 and 5 yield the schedule with Order 2.
			sb.append("LIMIT 1");

			// SQL文設定
			strSQL = sb.toString();

			// パラメータ設定　業務日、拠点ID、実績ステータス
			params = new String[]{
					BusinessDate
					, LocationId
					, "0"
					, "1"};

			cursor = db.rawQuery(strSQL, params);
			// No row leaves ScheduleNo as the initial empty string.
			if (cursor.moveToFirst()) {
				// スケジュール設定情報あり・なしの判別
				ScheduleNo = cursor.getString(cursor.getColumnIndex("ScheduleNo"));
			}
		} catch (Exception err) {
			// Errors are rethrown to the caller after the finally block has closed the cursor and
			// database.
			throw err;
		} finally {
			// The cursor is closed before the database it was read from.
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
					cursor = null;
				}
			}
			if (mDb != null) {
				if (mDb.isOpen()) {
					mDb.close();
					mDb = null;
				}
			}
		}
		return ScheduleNo;
	}




	/**
	 * 端末アイコンの再描画
	 */
	private void DrawTerminalIcon(){
		try{
			// The source of the last known location depends on the connection flag.
			DeviceLocation location = TerminalLocation.getInstance().getLastLocation(AppSettings.ConnectFlag());
			// 最終位置の座標を取得
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			double speed = location.getSpeed();
			double bearing = location.getBearing();

			LOG.ProcessLog(TAG, "端末位置再描画 ", "", "Latitude=" + latitude + ", Longitude=" + longitude);

			// A coordinate of exactly 0 is treated as "no fix", so the stored map position is
			// kept. This also discards a real fix lying on the equator or the prime meridian.
			if(latitude != 0 && longitude != 0){
				//現在位置を再セット
				ComMap.Latitude(latitude);
				ComMap.Longitude(longitude);
			}

			// 「現在地マーク」に移動速度を設定
			ComMap.MoveSpeed((int)speed);
			// 「現在地マーク」に方向を設定
			ComMap.MoveDirection(bearing);

			// 地図のクラスに設定した、緯度・経度・速度・方角
			double lat = ComMap.Latitude();
			double lng = ComMap.Longitude();
			double moveSpeed = ComMap.MoveSpeed();
			double direction = ComMap.MoveDirection();

			// 緯度・経度に値が無い場合は、処理を中断する。
			if(lat == 0 && lng == 0){
				// Both stored values being zero means no usable position has ever been set, so
				// there is nothing to draw.
				return;
			}

			// Speed is cast to int both when stored and when drawn, so 3.9 is drawn as 3.
			DrawIconTerminal(lat, lng, (int)moveSpeed, direction);
		}catch (Exception e) {
			LOG.ErrorLog(TAG, "端末位置再描画 ", e);
		}
	}
	@Override
	public void onLocationChanged(Location location) {
		try{
			LOG.FunctionLog(TAG, "GPS更新イベント", "", "start");
			// The Location passed in is not used. The icon is redrawn from TerminalLocation's last
			// location instead.
			DrawTerminalIcon();
			LOG.FunctionLog(TAG, "GPS更新イベント", "", "end");
		} catch (Exception e){

			LOG.ErrorLog(TAG, "GPS更新イベント", e);
		}
	}

	@Override
	public void onOKClick(String action) {
		super.onOKClick(action);
	}

	@Override
	public void onCancelClick(String action) {
		super.onCancelClick(action);
	}

	@Override
	public void onSendReportClick(String action) {
		super.onSendReportClick(action);
	}

	@Override
	public void onRebootClick(String action) {
		super.onRebootClick(action);
	}
}
