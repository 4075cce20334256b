package com.caldavo.system.CALDAVOLocationService.map;

import android.content.Intent;
import android.view.View;
import com.caldavo.system.CALDAVOLocationService.common.ActivityTransition;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.OnDialogClickListener;
import com.caldavo.system.CALDAVOLocationService.location.OnLocationChangedListener;
import com.caldavo.system.CALDAVOLocationService.map.dialog.DlgMapPopupDestination;
import com.caldavo.system.CALDAVOLocationService.map.dialog.DlgMapPopupLocation;
import com.caldavo.system.CALDAVOLocationService.map.dialog.DlgMapPopupOptional;
import com.caldavo.system.CALDAVOLocationService.map.dialog.DlgMapPopupParking;
import com.caldavo.system.CALDAVOLocationService.map.menu.MenuMapBarAddressSearch;
import com.caldavo.system.CALDAVOLocationService.map.menu.MenuMapBarRouteInformation;
import com.caldavo.system.CALDAVOLocationService.map.menu.MenuMapMenu;
import com.caldavo.system.CALDAVOLocationService.map.menu.MenuMapMenuEditPosition;
import com.caldavo.system.CALDAVOLocationService.map.menu.MenuMapMenuRouteSearch;
import caldavo.devcomponent.ga_android.overlay.AnnotationItem;
import caldavo.devcomponent.ga_android.overlay.AnnotationOverlay;
import caldavo.devcomponent.ga_android.tile.IMapListener;

/**
 * マップ表示
 */
public class ActMap extends BaseActivity implements 
													OnDialogClickListener,
													ComActionbar.OnActionbarClickListener,
													IMapListener,
													MenuMapMenu.OnMenuMapMenuClickListener,
													MenuMapBarAddressSearch.OnMenuMapBarAddressSearchClickListener,
													DlgMapPopupParking.OnDlgMapPopupParkingItemClickListener,
													DlgMapPopupOptional.OnDlgMapPopupOptionalItemClickListener,
													DlgMapPopupDestination.OnDlgMapPopupDestinationItemClickListener,
													DlgMapPopupLocation.OnDlgMapPopupLocationItemClickListener,
													OnLocationChangedListener
													{

	/**
	 * The field has the same name as its type, so ComMap.X in this class goes to this field. It is
	 * null until assigned, and a call before then throws into the handler's catch.
	 */
	private ComMap ComMap = null;

	// 地図準備状態
	private final String MAP_READYSTATE_YET = "0"; // 未
	private final String MAP_READYSTATE_OK = "1"; // 準備OK

	/**
	 * Ready state is kept as the string codes above, starting at "0" (not ready).
	 */
	private String MapReady = MAP_READYSTATE_YET;

	private String LastMapViewMode = null;
	private String ThisMapViewMode = null;
	private String EditObject = null;

	// 自端末中心モード
	private boolean mCenterTerminalFlag = true;

	// マップメニュー
	private MenuMapMenu mMenuMapMenu = null;
	private MenuMapMenuEditPosition mMenuEdit = null;
	private MenuMapMenuRouteSearch mMenuRoute = null;
	private MenuMapBarAddressSearch mAddressSearch = null;
	private MenuMapBarRouteInformation mRouteInformation = null;

	private int MapMenuHeight = 0;

	public ActMap() {
		super();
	}

	// *************************************
	//    位置修正メニューボタンイベント
	// *************************************
	MenuMapMenuEditPosition.OnMenuMapMenuEditPositionClickListener MenuEditListener 
	= new MenuMapMenuEditPosition.OnMenuMapMenuEditPositionClickListener() {

		// "1" minimises and "2" maximises the edit menu. The zoom buttons follow: false after
		// minimising, true after maximising. Keep each pair together.
		@Override
		public void onMenuMapMenuEditPositionBtnMinimization() {
		// 「最小化」ボタン
		try {
			LOG.FunctionLog(TAG, "位置修正メニュー　「最小化」", "", "start");
			// 位置修正メニューの最小化呼び出し
			mMenuEdit.EditPositionMenu("1");

			// ズームボタンの配置変更
			setZoomButtonPosition(false);
			LOG.FunctionLog(TAG, "位置修正メニュー　「最小化」", "", "end");
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "位置修正メニュー　「最小化」", e);
		}
	}

		@Override
		public void onMenuMapMenuEditPositionBtnMaximization() {
		// 「最大化」ボタン
		try {
			LOG.FunctionLog(TAG, "位置修正メニュー　「最大化」", "", "start");
			// 位置修正メニューの最大化呼び出し
			mMenuEdit.EditPositionMenu("2");

			// ズームボタンの配置変更
			setZoomButtonPosition(true);
			LOG.FunctionLog(TAG, "位置修正メニュー　「最大化」", "", "end");
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "位置修正メニュー　「最大化」", e);
		}
	}

		// Moving the map alone does not keep it on the terminal. setCenterPosition(true) makes
		// later position updates keep the camera there.
		@Override
		public void onMenuMapMenuEditPositionBtnYouAreHere() {
		// 「現在地」ボタン
		try {
			LOG.FunctionLog(TAG, "位置修正メニュー　「現在地」", "", "start");
			// 地図を自端末位置へ移動
			ComMap.MoveMapTerminalPoint();
			
			// 自端末位置移動にカメラを追従
			setCenterPosition(true);

			LOG.FunctionLog(TAG, "位置修正メニュー　「現在地」", "", "end");
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "位置修正メニュー　「現在地」", e);
		}
	}

		// The cancel runs as an async task. This catch only covers starting the task, not errors
		// in its background work.
		@Override
		public void onMenuMapMenuEditPositionBtnEditCancel() {
		// 「キャンセル」ボタン
		try {
			LOG.FunctionLog(TAG, "位置修正メニュー　「修正を中止」", "", "start");

			//　位置情報の修正中止
			new asyncEditPositionCancel().execute();

			LOG.FunctionLog(TAG, "位置修正メニュー　「修正を中止」", "", "end");
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "位置修正メニュー　「修正を中止」", e);
		}
	}

		// Confirmation also runs as an async task, so this handler returns before the edit is
		// saved.
		@Override
		public void onMenuMapMenuEditPositionBtnEditSettlement() {
		// 「確定」ボタン
		try {
			LOG.FunctionLog(TAG, "位置修正メニュー　「修正を確定」", "", "start");

		    LOG.ProcessLog(TAG, "位置修正確定スレッド呼び出し", "", "");
				new asyncEditPositionSettlement().execute();

			LOG.FunctionLog(TAG, "位置修正メニュー　「修正を確定」", "", "end");
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "位置修正メニュー　「修正を確定」", e);
		}
	}

	};

	MenuMapBarRouteInformation.OnMenuMapBarRouteInfomationClickListener BarRouteListener
	= new MenuMapBarRouteInformation.OnMenuMapBarRouteInfomationClickListener() {

		// The route bar uses the same "1"/"2" codes, but unlike the menus it does not move the
		// zoom buttons.
		@Override
		public void onMenuMapBarRouteInfomationBtnMinimization() {
		// 「ルート情報の最小化・最大化」ボタン

		try {
			LOG.FunctionLog(TAG, "ルート情報バー　「最小化」", "", "start");
			// ルート情報バーの最小化呼び出し
			mRouteInformation.RouteBar("1");

			LOG.FunctionLog(TAG, "ルート情報バー　「最小化」", "", "end");
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "ルート情報バー　「最小化」", e);
		}
		}

			@Override
			public void onMenuMapBarRouteInfomationBtnMaximization() {
		// 「ルート情報の最小化・最大化」ボタン

		try {
			LOG.FunctionLog(TAG, "ルート情報バー　「最大化」", "", "start");
			// ルート情報バーの最大化呼び出し
			mRouteInformation.RouteBar("2");

			LOG.FunctionLog(TAG, "ルート情報バー　「最大化」", "", "end");
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "ルート情報バー　「最大化」", e);
		}
		}

			};

	// *************************************
	//    ルート探索メニューボタンイベント
	// *************************************
	MenuMapMenuRouteSearch.OnMenuMapMenuRouteSearchClickListener MenuRouteSearchListener
	= new MenuMapMenuRouteSearch.OnMenuMapMenuRouteSearchClickListener() {

		// Same "1"/"2" and zoom button pairing as the edit menu.
		@Override
		public void onMenuMapMenuRouteSearchBtnMinimization() {
		// 「最小化」ボタン
		try {
			LOG.FunctionLog(TAG, "ルート探索メニュー　「最小化」", "", "start");
			// ルート探索メニューの最小化呼び出し
			mMenuRoute.SearchRouteMenu("1");

			// ズームボタンの配置変更
			setZoomButtonPosition(false);

			LOG.FunctionLog(TAG, "ルート探索メニュー　「最小化」", "", "end");
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "ルート探索メニュー　「最小化」", e);
		}
	}

		@Override
		public void onMenuMapMenuRouteSearchBtnMaximization() {
		// 「最大化」ボタン
		try {
			LOG.FunctionLog(TAG, "ルート探索メニュー　「最大化」", "", "start");
			// ルート探索メニューの最大化呼び出し
			mMenuRoute.SearchRouteMenu("2");

			// ズームボタンの配置変更
			setZoomButtonPosition(true);

			LOG.FunctionLog(TAG, "ルート探索メニュー　「最大化」", "", "end");
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "ルート探索メニュー　「最大化」", e);
		}
	}

		@Override
		public void onMenuMapMenuRouteSearchBtnYouAreHere() {
		// 「現在地」ボタン
		try {
			LOG.FunctionLog(TAG, "ルート探索メニュー　「現在地」", "", "start");
			// 地図を自端末位置へ移動
			ComMap.MoveMapTerminalPoint();
			
			// 自端末位置移動にカメラを追従
			setCenterPosition(true);

			LOG.FunctionLog(TAG, "ルート探索メニュー　「現在地」", "", "end");
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "ルート探索メニュー　「現在地」", e);
		}
	}

		@Override
		public void onMenuMapMenuBtnRouteClear() {
		// 「経路表示をクリア」ボタン
		try {
			LOG.FunctionLog(TAG, "ルート探索メニュー　「ルート表示をクリア」", "", "start");

			// Clearing runs as an async task. The end log below means only that the task was
			// started.
			new asyncRouteClear().execute();
			LOG.FunctionLog(TAG, "ルート探索メニュー　「ルート表示をクリア」", "", "end");
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "ルート探索メニュー　「ルート表示をクリア」", e);
		}
	}

		@Override
		public void onMenuMapMenuRouteSearchBtnSettings() {
		// 「設定」ボタン
		try {
			LOG.FunctionLog(TAG, "ルート探索メニュー　「設定」", "", "start");
			showMapSettings();
			LOG.FunctionLog(TAG, "ルート探索メニュー　「設定」", "", "end");
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "ルート探索メニュー　「設定」", e);
		}
	}

	};

	private  AnnotationOverlay.AnnotationOverlayListener ovarlayListener
	= new AnnotationOverlay.AnnotationOverlayListener() {
		// Every handler here catches Exception and only logs it, so a failed tap or button never
		// propagates out of the listener.
		@Override
		public void didTapAnnotation (AnnotationOverlay overlay, AnnotationItem item) {
			try {
				LOG.FunctionLog(TAG, "地図上のアイコン押下時イベント","","start");
					
				// アイコンが非表示の場合
				if (overlay.getVisibility() != View.VISIBLE) {
					return;
				}
					
				String[] option = item.option;
				// アイコンオプション=nullの場合
				if (option == null) {
					return;
				}
					
				int optionLength = option.length;
				// An empty array returns here, before option[0] is read.
				if (optionLength <= 0) {
					return;
				}
					
				// アイコンオプションが正常に設定されていた場合
				double ArrivalLatitude = 0;
				double ArrivalLongitude = 0;
					
				// Every non-empty option array is read up to index 8 before the type check, so it
				// must hold at least 9 entries. Photo icons also need index 13. A shorter array
				// throws, the catch below logs it, and no popup opens.
				String AnnotationMarkerDriving = option[8];
					
				// Null coordinates stay 0, but only the "5" branch uses these defaults. The "1"
				// and "6" branches parse option[6] and option[7] again themselves, so a null there
				// goes to the catch.
				if (option[6] != null) {
					ArrivalLatitude = Double.parseDouble(option[6]);
				}

				if (option[7] != null) {
					ArrivalLongitude = Double.parseDouble(option[7]);
				}

				// option[0] selects the icon type: "1" location, "2" photo, "5" destination, "6"
				// parking. Any other value shows nothing and only logs the end.
				if (option[0].equals("1")){
					// 地点位置ポップアップメニューを表示
					LOG.ProcessLog(TAG, "地点位置ポップアップメニューを表示", "", "");
					DlgMapPopupLocation menuPopupLocation = new DlgMapPopupLocation();
					menuPopupLocation.PopupMenuLocationPoint(
							option[1],
							option[2],
							item.getPoint().y, // Lat
							item.getPoint().x, // Lon
							Double.parseDouble(option[6]),
							Double.parseDouble(option[7]),
							getApplicationContext(), 
							getSupportFragmentManager());
				}
				else if (option[0].equals("2")){
					// 写真位置を押下時イベント処理

					LOG.ProcessLog(TAG, "写真位置アイコンをタップ", "", "");

					// ステータスバーオプション「写真」が有効の場合のみ写真詳細を表示
					if (ComOther.OptionValidOnOff5.equals("1")) {

						// イベント発生時のアイコンオプション(アイコンの緯度,経度)
						double AnnotLatitude = Double.parseDouble(option[4]);
						double AnnotLongitude = Double.parseDouble(option[5]);

						
						LOG.ProcessLog(TAG, "写真詳細ダイアログを表示", "", "");
						
						Intent intent = new Intent(
								getApplicationContext(),
								ActPhotoDetail.class);
						intent.putExtra("PhotoId", option[13]);
						intent.putExtra("Latitude", AnnotLatitude);
						intent.putExtra("Longitude", AnnotLongitude);
						startActivityForResult(intent, 8310);
						
						// This runs right after startActivityForResult so the transition applies
						// to the photo detail screen just started.
						ActivityTransition.overridePendingTransition(ActMap.this, 4);
					}
					
				}
				else if (option[0].equals("5")){
					// 目的地ポイントポップアップメニューを表示
					LOG.ProcessLog(TAG, "目的地マーカーをタップ", "", "");
					
					// 運転区分が「2」でオプション2が無効、または「3」の場合は目的地ポイントポップアップメニューを表示しない
					if (AnnotationMarkerDriving.equals("2")){
						if (ComOther.OptionValidOnOff2.equals("0")) {
							return;
						}
					} else {
						if (AnnotationMarkerDriving.equals("3")) {
							return;
						}
					 
					}
					LOG.ProcessLog(TAG, "目的地ポップＵＰメニューの表示", "", "");
					DlgMapPopupDestination menuPopupDestination = new DlgMapPopupDestination();
					
					menuPopupDestination.PopupMenuDestinationPoint(
							AnnotationMarkerDriving,
							option[1],
							option[2],
							item.getPoint().y, // Lat
							item.getPoint().x, // Lon
							ArrivalLatitude,
							ArrivalLongitude, getApplicationContext(), 
							getSupportFragmentManager());
				}
				else if (option[0].equals("6")){
				// 駐車地マーカーの場合
					LOG.ProcessLog(TAG, "目的地ポップＵＰメニューの表示", "", "");
					// 権限が「4」の場合は何もしない
					if (AppSettings.UserAuthority().equals("4")){
						return;
					}
					
					// 駐車地情報ポップアップメニューを表示
					DlgMapPopupParking menuPopupParking = new DlgMapPopupParking();
					menuPopupParking.PopupMenuParkingPoint(
							option[1],
							option[2],
							Double.parseDouble(option[4]),
							Double.parseDouble(option[5]),
							Double.parseDouble(option[6]),
							Double.parseDouble(option[7]),
							getApplicationContext(), 
							getSupportFragmentManager());
				}
    
				LOG.FunctionLog(TAG, "地図上のアイコン押下時イベント","","end");
			} catch (Exception e) { 
				LOG.ErrorLog(TAG, "地図上のアイコン押下時イベント", e);
			}
		}

	};

}
