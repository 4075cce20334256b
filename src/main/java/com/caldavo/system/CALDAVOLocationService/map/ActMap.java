package com.caldavo.system.CALDAVOLocationService.map;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ZoomControls;
import com.ELTEVAN.tracking.lib.DeviceLocation;
import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ActivityTransition;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.Const;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.coordconverter.ComCoordConverter;
import com.caldavo.system.CALDAVOLocationService.common.lbs.ComLBSOperator;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.ComMessage;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress2;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress;
import com.caldavo.system.CALDAVOLocationService.common.message.OnDialogClickListener;
import com.caldavo.system.CALDAVOLocationService.location.ActLocationDetails;
import com.caldavo.system.CALDAVOLocationService.location.ActLocationEntry;
import com.caldavo.system.CALDAVOLocationService.location.ActLocationSearch;
import com.caldavo.system.CALDAVOLocationService.location.OnLocationChangedListener;
import com.caldavo.system.CALDAVOLocationService.location.TerminalLocation;
import com.caldavo.system.CALDAVOLocationService.map.dialog.DlgMapPopupDestination;
import com.caldavo.system.CALDAVOLocationService.map.dialog.DlgMapPopupLocation;
import com.caldavo.system.CALDAVOLocationService.map.dialog.DlgMapPopupOptional;
import com.caldavo.system.CALDAVOLocationService.map.dialog.DlgMapPopupParking;
import com.caldavo.system.CALDAVOLocationService.map.menu.MenuMapBarAddressSearch;
import com.caldavo.system.CALDAVOLocationService.map.menu.MenuMapBarRouteInformation;
import com.caldavo.system.CALDAVOLocationService.map.menu.MenuMapMenu;
import com.caldavo.system.CALDAVOLocationService.map.menu.MenuMapMenuEditPosition;
import com.caldavo.system.CALDAVOLocationService.map.menu.MenuMapMenuRouteSearch;
import com.caldavo.system.CALDAVOLocationService.schedule.ActScheduleEdit;
import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.overlay.AnnotationItem;
import caldavo.devcomponent.ga_android.overlay.AnnotationOverlay;
import caldavo.devcomponent.ga_android.overlay.GAOverlay;
import caldavo.devcomponent.ga_android.tile.GAMapView;
import caldavo.devcomponent.ga_android.tile.IMapListener;
import caldavo.devcomponent.ga_android.utility.DPoint;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself as the listener for the map view, the main menu, the address bar, all four
 * popup dialogs and location updates, so each user action arrives as a callback here and works on
 * the shared fields below.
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
											OnLocationChangedListener {

	//===========================================================================
	// 定数定義部
	//===========================================================================
	/** 通常モードの文字列 */
	public final static String MAP_VIEW_MODE_NORMAL = "1";

	/** 地点修正モードの文字列 */
	public final static String MAP_VIEW_MODE_MOD_LOCATION = "2";

	/** 経路検索モードの文字列 */
	public final static String MAP_VIEW_MODE_ROUTE_SEARCH = "3";

	/** 地点修正の修正対象が地点であることを表す文字列 */
	public final static String EDITOBJECT_LOCATION = "1";

	/** 地点修正の修正対象が駐車場であることを表す文字列 */
	public final static String EDITOBJECT_PARKING = "2";
	
	//===========================================================================
	// 変数定義部
	//===========================================================================
	/** 進捗ダイアログ */
	private static DlgProgress2 mProgressDialog = new DlgProgress2();

	/** 地図端末型・カラム・共有変数クラス */
	private ComMap ComMap = null;

	/** 地図ビュー */
	public GAMapView GAMap = null;

	/** ターミナル機器点滅用ハンドラ */
	private Handler TerminalDrawHandler = new Handler();

	/** 座標変換クラス */
	private ComCoordConverter CoordConverter = new ComCoordConverter();

	/** 地図表示状態判定文字列 */
	private String MapViewMode = null;

	/** 地点ID */
	private String LocationId = null;
	
	/** パラメータ因子：地点名，緯度，経度 */
	private String paramLocationName = null;
	/**
	 * The location name, coordinates and parking coordinates come from the starting Intent and
	 * default to 0 when absent; they are read only when the screen starts in route mode "3", where
	 * they go to DrawMarkerLocationPoint before the first route search.
	 */
	private double paramLocationLat = 0.0;
	private double paramLocationLon = 0.0;
	
	/** パラメータ因子：駐車場緯度，経度 */
	private double paramParkingLat = 0.0;
	private double paramParkingLon = 0.0;

	/** 地図状態定数文字列 */
	private final String MAP_READYSTATE_YET = "0"; // 未
	/**
	 * onReadyState writes the literal "1", which equals this constant, and the wait loop in
	 * asyncInitializing compares MapReady against "1" as well, so the two sides only line up while
	 * all three stay the same value.
	 */
	private final String MAP_READYSTATE_OK = "1"; // 準備OK
	
	/** 地図レイヤー状態判定文字列 */
	private volatile String MapReady = MAP_READYSTATE_YET;
	/** 初期表示スレッド (cancelled at destroy, so it stops waiting for the map) */
	private asyncInitializing asyncInit = null;

	/** 前回地図表示状態判定文字列 */
	private String LastMapViewMode;

	/** 今回地図表示状態判定文字列 */
	private String ThisMapViewMode;
	
	/** 地点修正対象フラグ変数 参考値：EDITOBJECT_LOCATION=1/EDITOBJECT_PARKING=2 */
	private String EditObject;
	
	/** ターミナル点滅 成功or失敗 */
	private boolean mCenterTerminalFlag = true;
	
	/** 地図画面メインメニュー */
	private MenuMapMenu mMenuMapMenu;

	/** 地点修正メニュー バー */
	private MenuMapMenuEditPosition mMenuEdit;

	/** 経路検索 メニューバー */
	private MenuMapMenuRouteSearch mMenuRoute;

	/** 住所検索 メニューバー */
	private MenuMapBarAddressSearch mAddressSearch;

	/** 経路情報表示 メニューバー */
	private MenuMapBarRouteInformation mRouteInformation;

	/** メインメニューの高さ */
	private int MapMenuHeight;

	/** 駐車場マーカのオーバーレイ */
	public AnnotationOverlay ParkingMarkerOverlay;
	
	/** 経路検索時の目的地マーカのオーバーレイ */
	public AnnotationOverlay GoalMarkerOverlay;
	
	/** 地点修正時に使用する駐車場アイコンのオーバーレイ */
	public AnnotationOverlay EditParkingPointOverlay;
	
	/** 地点修正時に使用する地点アイコンのオーバーレイ */
	public AnnotationOverlay EditLocationPointOverlay;
	
	/** 会社位置を表すオーバーレイ */
	public AnnotationOverlay CompanyOverlay;

	/** 端末位置を表すオーバーレイ */
	public AnnotationOverlay DeviceOverlay;
	
	/** 地図写真地点を表すオーバーレイ */
	public AnnotationOverlay MapPhotoPointOverlay;
	
	/** 地点位置を表すオーバーレイ */
	public AnnotationOverlay LocationPointOverlay;

	/** 目的地までの経路を描画するオーバーレイ */
	public ToGoalRouteLineOverlay ToGoalRouteOverlay;
	
	/** 駐車場までの経路を表すライン */
	public ToParkingRouteLineOverlay ToParkingRouteOverlay;
	
	/** 地点修正時に使用する駐車場ーからー地点までの経路を表すライン */
	public EditParkingRouteLineOverlay EditParkingPointLineOverlay;

	public ActMap() {
		super();
	}

	// *************************************
	//    位置修正メニューボタンイベント
	// *************************************
	MenuMapMenuEditPosition.OnMenuMapMenuEditPositionClickListener MenuEditListener 
	= new MenuMapMenuEditPosition.OnMenuMapMenuEditPositionClickListener() {

		// Minimizing passes "1" to the edit menu and drops the zoom controls' bottom padding to 0;
		// maximizing passes "2" and pads them by MapMenuHeight so the zoom buttons sit above the
		// expanded bar. The route search listener below pairs the codes with the padding in the
		// same way.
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

		// Recentres on the device and turns following on; DrawIconTerminal acts on that flag only
		// in mode "1", so while editing the map jumps once and does not keep tracking later fixes.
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

		// Cancelling runs asyncEditPositionCancel, which hides this menu, erases the parking
		// marker and restores the menus of whichever mode LastMapViewMode names.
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

		@Override
		public void onMenuMapMenuEditPositionBtnEditSettlement() {
		// 「確定」ボタン
		try {
			LOG.FunctionLog(TAG, "位置修正メニュー　「修正を確定」", "", "start");

		    // Committing goes through asyncEditPositionSettlement: the database update runs in
		    // doInBackground, and the icon move and mode restore run afterwards in onPostExecute.
		    LOG.ProcessLog(TAG, "位置修正確定スレッド呼び出し", "", "");
				new asyncEditPositionSettlement().execute();

			LOG.FunctionLog(TAG, "位置修正メニュー　「修正を確定」", "", "end");
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "位置修正メニュー　「修正を確定」", e);
		}
	}

	};

	/**
	 * Attached to mRouteInformation in asyncInitializing, so its buttons act only once
	 * initialization has reached that point.
	 */
	MenuMapBarRouteInformation.OnMenuMapBarRouteInfomationClickListener BarRouteListener
	= new MenuMapBarRouteInformation.OnMenuMapBarRouteInfomationClickListener() {

		// The route bar's buttons pass "1" and "2" to RouteBar; unlike the menu handlers they
		// leave the zoom padding as it is.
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

		// Attached to mMenuRoute in asyncInitializing; its buttons mirror the edit menu's and add
		// clearing the route and opening the map settings.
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

			// Clearing runs asyncRouteClear, which erases the search markers and route lines and
			// returns the screen to mode "1" with the main menu; the back key in mode "3" takes
			// the same path.
			new asyncRouteClear().execute();
			LOG.FunctionLog(TAG, "ルート探索メニュー　「ルート表示をクリア」", "", "end");
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "ルート探索メニュー　「ルート表示をクリア」", e);
		}
	}

		// The settings screen reports back to onActivityResult under REQUESTCODE_MAPSETTING, where
		// a changed route option redraws the current route.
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

	/**
	 * One listener is shared by all eight annotation overlays set up in initOverLayer; it sends a
	 * tap to a popup or screen according to the type code in option[0] of the tapped item.
	 */
	private  AnnotationOverlay.AnnotationOverlayListener ovarlayListener
	= new AnnotationOverlay.AnnotationOverlayListener() {
		@Override
		public void didTapAnnotation (AnnotationOverlay overlay, AnnotationItem item) {
			try {
				LOG.FunctionLog(TAG, "地図上のアイコン押下時イベント","","start");
					
				// アイコンが非表示の場合
				if (overlay.getVisibility() != View.VISIBLE) {
					// Taps on an overlay that is not VISIBLE are ignored, so hidden icons open
					// nothing.
					return;
				}
					
				// The option array carries the marker data: [0] type, [1] id, [2] name, [4]/[5]
				// the first coordinate pair, [6]/[7] the second pair, [8] the driving code and
				// [13] the photo id. An item with no array or an empty one is dropped before any
				// index is read.
				String[] option = item.option;
				// アイコンオプション=nullの場合
				if (option == null) {
					return;
				}
					
				int optionLength = option.length;
				if (optionLength <= 0) {
					return;
				}
					
				// アイコンオプションが正常に設定されていた場合
				double ArrivalLatitude = 0;
				double ArrivalLongitude = 0;
					
				// Index 8 is read before the type is checked, so an option array with fewer than
				// nine entries throws here and ends in the catch whatever its type.
				String AnnotationMarkerDriving = option[8];
					
				// Null or empty coordinates (optional-point and company goal markers) stay 0, but
				// only the "5" branch uses these defaults. The "1" and "6" branches parse option[6]
				// and option[7] again themselves, so a null there goes to the catch.
				if (!TextUtils.isEmpty(option[6])) {
					ArrivalLatitude = Double.parseDouble(option[6]);
				}

				if (!TextUtils.isEmpty(option[7])) {
					ArrivalLongitude = Double.parseDouble(option[7]);
				}

				// Type "1" is a location icon: its popup gets the icon's own point as the location
				// and option[6]/[7] as the second pair.
				if (option[0].equals("1")){
					// 地点位置ポップアップメニューを表示
					LOG.ProcessLog(TAG, "地点位置ポップアップメニューを表示", "", "");
					DlgMapPopupLocation menuPopupLocation = new DlgMapPopupLocation();
					// DPoint keeps longitude in x and latitude in y, the same order as the new
					// DPoint(lon, lat) calls elsewhere in this class, so y goes where the popup
					// expects latitude.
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
						
						// Type "2" opens the photo detail screen with the photo id from option[13]
						// and coordinates from option[4]/[5]; its return under
						// REQUESTCODE_PHOTO_DETEAIL redraws the photo icons.
						Intent intent = new Intent(
								getApplicationContext(),
								ActPhotoDetail.class);
						intent.putExtra("PhotoId", option[13]);
						intent.putExtra("Latitude", AnnotLatitude);
						intent.putExtra("Longitude", AnnotLongitude);
						startActivityForResult(intent, Const.REQUESTCODE_PHOTO_DETEAIL);
						
						ActivityTransition.overridePendingTransition(ActMap.this, 4);
					}
					
				}
				else if (option[0].equals("5")){
					// 目的地ポイントポップアップメニューを表示
					LOG.ProcessLog(TAG, "目的地マーカーをタップ", "", "");
					
					// 運転区分が「2」でオプション2が無効、または「3」の場合は目的地ポイントポップアップメニューを表示しない
					if (AnnotationMarkerDriving.equals("2")){
						// Worked cases for a destination marker: driving "2" with
						// OptionValidOnOff2 "0" returns here; driving "2" with any other option
						// value, or driving "1", shows the popup; driving "3" returns at the check
						// below.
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
						// Users whose authority code is "4" get no parking popup.
						return;
					}
					
					// 駐車地情報ポップアップメニューを表示
					DlgMapPopupParking menuPopupParking = new DlgMapPopupParking();
					// Type "6" is the parking marker; all four coordinates come straight from
					// option[4] to option[7], so a null or non-numeric one throws into the catch
					// and no popup opens.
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

    /**
     * Moves the current mode into LastMapViewMode before storing the new one; the mode changes
     * elsewhere in this class assign both fields directly instead.
     */
    private void setMapViewMode(String iMapViewMpde){
        LastMapViewMode = ThisMapViewMode;
        ThisMapViewMode = iMapViewMpde;
    }

    private String getMapViewMode(){
        return ThisMapViewMode;
    }
    /**
     * The follow flag: true makes each location fix recentre the map while in mode "1", false
     * leaves the view where the user put it. Scrolling, address search, location search and route
     * results centred anywhere but the device set it to false.
     */
    private void setCenterPosition(boolean iCenterTerminalFlag){
        mCenterTerminalFlag = iCenterTerminalFlag;
    }
    private boolean getCenterPosition(){
        return mCenterTerminalFlag;
    }

    /**
     * Reads the mode and location extras, builds ComMap and the zoom buttons, asks ComMap to draw
     * the map, then hands the rest to asyncInitializing, because the overlays and menus are built
     * only after the map has reported ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {

            TAG = ActMap.class.getSimpleName();

            SCREEN_ID = "PLSA04010";
            SCREEN_TYPE = "MAIN";

            super.onCreate(savedInstanceState);

            // A missing MapViewMode extra means normal mode "1"; asyncInitializing later acts only
            // on "1" and "3", so any other value leaves ThisMapViewMode null.
            if (getIntent().getStringExtra("MapViewMode") == null ){
                MapViewMode  = "1";
            }else{
                MapViewMode  = getIntent().getStringExtra("MapViewMode");
            }
            LocationId  = getIntent().getStringExtra("LocationId");
            paramLocationName  = getIntent().getStringExtra("LocationName");
            paramLocationLat = getIntent().getDoubleExtra("Latitude",0);
            paramLocationLon = getIntent().getDoubleExtra("Longitude",0);
            paramParkingLat = getIntent().getDoubleExtra("ParkingLatitude",0);
            paramParkingLon = getIntent().getDoubleExtra("ParkingLongitude",0);

            LOG.ProcessLog(TAG, "初期処理", "","LocationId=" + LocationId  + ", LocationName=" + paramLocationName + ", LocationLat=" + paramLocationLat +  ", LocationLon=" + paramLocationLon +  ", ParkingLat=" + paramParkingLat +  ", ParkingLon=" + paramParkingLon);

            setContentView(R.layout.act_map);
            Actionbar = new ComActionbar(this,"1");
            // Registers for location fixes; a fix that arrives before asyncInitializing has set a
            // mode reaches DrawIconTerminal's runnable, which returns while ThisMapViewMode is
            // null.
            ComLBSOperator.getInstance().setLocationListener(this);
            ComMap = new ComMap(this);

            // Initialize receives the LocationId from the Intent, null when none was passed, and
            // runs before DrawMap below.
            ComMap.Initialize(LocationId);

            final ZoomControls controls = (ZoomControls) findViewById(R.id.zoomControls_Map);

            // Zoom button clicks go straight to ComMap; a failure is logged under the
            // initial-processing label and the click is dropped.
            controls.setOnZoomInClickListener(new ZoomControls.OnClickListener(){
                @Override
                public void onClick(View v) {
                    try {
                        // 地図　ズームイン
                        ComMap.DrawMapZoomIn();

                    } catch (Exception e) {
                        LOG.ErrorLog(TAG, "初期処理", e);
                    }
                }
            });

            controls.setOnZoomOutClickListener(new ZoomControls.OnClickListener(){
                @Override
                public void onClick(View v) {
                    try {
                        // 地図　ズームアウト
                        ComMap.DrawMapZoomOut();

                    } catch (Exception e) {
                        LOG.ErrorLog(TAG, "初期処理", e);
                    }
                }
            });

            ComMap.DrawMap(LocationId);

            // Kept in a field so onDestroy can cancel it; without that, a map that never reports
            // ready would leave the task polling MapReady every second after the screen is gone.
            asyncInit = new asyncInitializing();
            asyncInit.execute();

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
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Cancels the initial task, clears the layout's views, destroys every overlay and the map
     * view, then nulls the mode and menu fields. cancel(false) does not interrupt the sleeping
     * thread; the wait loop sees isCancelled() on its next check, at most one 1000 ms sleep later.
     */
    @Override
    protected void onDestroy() {

        try {
            super.onDestroy();
            if (asyncInit != null) {
                asyncInit.cancel(false);
            }

            LOG.ProcessLog(TAG, "画面破棄", "","Viewのクリンアップ");
            ComOther.cleanupView(findViewById(R.id.lay_map));

            LOG.ProcessLog(TAG, "画面破棄", "","メモリ解放");
            // Each overlay is destroyed only if it still reports itself alive, and its field is
            // nulled only inside that branch, so a field whose overlay was already destroyed keeps
            // its reference.
            if(CompanyOverlay != null){
                if(!CompanyOverlay.isDestroyed()){
                    CompanyOverlay.destroy();
                    CompanyOverlay = null;
                }
            }
            if(DeviceOverlay != null){
                if(!DeviceOverlay.isDestroyed()){
                    DeviceOverlay.destroy();
                    DeviceOverlay = null;
                }
            }
            if(EditLocationPointOverlay != null){
                if(!EditLocationPointOverlay.isDestroyed()){
                    EditLocationPointOverlay.destroy();
                    EditLocationPointOverlay = null;
                }
            }
            if(EditParkingPointOverlay != null){
                if(!EditParkingPointOverlay.isDestroyed()){
                    EditParkingPointOverlay.destroy();
                    EditParkingPointOverlay = null;
                }
            }
            if(EditParkingPointLineOverlay != null){
                if(!EditParkingPointLineOverlay.isDestroyed()){
                    EditParkingPointLineOverlay.destroy();
                    EditParkingPointLineOverlay = null;
                }
            }
            if(GoalMarkerOverlay != null){
                if(!GoalMarkerOverlay.isDestroyed()){
                    GoalMarkerOverlay.destroy();
                    GoalMarkerOverlay = null;
                }
            }
            if(ParkingMarkerOverlay != null){
                if(!ParkingMarkerOverlay.isDestroyed()){
                    ParkingMarkerOverlay.destroy();
                    ParkingMarkerOverlay = null;
                }
            }
            if(ToGoalRouteOverlay != null){
                if(!ToGoalRouteOverlay.isDestroyed()){
                    ToGoalRouteOverlay.destroy();
                    ToGoalRouteOverlay = null;
                }
            }
            if(ToParkingRouteOverlay != null){
                if(!ToParkingRouteOverlay.isDestroyed()){
                    ToParkingRouteOverlay.destroy();
                    ToParkingRouteOverlay = null;
                }
            }
            if(LocationPointOverlay != null){
                if(!LocationPointOverlay.isDestroyed()){
                    LocationPointOverlay.destroy();
                    LocationPointOverlay = null;
                }
            }
            if(MapPhotoPointOverlay != null){
                if(!MapPhotoPointOverlay.isDestroyed()){
                    MapPhotoPointOverlay.destroy();
                    MapPhotoPointOverlay = null;
                }
            }

            if(Actionbar != null){
                Actionbar.dismissStatusWindow();
            }
            // The overlays are destroyed above before the map view removes them all and is
            // destroyed itself.
            if(GAMap != null){
                if(!GAMap.isDestroyed()){
                    GAMap.removeAllOverlays();
                    GAMap.destroy();
                    GAMap = null;
                }
            }
            // With ThisMapViewMode null, any terminal-icon runnable still queued on
            // TerminalDrawHandler returns at its null check instead of drawing.
            MapViewMode = null;
            LocationId = null;
            LastMapViewMode = null;
            ThisMapViewMode = null;
            EditObject = null;
            mMenuMapMenu = null;
            mMenuEdit = null;
            mMenuRoute = null;
            mAddressSearch = null;
            mRouteInformation = null;

            // Only a request; the runtime decides whether and when a collection happens.
            System.gc();

        } catch (Exception e) {
            LOG.ErrorLog(TAG, "画面破棄", e);
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Back in mode "1", or before any mode is set, gets the default handling; in "2" it cancels
     * the edit and in "3" clears the route, each returning to an earlier mode instead of leaving
     * the screen; any other mode value swallows the key. Other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (getMapViewMode() == null || getMapViewMode().equals("1")) {

                    return super.onKeyDown(keyCode, event);

                } else if (getMapViewMode().equals("2")) {

                    new asyncEditPositionCancel().execute();
                    return true;

                } else if (getMapViewMode().equals("3")) {

                    new asyncRouteClear().execute();
                    return true;

                } else {
                    return true;
                }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void mapTapped(DPoint point) {

        try {
            LOG.FunctionLog(TAG, "地図タップイベント", "", "start");

            // キーボードを閉じる
            ComOther.setKeybordOff(this, (EditText) findViewById(R.id.txt_address));

            // Rounds the tapped point to six decimal places with GaMapTools; y is latitude and x
            // longitude, as in DPoint elsewhere in this class.
            double Y = GaMapTools.roundingOff6Scale(point.y);
            double X = GaMapTools.roundingOff6Scale(point.x);

            // A tap before asyncInitializing has set a mode finds ThisMapViewMode null, throws
            // here and is only logged.
            if (ThisMapViewMode.equals("1")) {
                LOG.ProcessLog(TAG, "標準モード", "", "");

                // 住所バーを隠す
                mAddressSearch.AddressBarVisible(false);


                // In normal mode the address bar is hidden and a free-point popup opens with mode
                // code "1"; route mode opens the same popup with "3". The popup's choices come
                // back through the onDlgMapPopupOptionalItem* methods.
                new DlgMapPopupOptional().PopupMenuOptionalPoint("1", Y, X, getApplicationContext(), getSupportFragmentManager());

            } else if (ThisMapViewMode.equals("2")) {
                LOG.ProcessLog(TAG, "位置修正モード", "", "");

                // In edit mode a tap moves the marker being edited instead of opening a popup:
                // EditObject "1" moves the location marker, "2" the parking marker. The edit
                // buttons switch to state "2" first; committing or cancelling sets them back to
                // "1".
                mMenuEdit.EditPositionMenuChangeButton("2");

                if (EditObject.equals("1")) {
                    ComMap.MoveMarkerLocationPoint(Y, X);

                } else if (EditObject.equals("2")) {
                    ComMap.MoveMarkerParkingPoint(Y, X);

                }
            } else if (ThisMapViewMode.equals("3")) {
                LOG.ProcessLog(TAG, "ルート探索モード", "", "");

                new DlgMapPopupOptional().PopupMenuOptionalPoint("3", Y, X, getApplicationContext(), getSupportFragmentManager());
            }

            LOG.FunctionLog(TAG, "地図タップイベント", "", "end");
        } catch (Exception e) {
            LOG.ErrorLog(TAG, "地図タップイベント", e);
        }

    }

    @Override
    public void onDoubleTap(DPoint point) {
        try {
            LOG.FunctionLog(TAG, "地図ダブルタップイベント", "", "start");
            // 地図をズームイン
            ComMap.DrawMapZoomIn();

            LOG.FunctionLog(TAG, "地図ダブルタップイベント", "", "end");
        } catch (Exception e) {
            LOG.ErrorLog(TAG, "地図ダブルタップイベント", e);
        }
    }

    @Override
    public void onReadyState(GAMapView gaMapView) {

        LOG.FunctionLog(TAG, "地図定義ファイル読み込み完了時イベント", "", "start");
        getClass();
        // Called when the map definition has loaded. MapReady is volatile because
        // asyncInitializing polls it from its background thread, and this write is what lets that
        // task leave its wait loop.
        MapReady = "1";
        LOG.FunctionLog(TAG, "地図定義ファイル読み込み完了時イベント", "", "end");

    }

    /**
     * Any finished scroll turns following off, so a user who pans away is not pulled back by the
     * next location fix.
     */
    @Override
    public void onScrollFinish() {

        LOG.FunctionLog(TAG, "地図のスクロール終了イベント", "", "start");
        setCenterPosition(false);
        LOG.FunctionLog(TAG, "地図のスクロール終了イベント", "", "end");
    }

    /**
     * The four parameters are only logged; the icon is drawn from the position DrawTerminalIcon
     * stored in ComMap. The work is posted to TerminalDrawHandler, which was created with the
     * activity and therefore runs it on the main thread's looper after the current callback
     * returns.
     */
    private void DrawIconTerminal(double iLatitude, double iLongitude, int iMoveSpeed, double iMoveDirection) throws Exception {

        TerminalDrawHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    LOG.FunctionLog(TAG, "端末位置アイコンの表示", "", "start");
                    LOG.ProcessLog(TAG, "パラメータ　","","iLatitude=" + iLatitude  + ", iLongitude=" + iLongitude +  ", iMoveSpeed=" + iMoveSpeed +  ", iMoveDirection=" + iMoveDirection);
                    if(ThisMapViewMode == null){
                        return;
                    }
                    // 端末画像の表示
                    ComMap.DrawIconTerminal();
                    // The map moves to the device only while following is on and the screen is in
                    // mode "1"; in edit or route mode the icon moves but the view stays.
                    if(getCenterPosition() && ThisMapViewMode.equals("1")){
                        ComMap.MoveMapTerminalPoint();
                    }

                    LOG.FunctionLog(TAG, "端末位置アイコンの表示", "", "end");
                } catch (Exception e) {
                    LOG.ErrorLog(TAG, "端末位置アイコンの表示", e);
                }
            }
        });
    }

    /**
     * Main menu: "1" collapses it and removes the zoom padding, "2" expands it and pads the zoom
     * buttons by MapMenuHeight.
     */
    @Override
    public void onMenuMapMenuBtnMinimization() {
        try{
            LOG.FunctionLog(TAG, "地図メニュー　最小化ボタン押下時イベント", "", "start");
            mMenuMapMenu.MapMenu("1");
            setZoomButtonPosition(false);
            LOG.FunctionLog(TAG, "地図メニュー　最小化ボタン押下時イベント", "", "end");
        } catch (Exception e) {
            LOG.ErrorLog(TAG, "地図メニュー　最小化ボタン押下時イベント", e);
        }
    }

    @Override
    public void onMenuMapMenuBtnMaximization() {
        try{
            LOG.FunctionLog(TAG, "地図メニュー　最大化ボタン押下時イベント", "", "start");
            mMenuMapMenu.MapMenu("2");
            setZoomButtonPosition(true);
            LOG.FunctionLog(TAG, "地図メニュー　最大化ボタン押下時イベント", "", "end");
        } catch (Exception e) {
            LOG.ErrorLog(TAG, "地図メニュー　最大化ボタン押下時イベント", e);
        }
    }

    @Override
    public void onMenuMapMenuBtnYouAreHere() {
        try{
            LOG.FunctionLog(TAG, "地図メニュー　現在地ボタン押下時イベント", "", "start");

            ComMap.MoveMapTerminalPoint();
            setCenterPosition(true);

            LOG.FunctionLog(TAG, "地図メニュー　現在地ボタン押下時イベント", "", "end");
        } catch (Exception e) {
            LOG.ErrorLog(TAG, "地図メニュー　現在地ボタン押下時イベント", e);
        }
    }

    /**
     * Toggles the address bar by its current visibility: GONE shows it, VISIBLE or INVISIBLE hides
     * it.
     */
    @Override
    public void onMenuMapMenuBtnAddressSearch() {
        try{
            LOG.FunctionLog(TAG, "地図メニュー　住所検索ボタン押下時イベント", "", "start");

            LinearLayout mMap_bar_layout = (LinearLayout) findViewById(R.id.map_bar_address_search);
            if (mMap_bar_layout.getVisibility() == LinearLayout.GONE) {
                mAddressSearch.AddressBarVisible(true);

            } else {
                mAddressSearch.AddressBarVisible(false);

            }

            LOG.FunctionLog(TAG, "地図メニュー　住所検索ボタン押下時イベント", "", "end");
        } catch (Exception e) {
            LOG.ErrorLog(TAG, "地図メニュー　住所検索ボタン押下時イベント", e);
        }
    }

	/**
	 * The chosen location comes back in onActivityResult under REQUESTCODE_LOCATION_SEARCH, which
	 * checks it against the database before centring the map.
	 */
	@Override
	public void onMenuMapMenuBtnLocationSearch() {
	    //地点検索ボタン押下時イベント
		try {

			LOG.FunctionLog(TAG, "地図メニュー　地点検索ボタン押下時イベント", "", "start");

			//呼出画面初期化
		    Intent intent = new Intent(getApplicationContext(), ActLocationSearch.class);

		    //地点検索画面呼出
			startActivityForResult(intent, Const.REQUESTCODE_LOCATION_SEARCH);

			ActivityTransition.overridePendingTransition(this, 1);

			LOG.FunctionLog(TAG, "地図メニュー　地点検索ボタン押下時イベント", "", "end");

		} catch (Exception e) {
			LOG.ErrorLog(TAG, "地図メニュー　地点検索ボタン押下時イベント", e);
		}
	}

	/**
	 * The company route task hides the normal menus itself and ends with both mode fields at "3".
	 */
	@Override
	public void onMenuMapMenuBtnGoBackCompany() {
  	  //自社へ戻るボタン押下時イベント
		try {

		    LOG.FunctionLog(TAG, "地図メニュー　自社へ戻るボタン押下時イベント", "", "start");

            //自社へ戻る
            DrawRouteCompanyPoint();

            LOG.FunctionLog(TAG, "地図メニュー　自社へ戻るボタン押下時イベント", "", "end");

        } catch (Exception e) {
            LOG.ErrorLog(TAG, "地図メニュー　自社へ戻るボタン押下時イベント", e);
        }
	}

	@Override
	public void onMenuMapMenuBtnSettings() {
  	  //設定ボタン押下時イベント
        try {

            LOG.FunctionLog(TAG, "地図メニュー　設定ボタン押下時イベント", "", "start");

            //地図設定表示
            showMapSettings();

            LOG.FunctionLog(TAG, "地図メニュー　設定ボタン押下時イベント", "", "end");

        } catch (Exception e) {
            LOG.ErrorLog(TAG, "地図メニュー　設定ボタン押下時イベント", e);
        }
	}

	@Override
	public void onMenuMapBarAddressSearchBtnSearch() {
	    //検索ボタン押下時イベント
		try {

			// An address that is empty after trimming shows an alert and stops; otherwise the
			// untrimmed text is geocoded on a background thread by asyncSearchAddress.
			LOG.FunctionLog(TAG, "住所検索バー　検索ボタン押下イベント", "", "start");

            // 住所
            EditText txt_address = (EditText)findViewById(R.id.txt_address);

            //入力チェック
            if(txt_address.getText().toString().trim().equals("")){
                //未入力
    			ComMessage.showAlertDialog(getApplicationContext(), getSupportFragmentManager(), "PD00A04001W", null)
    			        .show();
                return;
            }

            //住所からLatLngを取得した後、LatLngに表示範囲を移動
            new asyncSearchAddress().execute(txt_address.getText().toString());

			LOG.FunctionLog(TAG, "住所検索バー　検索ボタン押下イベント", "", "end");

		} catch (Exception e) {
			LOG.ErrorLog(TAG, "住所検索バー　検索ボタン押下イベント", e);
		}
	}
	/**
	 * Asks the platform Geocoder for at most one match in the device locale and returns that list,
	 * or null when there is no match, the result is null, or the lookup throws. The call blocks,
	 * and in this class it is called only from asyncSearchAddress.doInBackground.
	 */
	private List<Address> getFromLocationName(String address){
		Geocoder     geocoder;
        List<Address> geoResult;

		geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
		try{
		    geoResult = geocoder.getFromLocationName(address,1);
		    if(geoResult!=null && geoResult.size()>0){
		        return geoResult;
		    }
		}catch(IOException e){
		} catch (Exception e) {
		}
		return null;
	}


	/**
	 * Starts a route from the device to a tapped free point: shows the shared progress dialog,
	 * hides the normal menus only when coming from mode "1", hides the location icons, places the
	 * free-point marker and starts asyncDrawRouteOptionalPoint.
	 */
	@Override
	public void onDlgMapPopupOptionalItemRouteSearchLocation(Double Latitude, Double Longitude) {
  	  //このポイントまでのルートを探索ボタン押下時イベント
        try {

            LOG.FunctionLog(TAG, "任意ポップアップメニュー　「この位置までのルートを探索」", "", "start");

            //プログレスダイアログが表示されていなければ表示
            if(mProgressDialog.isShowing() == false){
                //プログレスダイアログを表示する
                mProgressDialog.show(this, "", "PD00A00002I", "", "");
            }

            //メニューバーを非表示
            if(ThisMapViewMode.equals("1") ==true){
                mAddressSearch.AddressBarVisible(false);
                mMenuMapMenu.MapMenuVisible(false);
            }

            //自分の位置アイコンを非表示
            ComMap.DrawIconOnOffLocationPoint(false);

            //任意ポイント
            ComMap.DrawMarkerOptionalPoint(Latitude,Longitude);
            //ルート線描画
            DrawRouteOptionalPoint();

            // Both mode fields are set at once, before the route task finishes, and
            // LastMapViewMode becomes "1" even when the popup was opened from route mode "3".
            LastMapViewMode = "1";
            ThisMapViewMode = "3";

            LOG.FunctionLog(TAG, "任意ポップアップメニュー　「この位置までのルートを探索」", "", "end");

        } catch (Exception e) {
            LOG.ErrorLog(TAG, "任意ポップアップメニュー　「この位置までのルートを探索」", e);
        }
	}

	/**
	 * Opens location registration at the tapped point; its return under REQUESTCODE_LOCATION_ENTRY
	 * redraws the location icons so a new location appears on the map.
	 */
	@Override
	public void onDlgMapPopupOptionalItemEntryLocation(Double Latitude, Double Longitude) {
	    //地点情報の登録ボタン押下時イベント
        try {

            LOG.FunctionLog(TAG, "任意ポップアップメニュー　「地点情報の登録」", "", "start");

            //呼出画面初期化
            Intent intent = new Intent(getApplicationContext(), ActLocationEntry.class);

            intent.putExtra("Latitude", Latitude);
            intent.putExtra("Longitude",Longitude);

            //地点登録画面呼出
            startActivityForResult(intent, Const.REQUESTCODE_LOCATION_ENTRY);

            ActivityTransition.overridePendingTransition(this, 1);

            LOG.FunctionLog(TAG, "任意ポップアップメニュー　「地点情報の登録」", "", "end");

        } catch (Exception e) {
            LOG.ErrorLog(TAG, "任意ポップアップメニュー　「地点情報の登録」", e);
        }
	}

	@Override
	public void onDlgMapPopupOptionalItemAddPhoto(Double Latitude, Double Longitude) {
	    //写真の追加ボタン押下時イベント
        try {

            LOG.FunctionLog(TAG, "任意ポップアップメニュー　「写真の追加」", "", "start");

            //呼出画面初期化
            Intent intent = new Intent(getApplicationContext(), ActPhotoDetail.class);

            // Sends an empty PhotoId with the tapped coordinates, where tapping a photo icon sends
            // its id from option[13]; unlike the other launches here, no transition override
            // follows.
            intent.putExtra("PhotoId", "");
            intent.putExtra("Latitude", Latitude);
            intent.putExtra("Longitude",Longitude);

            //写真編集画面呼出
            startActivityForResult(intent, Const.REQUESTCODE_PHOTO_DETEAIL);

            LOG.FunctionLog(TAG, "任意ポップアップメニュー　「写真の追加」", "", "end");

        } catch (Exception e) {
            LOG.ErrorLog(TAG, "任意ポップアップメニュー　「写真の追加」", e);
        }
	}

	@Override
	public void onDlgMapPopupOptionalItemEntryUnscheduledVisit(Double Latitude, Double Longitude) {
	    //任意ポップアップメニュー　「予定外訪問の実績報告」ボタン押下時イベント
        try {

            LOG.FunctionLog(TAG, "任意ポップアップメニュー　「予定外訪問の実績報告」", "", "start");

            //業務日付の取得
            String BusinessDate = ComOther.getNowDate();

            //呼出画面初期化
            Intent intent = new Intent(getApplicationContext(), ActScheduleEdit.class);
            intent.setAction(Intent.ACTION_VIEW);
            //Mode=2で予定外訪問を作成する
            intent.putExtra("Mode",          "2");
            // Mode "2" with an empty ScheduleNo and no location extras. The popups use Mode "1"
            // for a new schedule at a location, "2" with LocationId for an unscheduled visit
            // there, and "3" with a found ScheduleNo for a result report.
            intent.putExtra("BusinessDate",  BusinessDate);
            intent.putExtra("ScheduleNo",    "");
            //スケジュール編集画面呼出
            startActivityForResult(intent, Const.REQUESTCODE_SCHEDULE_EDIT);

            ActivityTransition.overridePendingTransition(this, 1);

            LOG.FunctionLog(TAG, "任意ポップアップメニュー　「予定外訪問の実績報告」", "", "end");

        } catch (Exception e) {
            LOG.ErrorLog(TAG, "任意ポップアップメニュー　「予定外訪問の実績報告」", e);
        }
	}

	/*
	 * 画面制御
	 * ***********************************************************************************************
	 * 機能　　：ズームのボタン表示制御
	 * 引数　　：Scale…true=地図上メニュー表示、false=非表示
	 * ***********************************************************************************************
	 */
	private void setZoomButtonPosition(boolean Scale) throws Exception{

		// Only the bottom padding changes: true pads the zoom controls by MapMenuHeight, false
		// resets it to 0. Example: with MapMenuHeight 150 the controls sit 150 px higher.
		// MapMenuHeight is read once in asyncInitializing, so it is whatever height the menu
		// layout reported at that moment.
		try{

			ZoomControls zoom = (ZoomControls) findViewById(R.id.zoomControls_Map);

			//地図上メニューの高さ分ずらす
			if(Scale == true){

				zoom.setPadding(0, 0, 0,MapMenuHeight);

			}else{

				zoom.setPadding(0, 0, 0,0);

			}

		}catch(Exception e) {
			//エラー
			throw e;

		}

	}

	/*
	 * ***********************************************************************************************
	 * 機能　：地図設定画面を呼び出す
	 * 引数　：
	 * ***********************************************************************************************
	 */
	private  void showMapSettings() throws Exception{

		try{

			//呼出画面初期化
		    Intent intent = new Intent(getApplicationContext(), ActMapSettings.class);
			// Sends REQUESTCODE_MAP as BackRequestCode; the result arrives under
			// REQUESTCODE_MAPSETTING.
			intent.putExtra("BackRequestCode", Const.REQUESTCODE_MAP);
			//地図表示オプション入力画面呼出
			startActivityForResult(intent, Const.REQUESTCODE_MAPSETTING);

			ActivityTransition.overridePendingTransition(this, 1);

		}catch(Exception e){

			throw e;

		}

	}

	/**
	 * 遷移先Activityから戻ってきた時の処理の流れです。
	 *
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		// Dispatches on request code; only the location search case checks resultCode, so the
		// other cases redraw their icons whether or not the user confirmed on the other screen.
		try {
			// 親クラスの処理
			super.onActivityResult(requestCode, resultCode, data);

			LOG.FunctionLog(TAG, "遷移先Activityからのリターン", "", "start");

			switch(requestCode)
			{
			////////////////////////////////////////////////
			// 地図表示設定
			////////////////////////////////////////////////
			case Const.REQUESTCODE_MAPSETTING:

				LOG.ProcessLog(TAG, "設定値の取得", "", "地図表示設定画面から復帰");

				//////////////////////////////////////////////////
				// 検索パラメータを取得
				//////////////////////////////////////////////////
				Bundle bundle = data.getExtras();
				// The settings screen reports which options changed as booleans; Bundle.getBoolean
				// returns false for a missing key, so an option it does not mention causes no
				// redraw.
				boolean MapSettingChange = bundle.getBoolean("MapSettingChange");				// 地図表示設定
				boolean ChangeLocationIcon = bundle.getBoolean("ChangeLocationIcon");			// 地点位置アイコン
				boolean ChangeVisitOnlyIcon = bundle.getBoolean("ChangeVisitOnlyIcon");			// 訪問のみアイコン
				boolean ChangeLocationLabel = bundle.getBoolean("ChangeLocationLabel");			// 地点ラベル表示
				boolean ChangePhotoIcon = bundle.getBoolean("ChangePhotoIcon");					// 写真位置アイコン
				boolean ChangeMovement = bundle.getBoolean("ChangeMovement");					// 表示区間
				boolean ChangeTollRoad = bundle.getBoolean("ChangeTollRoad");					// 有料道路使用
				boolean SearchRouteResult = bundle.getBoolean("SearchRouteResult");				// ルート表示タイミング

				// ＜ノーマルモードの場合＞
				if(ThisMapViewMode.equals("1"))
				{
					// Normal mode redraws the location icons when either location icon style
					// changed, and re-shows photo icons when the photo style changed and the photo
					// option is on; the route options are not acted on here.
					LOG.ProcessLog(TAG, "ノーマルモード", "", "");

					// ＜地図表示設定画面からOKボタンで戻ってきた場合＞
					if(MapSettingChange == true)
					{
						// ＜地点位置アイコン、訪問のみアイコンを変更した場合＞
						if(ChangeLocationIcon == true || ChangeVisitOnlyIcon == true)
						{
							LOG.ProcessLog(TAG, "地点位置アイコンの再描画", "", "");
							// 地点位置アイコンを再描画
							ComMap.DrawIconLocationPoint();
						}

						// ＜写真位置アイコンを変更した場合＞
						if(ChangePhotoIcon == true)
						{
							// 項目設定フラグが有効の場合
							if(ComOther.OptionValidOnOff5.equals("1"))
							{
								LOG.ProcessLog(TAG, "写真位置アイコンの表示切替", "", "");
								// 写真位置アイコンを表示切替
								ComMap.DrawIconOnOffPhotoPoint(true);
							}
						}
					}
				}
				// ＜ルート探索モードの場合＞
				else if(ThisMapViewMode.equals("3"))
				{
					// Route mode hides the location icons after any accepted settings change, even
					// right after redrawing them above.
					LOG.ProcessLog(TAG, "ルート探索モード", "", "");

					// ＜地図表示設定画面からOKボタンで戻ってきた場合＞
					if(MapSettingChange == true)
					{
						// ＜地点位置アイコン、訪問のみアイコンを変更した場合＞
						if(ChangeLocationIcon == true || ChangeVisitOnlyIcon == true)
						{
							LOG.ProcessLog(TAG, "地点位置アイコンの再描画", "", "");
							// 地点位置アイコンを再描画
							ComMap.DrawIconLocationPoint();
						}

						// 地点位置アイコンの表示を切替
						ComMap.DrawIconOnOffLocationPoint(false);

						// ＜写真位置アイコンを変更した場合＞
						if(ChangePhotoIcon == true)
						{
							// 項目設定フラグが有効の場合
							if(ComOther.OptionValidOnOff5.equals("1"))
							{
								LOG.ProcessLog(TAG, "写真位置アイコンの表示切替", "", "");
								// 写真位置アイコンを表示切替
								ComMap.DrawIconOnOffPhotoPoint(true);
							}
						}

						// ＜ルートオプションが変更された場合＞
						if(ChangeMovement == true || ChangeTollRoad == true || SearchRouteResult == true)
						{
							// A changed movement, toll road or result display option redraws the
							// route for the current destination, found from option[8] of the first
							// goal marker: "1" a location rebuilt from options [1], [2] and
							// [4]-[7], "2" the free point stored in ComMap, "3" the company. An
							// empty goal overlay throws here and is logged.
							LOG.ProcessLog(TAG, "目的地アイコンのオプション情報を取得", "", "");
							// 目的地アイコンのオプション情報を取得
							String[] ToMarkerOption = GoalMarkerOverlay.getAnnotations()[0].option;

							// マーカー描画種別
							String ToPointType = ToMarkerOption[8];

							// マーカー描画種別が地点の場合
							if(ToPointType.equals("1"))
							{
								LOG.ProcessLog(TAG, "現在位置から地点までのルート表示", "", "");

								// ルート検索時の地点位置マーカーを描画
								ComMap.DrawMarkerLocationPoint(ToMarkerOption[1], ToMarkerOption[2],
										Double.parseDouble(ToMarkerOption[4]), Double.parseDouble(ToMarkerOption[5]),
										Double.parseDouble(ToMarkerOption[6]), Double.parseDouble(ToMarkerOption[7]));

								// 位置間のルートを描画
								this.DrawRouteLocationPoint();
							}
							// マーカー描画種別が任意位置の場合
							else if(ToPointType.equals("2"))
							{
								LOG.ProcessLog(TAG, "現在位置から任意位置までのルート表示", "", "");

								// ルート検索時の任意位置マーカーを描画
								ComMap.DrawMarkerOptionalPoint(ComMap.OptionalLat(), ComMap.OptionalLon());

								// 位置間のルートを描画
								this.DrawRouteOptionalPoint();
							}
							// マーカー描画種別が自社の場合
							else if(ToPointType.equals("3"))
							{
								LOG.ProcessLog(TAG, "現在位置から自社までのルート表示", "", "");

								// ルート検索時の自社マーカーを描画
								ComMap.DrawMarkerCompanyPoint(AppSettings.CompanyLat(), AppSettings.CompanyLon());

								// 位置間のルートを描画
								this.DrawRouteCompanyPoint();
							}
						}
					}
				}

				break;
			////////////////////////////////////////////////
			// 写真詳細ダイアログ
			////////////////////////////////////////////////
			case Const.REQUESTCODE_PHOTO_DETEAIL:

				LOG.ProcessLog(TAG, "写真位置アイコンの描画", "", "写真詳細ダイアログから復帰");

				// 写真位置アイコンを描画
            	this.ComMap.DrawIconPhotoPoint();

				break;
            ////////////////////////////////////////////////
            // 地点情報登録
            ////////////////////////////////////////////////
            case Const.REQUESTCODE_LOCATION_ENTRY:

                LOG.ProcessLog(TAG, "地点位置アイコンの描画", "", "「地点情報登録」画面から復帰");

                //地点位置アイコンを描画
            	this.ComMap.DrawIconLocationPoint();
                break;

            ////////////////////////////////////////////////
            // スケジュール編集
            ////////////////////////////////////////////////
            case Const.REQUESTCODE_SCHEDULE_EDIT:

                // Schedule edits redraw the location icons only in normal mode; in route mode they
                // stay hidden.
                LOG.ProcessLog(TAG, "遷移先Activityからのリターン", "", "スケジュール編集画面");

                // 地図表示モードが「ノーマルモード」の場合のみ地点位置アイコンを再描画
                if (ThisMapViewMode.equals("1")) {
                    //地点位置アイコンを描画
                	this.ComMap.DrawIconLocationPoint();
                }
            	break;

            ////////////////////////////////////////////////
            // 位置マーカー検索
            ////////////////////////////////////////////////
            case Const.REQUESTCODE_LOCATION_SEARCH:

                // 選択された位置情報を取得
                if (resultCode == RESULT_OK) {
                    // The chosen id is checked against the database first, and an unknown id shows
                    // an alert. A known, non-empty id turns following off and centres the map on
                    // the returned coordinates. This local LocationId hides the field of the same
                    // name, which stays unchanged.
                    Bundle b = data.getExtras();
                    String LocationId = b.getString("LocationId");

                    //ＤＢチェック
                    if (!ComMap.SearchLocationId(LocationId)) {
                    	ComMessage.showAlertDialog(
                                getApplicationContext(),
                                getSupportFragmentManager(),
                                "PD00A04003W",
                                null,
                                "").show();
                    } else {
                        //地点情報取得
                        double Lat = b.getDouble("Latitude");
                        double Lon = b.getDouble("Longitude");

                        // An id that passed the database check but is null or empty leaves the map
                        // where it is.
                        if (null != LocationId && !LocationId.equals("")) {
                        	//センター設定
                            setCenterPosition(false);

                            LOG.ProcessLog(TAG, "地点の中心表示", "", "LocationId=" + LocationId);

                            // 地点の中心表示
                            ComMap.MoveMapCenter(Lat, Lon);
                        }//End - if (null != LocationId && !LocationId.equals("")) {
                    }
                }//End - if (resultCode == RESULT_OK) {

                break;
			}


			LOG.FunctionLog(TAG, "遷移先Activityからのリターン", "", "end");

		}
		catch(Exception e) {
			LOG.ErrorLog(TAG, "遷移先Activityからのリターン", e);
		}
	}

	/**
	 * 駐車位置ポップアップメニュー　「駐車位置の修正」
	 */
	@Override
	public void onDlgMapPopupParkingItemEditParkingPoint(String LocationId, String LocationName, double Lat, double Lon, double Height, double Level) {
		// Enters position editing for a parking point from route mode: hides the route bar and
		// route menu, draws the parking marker, shows the edit menu and records "3" as the mode to
		// go back to, with EditObject "2" so map taps move the parking marker.
		try {
			LOG.FunctionLog(TAG, "駐車位置ポップアップメニュー　「駐車位置の修正」", "", "start");

			//ルートバー非表示
			mRouteInformation.RouteBarVisible(false);			//ルート表示バー
			mMenuRoute.SearchRouteMenuVisible(false);  //ルートメニュー

			// 駐車位置マーカー描画
			ComMap.DrawMarkerParkingPoint(LocationId,Lat,Lon,Height,Level);

			//位置修正メニューを表示
			mMenuEdit.EditPositionMenuVisible(true);	//位置の修正メニュー

			// 地図表示モードを編集モードに変更
			LastMapViewMode = "3";	//ルート探索結果
			ThisMapViewMode = "2";
			EditObject = "2";

			LOG.FunctionLog(TAG, "駐車位置ポップアップメニュー　「駐車位置の修正」", "", "end");
		}
		catch(Exception e) {
			LOG.ErrorLog(TAG, "駐車位置ポップアップメニュー　「駐車位置の修正」", e);
		}
	}

	/**
	 * 目的地ポップアップメニュー　「地点詳細情報を表示」
	 */
	@Override
	public void onDlgMapPopupDestinationItemShowLocationDetail(String LocationId, String LocationName) {
		// Opens location details with startActivity rather than for a result, so nothing on the
		// map is refreshed when the user comes back.
		try {
			LOG.FunctionLog(TAG, "目的地ポップアップメニュー　「地点詳細情報を表示」", "", "start");

			// 地点詳細画面へ飛ぶ
            final Intent intent = new Intent(getApplicationContext(), ActLocationDetails.class);
            intent.putExtra("LocationId", LocationId);
            startActivity(intent);
            ActivityTransition.overridePendingTransition(this, 1);

			LOG.FunctionLog(TAG, "目的地ポップアップメニュー　「地点詳細情報を表示」", "", "end");
		}
		catch(Exception e) {
			LOG.ErrorLog(TAG, "目的地ポップアップメニュー　「地点詳細情報を表示」", e);
		}
	}

	/**
	 * 目的地ポップアップメニュー　「地点位置の修正」
	 */
	@Override
	public void onDlgMapPopupDestinationItemEditLocationPoint(String LocationId, String LocationName, double Lat, double Lon, double Height, double Level) {
		// Enters editing from route mode like the parking cases, drawing with the same
		// DrawMarkerParkingPoint call, but EditObject "1" makes taps move the location marker and
		// the commit update the location's own coordinates.
		try {
			LOG.FunctionLog(TAG, "目的地ポップアップメニュー　「地点位置の修正」", "", "start");

			//ルートバー非表示
			mRouteInformation.RouteBarVisible(false);			//ルート表示バー
			mMenuRoute.SearchRouteMenuVisible(false);  	//ルートメニュー

			// 駐車位置マーカー描画
			ComMap.DrawMarkerParkingPoint(LocationId,Lat,Lon,Height,Level);

			//位置修正メニューを表示
			mMenuEdit.EditPositionMenuVisible(true);	//位置の修正メニュー

			// 地図表示モードを編集モードに変更
			LastMapViewMode = "3";	//ルート探索結果
			ThisMapViewMode = "2";
			EditObject = "1";

			LOG.FunctionLog(TAG, "目的地ポップアップメニュー　「地点位置の修正」", "", "end");
		}
		catch(Exception e) {
			LOG.ErrorLog(TAG, "目的地ポップアップメニュー　「地点位置の修正」", e);
		}
	}

	/**
	 * 目的地ポップアップメニュー　「駐車位置の登録」
	 */
	@Override
	public void onDlgMapPopupDestinationItemEntryParkingPoint(String LocationId, String LocationName, double Lat, double Lon, double Height, double Level) {
		// Registering a parking point from the destination popup takes the same path as correcting
		// one, both leaving EditObject at "2".
		try {
			LOG.FunctionLog(TAG, "目的地ポップアップメニュー　「駐車位置の登録」", "", "start");

			//ルートバー非表示
			mRouteInformation.RouteBarVisible(false);			//ルート表示バー
			mMenuRoute.SearchRouteMenuVisible(false);  //ルートメニュー

			// 駐車位置マーカー描画
			ComMap.DrawMarkerParkingPoint(LocationId,Lat,Lon,Height,Level);

			//位置修正メニューを表示
			mMenuEdit.EditPositionMenuVisible(true);	//位置の修正メニュー

			// 地図表示モードを編集モードに変更
			LastMapViewMode = "3";	//ルート探索結果
			ThisMapViewMode = "2";
			EditObject = "2";

			LOG.FunctionLog(TAG, "目的地ポップアップメニュー　「駐車位置の登録」", "", "end");
		}
		catch(Exception e) {
			LOG.ErrorLog(TAG, "目的地ポップアップメニュー　「駐車位置の登録」", e);
		}
	}

	/**
	 * 目的地ポップアップメニュー　「駐車位置の修正」
	 */
	@Override
	public void onDlgMapPopupDestinationItemEditParkingPoint(String LocationId,String LocationName, double Lat, double Lon, double Height, double Level) {
		try {
			LOG.FunctionLog(TAG, "目的地ポップアップメニュー　「駐車位置の修正」", "", "start");

			//ルートバー非表示
			mRouteInformation.RouteBarVisible(false);			//ルート表示バー
			mMenuRoute.SearchRouteMenuVisible(false);  //ルートメニュー

			// 駐車位置マーカー描画
			ComMap.DrawMarkerParkingPoint(LocationId,Lat,Lon,Height,Level);

			//位置修正メニューを表示
			mMenuEdit.EditPositionMenuVisible(true);	//位置の修正メニュー

			// 地図表示モードを編集モードに変更
			LastMapViewMode = "3";	//ルート探索結果
			ThisMapViewMode = "2";
			EditObject = "2";

			LOG.FunctionLog(TAG, "目的地ポップアップメニュー　「駐車位置の修正」", "", "end");
		}
		catch(Exception e) {
			LOG.ErrorLog(TAG, "目的地ポップアップメニュー　「駐車位置の修正」", e);
		}
	}

	/**
	 * 目的地ポップアップメニュー　「スケジュールの登録」
	 */
	@Override
	public void onDlgMapPopupDestinationItemEntrySchedule(String LocationId, String LocationName) {
		// Creates a new schedule (Mode "1") for today's business date at this location; the return
		// redraws the location icons only in normal mode.
		try {
			LOG.FunctionLog(TAG, "目的地ポップアップメニュー　「スケジュールの登録」", "", "start");

	        // 業務日付
			String	CurDate = ComOther.getNowDate();

	        // スケジュール編集画面へ飛ぶ
			final Intent ActScheduleEdit = new Intent(getApplicationContext(), ActScheduleEdit.class);
			ActScheduleEdit.setAction(Intent.ACTION_VIEW);
			ActScheduleEdit.putExtra("Mode","1");
			ActScheduleEdit.putExtra("BusinessDate",CurDate);	// 業務日付
			ActScheduleEdit.putExtra("ScheduleNo","");
			ActScheduleEdit.putExtra("LocationId",LocationId);
			ActScheduleEdit.putExtra("LocationName",LocationName);
            startActivityForResult(ActScheduleEdit, Const.REQUESTCODE_SCHEDULE_EDIT);
			ActivityTransition.overridePendingTransition(this, 1);

			LOG.FunctionLog(TAG, "目的地ポップアップメニュー　「スケジュールの登録」", "", "end");
		}
		catch(Exception e) {
			LOG.ErrorLog(TAG, "目的地ポップアップメニュー　「スケジュールの登録」", e);
		}
	}


	@Override
	public void onDlgMapPopupDestinationItemResultReportSchedule(
			String LocationId,
			String LocationName) {
		try {
			final String FUNC_NAME = "目的地ポップアップメニュー　「スケジュールの実績報告」";
			LOG.FunctionLog(TAG, FUNC_NAME, "", "start");

			String BusinessDate = ComOther.getNowDate();

			// getScheduleData returns the first open schedule for today at this location, or ""
			// when there is none, in which case nothing opens.
			String ScheduleNo = getScheduleData(BusinessDate , LocationId);

			if(TextUtils.isEmpty(ScheduleNo.trim())){
				// 該当するスケジュールが無い場合は、後続の処理は行わない。
			}else{
				// スケジュールメニュー画面へ遷移
				Intent intent = new Intent(getApplicationContext(), ActScheduleEdit.class);
				intent.setAction(Intent.ACTION_VIEW);
				intent.putExtra("Mode", "3");
				intent.putExtra("BusinessDate", BusinessDate);
				intent.putExtra("ScheduleNo", ScheduleNo);
				startActivityForResult(intent, Const.REQUESTCODE_SCHEDULE_EDIT);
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
			intent.putExtra("Mode", "2");
			intent.putExtra("BusinessDate", BusinessDate);
			intent.putExtra("ScheduleNo", "");
			intent.putExtra("LocationId", LocationId);
			intent.putExtra("LocationName", LocationName);
			startActivityForResult(intent, Const.REQUESTCODE_SCHEDULE_EDIT);
			ActivityTransition.overridePendingTransition(this, 1);

			LOG.FunctionLog(TAG, FUNC_NAME, "", "end");
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "目的地ポップアップメニュー　「予定外訪問の実績報告」", e);
		}
	}


	/**
	 * From normal mode: hides the address bar and main menu, swaps the location icons for a single
	 * destination marker, starts the location route task and records the move from "1" to "3"
	 * before the task has finished.
	 */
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

	/**
	 * Enters editing of the location itself from normal mode (EditObject "1"); the marker is drawn
	 * with DrawMarkerParkingPoint as in the parking cases, and LastMapViewMode "1" makes commit or
	 * cancel bring back the normal menus.
	 */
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
			EditObject = "1";

			LOG.FunctionLog(TAG, FUNC_NAME, "", "end");
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "地点位置ポップアップメニュー　「地点位置の修正」", e);
		}
	}

	/**
	 * Registering or correcting a parking point from the location popup follows the same path as
	 * above with EditObject "2", so map taps move the parking marker.
	 */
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
			intent.putExtra("Mode", "1");
			intent.putExtra("BusinessDate", BusinessDate);
			intent.putExtra("ScheduleNo", "");
			intent.putExtra("LocationId", LocationId);
			intent.putExtra("LocationName", LocationName);
			startActivityForResult(intent, Const.REQUESTCODE_SCHEDULE_EDIT);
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
				startActivityForResult(intent, Const.REQUESTCODE_SCHEDULE_EDIT);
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
		// Opens a readable database from ComSQLite, selects the ScheduleNo for the given date and
		// location whose ResultStatusNo is "0" or "1", orders by the [Order] column and keeps the
		// first row. Example: two such schedules with [Order] 3 and 1 return the one with Order 1;
		// no matching row returns "". The cursor and database are closed in finally whether the
		// query succeeds or throws.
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
			sb.append("AND (T_SCHEDULE.ResultStatusNo = ? OR\n");
			sb.append("     T_SCHEDULE.ResultStatusNo = ?)\n");
			sb.append("ORDER BY\n");
			sb.append("    [Order]\n");
			sb.append("LIMIT 1");

			// SQL文設定
			strSQL = sb.toString();

			// パラメータ設定　業務日、拠点ID、実績ステータス
			params = new String[]{
					BusinessDate
					, LocationId
					, "0"
					, "1"};

			// The date, location id and the two status values are bound to the ? placeholders as
			// strings rather than joined into the SQL text.
			cursor = db.rawQuery(strSQL, params);
			if (cursor.moveToFirst()) {
				// スケジュール設定情報あり・なしの判別
				ScheduleNo = cursor.getString(cursor.getColumnIndex("ScheduleNo"));
			}
		} catch (Exception err) {
			throw err;
		} finally {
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
		// Takes the last fix from TerminalLocation and stores it in ComMap only when latitude and
		// longitude are both non-zero; speed, cut to an int, and bearing are stored in every case.
		// Drawing then uses ComMap's values. Example: a fix of (35.68, 0.0) is not stored, so the
		// previous position is drawn again; if ComMap holds (0, 0), nothing is drawn.
		try{
			DeviceLocation location = TerminalLocation.getInstance().getLastLocation(AppSettings.ConnectFlag());
			// 最終位置の座標を取得
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			double speed = location.getSpeed();
			double bearing = location.getBearing();

			LOG.ProcessLog(TAG, "端末位置再描画 ", "", "Latitude=" + latitude + ", Longitude=" + longitude);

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
				return;
			}

			DrawIconTerminal(lat, lng, (int)moveSpeed, direction);
		}catch (Exception e) {
			LOG.ErrorLog(TAG, "端末位置再描画 ", e);
		}
	}
	/**
	 * The Location passed in is not used; DrawTerminalIcon reads the last fix from
	 * TerminalLocation again.
	 */
	@Override
	public void onLocationChanged(Location location) {
		try{
			LOG.FunctionLog(TAG, "GPS更新イベント", "", "start");
			DrawTerminalIcon();
			LOG.FunctionLog(TAG, "GPS更新イベント", "", "end");
		} catch (Exception e){

			LOG.ErrorLog(TAG, "GPS更新イベント", e);
		}
	}

	/**
	 * Dialog button callbacks are passed unchanged to BaseActivity.
	 */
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/*******************
	 * イベントハンドラ
	 *******************/

	/**
	 * 地図画像取得処理エラー
	 */
	@Override
	public void errorGetMapImage(GAMapView pMapView, GAException pException) {
	}

	/**
	 * マップ表示モード変更処理
	 */
	@Override
	public void onTransformChanged(int transform) {
	}

	/**
	 * マップ回転処理
	 */
	@Override
	public void onRotate(GAMapView pMapView, float arg1) {
	}

	/**
	 * マップスケール変更処理
	 */
	@Override
	public void onScaleChanged() {
	}

	/**
	 * マップスクロール処理
	 */
	@Override
	public void onScrollMap() {
	}

	/**
	 * 長押し処理
	 */
	@Override
	public void onLongPress(DPoint pDPoint) {
	}

	/**
	 * onLocationChanged側実装 現在地更新時の処理
	 */
	@Override
	public void updateLocation(Location location) {
	}

	/**
	 * 地図読み上げ
	 */
	@Override
	public void onMenuMapBarAddressSearchBtnSpeak() {
	}

	/*******************/

	/**
	 * 経路探索結果の描画
	 */
	public boolean DrawRouteLocationPoint() throws Exception {
		// Starts the location route task and returns true at once; the route appears only when the
		// task's onPostExecute runs, so a caller cannot rely on it being drawn when this returns.
		try {
			asyncDrawRouteLocationPoint oAsyncRouteDraw = new asyncDrawRouteLocationPoint();
			oAsyncRouteDraw.execute();
		} catch (Exception Exception) {
			throw Exception;
		}
		return true;
	}

	/**
	 * 任意位置ルート描画
	 */
	public boolean DrawRouteOptionalPoint() throws Exception {
		// Same pattern for the free-point route: true means the task was started, not that a route
		// was found.
		try {
			asyncDrawRouteOptionalPoint oAsyncRouteDraw = new asyncDrawRouteOptionalPoint();
			oAsyncRouteDraw.execute();
		} catch (Exception Exception) {
			throw Exception;
		}
		return true;
	}

	/**
	 * 任意位置ルート描画スレッド
	 */
	private class asyncDrawRouteOptionalPoint
			extends
				AsyncTask<Void, Void, Boolean> {
		/**
		 * SearchRouteResult is the list handed to the route bar; SearchRouteResult1 is filled by
		 * ComMap.SearchRoute with the line points and keeps Movement for the colour choice.
		 */
		private List<ComMap.clsSearchRouteResult> SearchRouteResult = null;
		private ComMap.clsSearchRouteResult SearchRouteResult1 = new ComMap.clsSearchRouteResult();

		@Override
		protected void onPreExecute() {
			// The progress dialog is static and shared by all the tasks here, so it is shown only
			// if not already up, since the calling popup callback may have shown it, and closed in
			// onPostExecute's finally.
			try {
				LOG.FunctionLog(TAG, "任意位置ルートの描画スレッド", "", "start");
				/** 処理中ダイアログ表示 */
				if (!mProgressDialog.isShowing()) {
					mProgressDialog.show(ActMap.this, "", "PD00A00002I", "", "");
				}
				/** ルート消去 */
				ComMap.EraseRoute();

			} catch (Exception Exception) {
				LOG.ErrorLog(TAG, "任意位置ルートの描画スレッド", Exception);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				SearchRouteResult = new ArrayList<ComMap.clsSearchRouteResult>();
				// Searches only when both the device position and the free point pass ComMap's
				// range check; otherwise one entry with an empty RouteName is added and true is
				// still returned. A failed search returns false, and an exception is logged and
				// returns false too.
				if (ComMap.isInRangeSearchRouteLatLon(ComMap.Latitude(),
						ComMap.Longitude())
						&& ComMap.isInRangeSearchRouteLatLon(
								ComMap.OptionalLat(), ComMap.OptionalLon())) {
					LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
					if (!ComMap.SearchRoute(ComMap.Latitude(),
							ComMap.Longitude(), ComMap.OptionalLat(),
							ComMap.OptionalLon(), AppSettings.Movement(),
							SearchRouteResult1)) {
						return false;
					}
					LOG.ProcessLog(TAG, "緯度経度リストに設定", "", "");
					SearchRouteResult1.Movement = AppSettings.Movement();
					SearchRouteResult1.RouteName = "現在地→目的地";
					SearchRouteResult.add(SearchRouteResult1);
					return true;
				} else {
					LOG.ProcessLog(TAG, "緯度経度が範囲外なので、描画されているルートを消去", "", "");
					SearchRouteResult1.Movement = AppSettings.Movement();
					SearchRouteResult1.RouteName = "";
					SearchRouteResult.add(SearchRouteResult1);
					return true;
				}
			} catch (Exception Exception) {
				LOG.ErrorLog(TAG, "任意位置ルートの描画スレッド", Exception);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// onPostExecute repeats the range check rather than reading result: in range it
				// draws PointList from SearchRouteResult1 and fills the route bar, out of range it
				// hides the bar.
				if (ComMap.isInRangeSearchRouteLatLon(ComMap.Latitude(),
						ComMap.Longitude())
						&& ComMap.isInRangeSearchRouteLatLon(
						ComMap.OptionalLat(), ComMap.OptionalLon())) {
					int color;
					// Movement "1" draws the line red and any other value blue; the company and
					// location route tasks use the same rule.
					if (SearchRouteResult1.Movement.equals("1")) {
						color = Color.RED;
					} else {
						color = Color.BLUE;
					}
					LOG.ProcessLog(TAG, "ルートを描画", "", "");
					ToGoalRouteOverlay.setRoutePointList(
							SearchRouteResult1.PointList, color);
					ToGoalRouteOverlay.invalidate();

					/** ・表示中のRouteBarを更新 */
					mRouteInformation.RouteBarViewData(AppSettings.Movement(),
							SearchRouteResult);
					// The route bar is expanded only in range, while the route menu is expanded
					// and the zoom controls padded in both cases.
					mRouteInformation.RouteBar("2");
				} else {
					/** ・RouteBarを非表示 */
					mRouteInformation.RouteBarVisible(false);
				}
				
				/** ・RouteMenuを2で表示 */
				mMenuRoute.SearchRouteMenu("2");
				
				/** ・zoomボタンの位置を変更する */
				setZoomButtonPosition(true);

				// SearchRouteResultMap picks the final view: "0" fits both ends at the scale
				// GaMapTools computes and stops following, "1" centres on the device at scale
				// 10000, level 9, and keeps following, "2" centres on the free point at the same
				// scale without following. Any other value leaves the view unchanged.
				if (AppSettings.SearchRouteResultMap().equals(
						"0")) {

					int paintscale = GaMapTools.setRouteResultScale(GAMap,
							ComMap.Latitude(), ComMap.Longitude(),
							ComMap.OptionalLat(), ComMap.OptionalLon());
					ComMap.setScaleLevel(paintscale);
					setCenterPosition(false);
				} else if (AppSettings.SearchRouteResultMap().equals("1")) {
					/** 現在地中心 */
					GAMap.setCenterWithScale(new DPoint(ComMap.Longitude(),
							ComMap.Latitude()), 10000f);
					ComMap.setScaleLevel(9);
					setCenterPosition(true);
				} else if (AppSettings.SearchRouteResultMap().equals("2")) {
					/** 任意位置中心 */
					GAMap.setCenterWithScale(new DPoint(ComMap
							.OptionalLon(), ComMap.OptionalLat()), 10000f);
					ComMap.setScaleLevel(9);
					setCenterPosition(false);
				}
				
				LOG.FunctionLog(TAG, "任意位置ルートの描画スレッド", "", "end");
			} catch (Exception Exception) {
				LOG.ErrorLog(TAG, "任意位置ルートの描画スレッド", Exception);
			} finally {
				// Closing in finally keeps the shared dialog from staying up when drawing throws.
				mProgressDialog.close();
			}
		}
	}

	/**
	 * 自社位置ルート描画
	 */
	public boolean DrawRouteCompanyPoint() throws Exception {
		try {
			/** 自社位置ルート描画スレッド呼び出し */
			LOG.ProcessLog(TAG, "自社位置ルートの描画スレッドの呼び出し", "", "");
			asyncDrawRouteCompanyPoint oAsyncDrawRouteCompanyPoint = new asyncDrawRouteCompanyPoint();
			oAsyncDrawRouteCompanyPoint.execute();
		} catch (Exception Exception) {
			throw Exception;
		}
		return true;
	}

	/**
	 * 自社位置ルート描画スレッド
	 */
	private class asyncDrawRouteCompanyPoint
			extends
				AsyncTask<Void, Void, Boolean> {
		private List<ComMap.clsSearchRouteResult> SearchRouteResult = null;
		private ComMap.clsSearchRouteResult SearchRouteResult1 = new ComMap.clsSearchRouteResult();

		@Override
		protected void onPreExecute() {
			try {
				LOG.FunctionLog(TAG, "自社位置ルートの描画", "", "start");
				/** 処理中ダイアログ表示 */
				if (!mProgressDialog.isShowing()) {
					mProgressDialog.show(ActMap.this, "", "PD00A00002I", "", "");
				}
				// Unlike the free-point route, this task hides the address bar, main menu and
				// location icons itself, since its callers, the main menu button and the settings
				// return, only start it.
				mAddressSearch.AddressBarVisible(false);
				mMenuMapMenu.MapMenuVisible(false);
				ComMap.DrawIconOnOffLocationPoint(false);
				ComMap.EraseRoute();
			} catch (Exception Exception) {
				LOG.ErrorLog(TAG, "自社位置ルートの描画", Exception);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				SearchRouteResult = new ArrayList<ComMap.clsSearchRouteResult>();
				// The range check and the search use the company coordinates from AppSettings,
				// while the fit in onPostExecute uses ComMap.CompanyLat and ComMap.CompanyLon.
				if (ComMap.isInRangeSearchRouteLatLon(ComMap.Latitude(),
						ComMap.Longitude())
						&& ComMap.isInRangeSearchRouteLatLon(
								AppSettings.CompanyLat(), AppSettings.CompanyLon())) {
					LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
					if (!ComMap.SearchRoute(ComMap.Latitude(),
							ComMap.Longitude(), AppSettings.CompanyLat(),
							AppSettings.CompanyLon(), AppSettings.Movement(),
							SearchRouteResult1)) {
						return false;
					}
					LOG.ProcessLog(TAG, "緯度経度リストに設定", "", "");
					SearchRouteResult1.Movement = AppSettings.Movement();
					SearchRouteResult1.RouteName = "現在地→目的地";
					SearchRouteResult.add(SearchRouteResult1);
					return true;
				} else {
					LOG.ProcessLog(TAG, "緯度経度が範囲外なので、描画されているルートを消去", "", "");
					SearchRouteResult1.Movement = AppSettings.Movement();
					SearchRouteResult1.RouteName = "";
					SearchRouteResult.add(SearchRouteResult1);
					return true;
				}
			} catch (Exception Exception) {
				LOG.ErrorLog(TAG, "自社位置ルートの描画", Exception);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (ComMap.isInRangeSearchRouteLatLon(ComMap.Latitude(),
						ComMap.Longitude())
						&& ComMap.isInRangeSearchRouteLatLon(
								AppSettings.CompanyLat(), AppSettings.CompanyLon())) {
					int color;
					if (SearchRouteResult1.Movement.equals("1")) {
						color = Color.RED;
					} else {
						color = Color.BLUE;
					}
					ToGoalRouteOverlay.setRoutePointList(
							SearchRouteResult1.PointList, color);
					ToGoalRouteOverlay.invalidate();
					/** ・表示中のRouteBarを更新 */
					mRouteInformation.RouteBarViewData(AppSettings.Movement(),
							SearchRouteResult);
					mRouteInformation.RouteBar("2");
				} else {
					/** ・RouteBarを非表示 */
					mRouteInformation.RouteBarVisible(false);
				}
				/** ・RouteMenuを2で表示 */
				mMenuRoute.SearchRouteMenu("2");
				
				/** ・RouteBarを表示する分、zoomボタンの位置を変更する */
				setZoomButtonPosition(true);
				// The company marker is drawn after the route in both branches, so the destination
				// is marked even when it is out of range and no route is drawn.
				ComMap.DrawMarkerCompanyPoint(AppSettings.CompanyLat(),
						AppSettings.CompanyLon());
				if (AppSettings.SearchRouteResultMap().equals(
						"0")) {
					int paintscale = GaMapTools.setRouteResultScale(GAMap,
							ComMap.Latitude(), ComMap.Longitude(),
							ComMap.CompanyLat(), ComMap.CompanyLon());
					ComMap.setScaleLevel(paintscale);
					setCenterPosition(false);
				} else if (AppSettings.SearchRouteResultMap().equals("1")) {
					// 現在地中心
					GAMap.setCenterWithScale(new DPoint(ComMap.Longitude(),
							ComMap.Latitude()), 10000f);
					ComMap.setScaleLevel(9);
					setCenterPosition(true);
				} else if (AppSettings.SearchRouteResultMap().equals("2")) {
					// 自社位置中心
					GAMap.setCenterWithScale(new DPoint(ComMap.CompanyLon(),
							ComMap.CompanyLat()), 10000f);
					ComMap.setScaleLevel(9);
					setCenterPosition(false);
				}
				// Both mode fields become "3" only here, once drawing is done;
				// onMenuMapMenuBtnGoBackCompany sets no mode itself.
				LastMapViewMode = "3";
				ThisMapViewMode = "3";
				LOG.FunctionLog(TAG, "自社位置ルートの描画", "", "end");
			} catch (Exception Exception) {
				LOG.ErrorLog(TAG, "自社位置ルートの描画", Exception);
			} finally {
				mProgressDialog.close();
			}
		}
	}

	/***************************************************************************************************
	 * 地図画面 ルート検索結果開放スレッド
	 ***************************************************************************************************/
	private class asyncRouteClear
			extends
				AsyncTask<Void, Void, Boolean> {
		/**
		 * Clears a route and returns to normal mode. It uses its own DlgProgress instance instead
		 * of the shared mProgressDialog, and since doInBackground does no work, everything runs on
		 * the UI thread in onPreExecute and onPostExecute.
		 */
		private String ErrorMessageCode = null;
		private DlgProgress progressDialog = null;

		@Override
		protected void onPreExecute() {
			try {
				LOG.FunctionLog(TAG, "ルート探索結果クリアスレッド", "", "start");
				progressDialog = DlgProgress.newInstance(getApplicationContext(),
						"", "PD00A00002I", "", "");
				progressDialog.show(getSupportFragmentManager(),
						getLocalClassName());

				// Hides the route bar and route menu, resets the zoom padding and erases the
				// search markers and route lines before the main menu returns in onPostExecute.
				mRouteInformation.RouteBarVisible(false);
				/** ・検索したルートメニューを非表示にする */
				mMenuRoute.SearchRouteMenuVisible(false);
				setZoomButtonPosition(false);
				/** ・ルートを開放 */
				ComMap.EraseMarkerSearchRoute();
				ComMap.EraseRoute();
			} catch (Exception Exception) {
				LOG.ErrorLog(TAG, "ルート探索結果クリアスレッド", Exception);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Nothing is done off the UI thread; returning true only moves the task on to
				// onPostExecute.
				return true;
			} catch (Exception Exception) {
				LOG.ErrorLog(TAG, "ルート探索結果クリアスレッド", Exception);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// Location icons come back, and the zoom padding follows the main menu's saved
				// size: "2" pads by MapMenuHeight, anything else resets it to 0.
				ComMap.DrawIconOnOffLocationPoint(true);

				/** Menuを表示 */
				mMenuMapMenu.MapMenuVisible(true);
				if (mMenuMapMenu.getSize().equals("2")) {
					/** メニューのサイズに合わせてzoomボタンの位置を変更する */
					setZoomButtonPosition(true);
				} else {
					setZoomButtonPosition(false);
				}

				LastMapViewMode = "3";
				ThisMapViewMode = "1";
				LOG.FunctionLog(TAG, "ルート探索結果クリアスレッド", "", "end");
			} catch (Exception Exception) {
				LOG.ErrorLog(TAG, "ルート探索結果クリアスレッド", Exception);
			} finally {
				progressDialog.close();
			}
		}
	}//ルート案内バー
 
	/**
	 * Draws the route to a location, split at its parking point when that differs:
	 * SearchRouteResult1 holds device to parking, or device to location when they coincide, and
	 * SearchRouteResult2 parking to location.
	 */
	private class asyncDrawRouteLocationPoint extends AsyncTask<Void, Void, Boolean> {
		
		private List<ComMap.clsSearchRouteResult> SearchRouteResult = null;//ルート検索結果一覧
		private ComMap.clsSearchRouteResult SearchRouteResult1 = new ComMap.clsSearchRouteResult();//ルート検索結果（現在位置～駐車場または地点位置）
		private ComMap.clsSearchRouteResult SearchRouteResult2 = new ComMap.clsSearchRouteResult();//ルート検索結果（駐車場～地点位置）
		
		   /**
		    * 地点位置ルートの描画スレッド
		    * [ 概要 ]
		    * 　メイン処理前処理。
		    * [ 説明 ]
		    * メイン処理の前に処理を行う
		    */
		@Override
		protected void onPreExecute(){
			try{			
				
	            //ログの出力 スレッド開始
				String ProcessName = "地点位置ルートの描画スレッド";
	            String LogMessage = "";
	            LOG.FunctionLog( TAG, ProcessName, LogMessage, "start" );			

				//「お待ちください」ダイアログ表示
				if(!mProgressDialog.isShowing()){
					mProgressDialog.show( ActMap.this, "", "PD00A00002I", "", "" );
				}
				//地点位置ルートの検索結果を消去
				ComMap.EraseRoute();
				//ルート検索結果のマーカーを表示
				ComMap.DrawMarkerSearchRouteVisible(true);
				
			}
            catch( Exception e ){
            	
                 //ログの出力 エラー処理
                String ProcessName = "地点位置ルートの描画スレッド";
                LOG.ErrorLog( TAG, ProcessName, e );
            }		
		}
	   /**
	    * 地点位置ルートの処理スレッド
	    * [ 概要 ]
	    * 　メイン処理。
	    * [ 説明 ]
	    * 地点位置ルートの処理を行う
	    */
		@Override
		protected Boolean doInBackground(Void... params) {
			
			try{
                // All three points must pass the range check. When the parking coordinates equal
                // the location's exactly, one search from the device uses the user's Movement;
                // otherwise two are made: device to parking with Movement, then parking to
                // location with Movement "2". Example: location (35.0, 135.0) with parking (35.0,
                // 135.0) gives one route entry, with parking (35.001, 135.0) two.
                SearchRouteResult = new ArrayList<ComMap.clsSearchRouteResult>();

				// 現在位置・地点位置・駐車位置が探索範囲内の場合
                if (ComMap.isInRangeSearchRouteLatLon(ComMap.Latitude(), ComMap.Longitude())
                        && ComMap.isInRangeSearchRouteLatLon(ComMap.LocationLat(), ComMap.LocationLon())
                        && ComMap.isInRangeSearchRouteLatLon(ComMap.ParkingLat(), ComMap.ParkingLon()))
                {
                    // 地点位置と駐車場が同じ座標の場合
					if (ComMap.LocationLat() == ComMap.ParkingLat() && ComMap.LocationLon() == ComMap.ParkingLon()) {
                        // ルートを取得（現在位置→地点位置）
                        LOG.ProcessLog(TAG, "[Android現在位置～地点位置]ルートを検索", "", "");
                        LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
                        if (!ComMap.SearchRoute(ComMap.Latitude(), ComMap.Longitude(), ComMap.LocationLat(), ComMap.LocationLon(), AppSettings.Movement(), SearchRouteResult1)) {
                            return false;
                        }
                        SearchRouteResult1.Movement = AppSettings.Movement();
                        SearchRouteResult1.RouteName = "現在地→目的地";
                        SearchRouteResult.add(SearchRouteResult1);
					} else {
                        // ルートを取得（現在位置→駐車位置）
                        LOG.ProcessLog(TAG, "[Android現在位置～駐車位置]ルートを検索", "", "");
                        LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
                        if (!ComMap.SearchRoute(ComMap.Latitude(), ComMap.Longitude(), ComMap.ParkingLat(), ComMap.ParkingLon(), AppSettings.Movement(), SearchRouteResult1)) {
                            return false;
                        }
                        LOG.ProcessLog(TAG, "現在地→駐車場緯度経度リストに設定", "", "");
                        SearchRouteResult1.Movement = AppSettings.Movement();
                        SearchRouteResult1.RouteName = "現在地→駐車場";
                        SearchRouteResult.add(SearchRouteResult1);//結果リスト格納

                        // ルートを取得（駐車位置→地点位置）
                        LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
                        // The second leg is searched with Movement "2" whatever the user's
                        // setting, and a failure on either leg returns false.
                        if (!ComMap.SearchRoute(ComMap.ParkingLat(), ComMap.ParkingLon(), ComMap.LocationLat(), ComMap.LocationLon(), "2", SearchRouteResult2)) {
                            return false;
                        }
                        LOG.ProcessLog(TAG, "駐車場→目的地緯度経度リストに設定", "", "");
                        SearchRouteResult2.Movement = "2";
                        SearchRouteResult2.RouteName = "駐車場→目的地";
                        SearchRouteResult.add(SearchRouteResult2);//結果リスト格納
                    }

                    return true;
                }else{

                    // Out of range, two entries with empty names are added, SearchRouteResult2
                    // being replaced with a fresh object first; onPostExecute hides the route bar
                    // in this case, so they are not shown.
                    LOG.ProcessLog( TAG, "緯度経度が範囲外なので、描画されているルートを消去", "","" );

                    SearchRouteResult1.Movement = AppSettings.Movement();
                    SearchRouteResult1.RouteName = "";
                    SearchRouteResult.add(SearchRouteResult1);

                    SearchRouteResult2 = new ComMap.clsSearchRouteResult();
                    SearchRouteResult2.Movement = "2";
                    SearchRouteResult2.RouteName = "";
                    SearchRouteResult.add(SearchRouteResult2);
                    	
                    return true;
                	
                }


			}
            catch( Exception e ){
            	 
            	String ProcessName = "地点位置ルートの描画スレッド";
                LOG.ErrorLog( TAG, ProcessName, e );
				return false;
			}
		}

		@Override
		protected void onPostExecute( Boolean Result ){
			 
			try{
				
                if( (ComMap.isInRangeSearchRouteLatLon(ComMap.Latitude(), ComMap.Longitude()))
                        && (ComMap.isInRangeSearchRouteLatLon(ComMap.LocationLat(),ComMap.LocationLon()))
                        && (ComMap.isInRangeSearchRouteLatLon(ComMap.ParkingLat(),ComMap.ParkingLon()))) {

                    // Leg one is opaque red (0xffff0000) for Movement "1" and opaque blue
                    // (0xff0000ff) otherwise; leg two is drawn opaque blue in every case, matching
                    // its fixed Movement "2".
                    int color;
                    if(SearchRouteResult1.Movement.equals("1")) {
                        color = 0xffff0000;
                    // 車
                    }else{
                        color = 0xff0000ff;
                        // 歩行
                    }
                    // 地点位置と駐車位置が同じ場合
                    if ((ComMap.LocationLat() == ComMap.ParkingLat()) && (ComMap.LocationLon() == ComMap.ParkingLon())) {
                        //現在地から目的地（地点位置）のルート
                        ToParkingRouteOverlay.setRoutePointList(SearchRouteResult1.PointList, color );
                        // With coinciding location and parking only ToParkingRouteOverlay gets new
                        // points; ToGoalRouteOverlay is not handed a list in that case.
                        ToParkingRouteOverlay.invalidate();
                        }else{
                        //現在地から駐車場のルート
                        ToParkingRouteOverlay.setRoutePointList(SearchRouteResult1.PointList, color);
                        //駐車場から目的地（地点位置）のルート
                        ToGoalRouteOverlay.setRoutePointList(SearchRouteResult2.PointList, 0xff0000ff);
                        //現在地から駐車場のオーバーレイ表示
                        ToParkingRouteOverlay.invalidate();
                        //駐車場から目的地（地点位置）のオーバーレイ表示
                        ToGoalRouteOverlay.invalidate();
                    }
                    //ルート案内バーへ設定
                    mRouteInformation.RouteBarViewData(AppSettings.Movement(), SearchRouteResult);
                    //ルート案内バーを表示する
                    mRouteInformation.RouteBar("2");

                }else {
                    //経度緯度情報が範囲外の場合
                    //ルート案内バーを非表示にする
                    mRouteInformation.RouteBarVisible(false);
                }

				//ルート機能メニューを表示する
				mMenuRoute.SearchRouteMenu("2");

				// The route menu is expanded and the zoom controls padded whether or not the
				// points were in range.
				setZoomButtonPosition(true);
				// Same view choice as the other route tasks; mode "0" fits the device and the
				// location, not the parking point.
				if(AppSettings.SearchRouteResultMap().equals("0")){//現在地と地点位置の中間点位置　を選択した場合
					
					//現在地と地点位置を含む地図スケールを求める
					int ScaleLevel = GaMapTools.setRouteResultScale( GAMap, ComMap.Latitude(), ComMap.Longitude(), ComMap.LocationLat(), ComMap.LocationLon());

					//地図スケールを設定
					ComMap.setScaleLevel(  ScaleLevel );
					//地図中心位置を設定
					setCenterPosition(false);
	
				}else if(AppSettings.SearchRouteResultMap().equals("1")){//現在地点を選択した場合
					//現在地が中心及びスケール値
					GAMap.setCenterWithScale(new DPoint(ComMap.Longitude(), ComMap.Latitude()), 10000.0F);
					//地図スケールを設定
					ComMap.setScaleLevel(  0x9 );
					//地図中心位置を設定
					setCenterPosition(true);
	
				}else if(AppSettings.SearchRouteResultMap().equals("2")){//地点位置を選択した場合
					//地点位置が中心及びスケール値
					GAMap.setCenterWithScale(new DPoint(ComMap.LocationLon(), ComMap.LocationLat()), 10000.0F);
					//地図スケールを設定
					ComMap.setScaleLevel(  0x9 );
					//地図中心位置を設定
					setCenterPosition(false);

				}

                //ログの出力 正常終了
                String ProcessName = "地点位置ルートの描画スレッド";
                String LogMessage = "";
                LOG.FunctionLog( TAG, ProcessName, LogMessage, "end" );

			}catch (Exception e) {
				//例外処理
				String ProcessName = "地点位置ルートの描画スレッド";
				LOG.ErrorLog( TAG, ProcessName, e );

			}finally{
				//「お待ちください」ダイアログ非表示
				mProgressDialog.close();
				
			}
		}
	}

	// マップ（地点位置・駐車場）を更新する
	private class asyncEditPositionSettlement extends AsyncTask<Void, Void, Boolean>{
		/**
		 * Set only when a ComMap update reports failure; the early returns for a missing or empty
		 * edit overlay leave it null when the failure alert is shown.
		 */
		private String ErrorMessageCode = null;//エラーメッセージコード
		   /**
		    * 位置修正確定スレッド 
		    * [ 概要 ]
		    * 　メイン処理前処理。
		    * [ 説明 ]
		    * メイン処理の前に処理を行う
		    */
		@Override
		protected void onPreExecute(){
            try{
                //ログの出力 スレッド開始
                String ProcessName = "位置修正確定スレッド";
                String LogMessage = "";
                LOG.FunctionLog( TAG, ProcessName, LogMessage, "start" );
            	//「お待ちください」ダイアログ表示
            	if(!mProgressDialog.isShowing()){
           		    mProgressDialog.show( ActMap.this, "", "PD00A00002I", "", "" );
           		}
            	 
            }
            catch(Exception e ){
            	//例外処理
            	String ProcessName = "位置修正確定スレッド";
            	LOG.ErrorLog( TAG, ProcessName, e );
            }
            
		}	

	   /**
	    * 位置修正確定スレッド
	    * [ 概要 ]
	    * 　メイン処理。
	    * [ 説明 ]
	    * マップ（地点位置・駐車場）を更新する
	    */
		@Override
		protected Boolean doInBackground(Void... arg0) {

			try {
				
				// 更新対象が「１：地点位置」の場合
                if(EditObject.equals("1")){
                	// EditObject "1" commits the location marker: option[1] is the id and [4]/[5]
                	// the new coordinates. A missing overlay or one without annotations returns
                	// false before any update.
                	if(EditLocationPointOverlay == null || EditLocationPointOverlay.getAnnotations().length <= 0){
                		return false;
                	}
                	LOG.ProcessLog( TAG, "地点位置の変更", "", "" );
                    //地点情報データを取得
                    String[] Datas = EditLocationPointOverlay.getAnnotations()[0].option;
                            
                    //地点情報データ座標変更（1:地点ID、4:緯度、5:経度）
                    if( ! ComMap.UpdLocationPoint( Datas[1], Double.parseDouble( Datas[4] ), Double.parseDouble( Datas[5] )) )
                    {
                    	ErrorMessageCode = "PD00A00010W";
                    	return false;
                    }
                // 更新対象が「２：駐車位置」の場合
                }else if( EditObject.equals("2") ) {
                	// EditObject "2" commits the parking marker with option[1] and the parking
                	// pair [6]/[7]. A non-null EditObject holding neither code writes nothing and
                	// returns true.
                	if(EditParkingPointOverlay == null || EditParkingPointOverlay.getAnnotations().length <= 0){
                		return false;
                	}
                	LOG.ProcessLog( TAG, "駐車位置の変更", "", "" );
					//地点情報データを取得
                    String[] Datas = EditParkingPointOverlay.getAnnotations()[0].option;
							
					//地点情報データ座標変更（1:地点ID、6:駐車場緯度、7:駐車場経度）
					if( ! ComMap.UpdParkingPoint( Datas[1], Double.parseDouble( Datas[6] ), Double.parseDouble( Datas[7] ) ) )
					{
						ErrorMessageCode = "PD00A00010W";
						return false;
					}
                }
                return true;
                		
            }
            catch(Exception e ){
            	//例外処理
            	String ProcessName = "位置修正確定スレッド";
            	LOG.ErrorLog( TAG, ProcessName, e );
            	return false;
            }
	
		}

		@Override
		protected void onPostExecute(Boolean Result) {
			try{
				if(Result){
			
					// On success the buttons return to state "1", the location icon is moved and
					// the edit menu hidden. From normal mode ("1") the parking marker is erased,
					// location and photo icons and the main menu return, and the mode becomes "1";
					// from route mode ("3") the location marker is redrawn with the new pair and
					// the route searched again, ending in "3". Both set LastMapViewMode to "2";
					// any other LastMapViewMode only hides the edit menu.
					mMenuEdit.EditPositionMenuChangeButton("1");
		            //地点情報データを取得
		            String[] Datas = EditLocationPointOverlay.getAnnotations()[0].option;
		            
		            // The new position comes from the parking edit marker's [6]/[7] when that
		            // overlay holds an annotation, else from the location marker's [4]/[5]; the
		            // old position given to MoveIconLocationPoint is the location marker's [4]/[5]
		            // in both cases.
		            double NewLatitude = 0;
					double NewLongitude = 0;
					
		            //駐車位置の修正アイコンがある場合
					if(EditParkingPointOverlay != null && EditParkingPointOverlay.getAnnotations().length > 0){
						//駐車場の地点情報データを取得
						String[] newDatas = EditParkingPointOverlay.getAnnotations()[0].option;

						// 駐車場座標を取得
						NewLatitude = Double.parseDouble(newDatas[6]);
						NewLongitude = Double.parseDouble(newDatas[7]);
					}else{
						// 地点座標を取得
						NewLatitude = Double.parseDouble(Datas[4]);
						NewLongitude = Double.parseDouble(Datas[5]);
					}

		            // 地点編集アイコン表示位置変更処理（変更前座標から変更後座標の位置まで移動する）
					ComMap.MoveIconLocationPoint(Datas[1],
																Double.parseDouble(Datas[4]),
																Double.parseDouble(Datas[5]),
																NewLatitude,
																NewLongitude);
					//メニューを非表示する。
					mMenuEdit.EditPositionMenuVisible(false);
					
					//２つ前のモードは地点編集モード（編集対象の地点・駐車場アイコンのみ表示）の場合
					if(LastMapViewMode.equals("1")){
						//駐車場アイコン消去
						ComMap.EraseMarkerParkingPoint();
						//地点位置アイコン復活
						ComMap.DrawIconLocationPoint();
						//写真アイコン復活
		                ComMap.DrawIconOnOffPhotoPoint(true);
		                //マップメニュー表示
		                mMenuMapMenu.MapMenuVisible(true);
		          	    // The zoom padding follows the main menu's saved size, as in
		          	    // asyncRouteClear.
		          	    if(mMenuMapMenu.getSize().equals("2")){
		        	       //地図操作ボタンの座標を設定
		          	        setZoomButtonPosition(true);
		          	    } else {
		        	       //地図操作ボタンの座標を設定
		        	        setZoomButtonPosition(false);
		          	    }
		          	    //２つ前の表示状態を設定「標準」
		                LastMapViewMode = "2";
		                //対象の表示状態を設定し、「地点編集モード」
		                ThisMapViewMode = "1";
					//２つ前のモードはルート検索結果表示の場合
				    }else if(LastMapViewMode.equals("3")){
						//駐車場アイコン消去
		                ComMap.EraseMarkerParkingPoint();
                		//地点位置アイコン表示
		                ComMap.DrawMarkerLocationPoint(Datas[1], Datas[2], Double.parseDouble(Datas[4]), Double.parseDouble(Datas[5]), NewLatitude, NewLongitude);
		                //地点位置ルートを検索し、表示する
		                DrawRouteLocationPoint();

						//ルートの検索結果を表示
                        ComMap.DrawMarkerSearchRouteVisible(true);

		                //２つ前の表示状態を設定「標準」
		                LastMapViewMode = "2";
		                //対象の表示状態を設定し、「ルート検索結果地点」
		                ThisMapViewMode = "3";

		            }
				}else{
		            // ログの出力 プログレスダイアログの消去
		            LOG.ProcessLog( TAG, "プログレスダイアログの消去", "", "" );
					// On failure the dialog is closed before the alert is shown, and the finally
					// below calls close once more.
					mProgressDialog.close();
					//エラーダイアログ表示
					ComMessage.showAlertDialog(getApplicationContext(), getSupportFragmentManager(), ErrorMessageCode, null, "").show();
				}
			} catch (Exception e) {
		           //ログの出力 エラー
	            String ProcessName = "位置修正確定スレッド";
	            LOG.ErrorLog( TAG, ProcessName, e );
			
			} finally {
				//プログレスダイアログを非表示する。
				mProgressDialog.close();
			}	
			
		}
	}	// 位置編集用駐車場探索線

    //#endregion

    //#region --						【ＡＳＹＮＣ】						--

	/* 初期化スレッド */
	private class asyncInitializing extends AsyncTask<Void, Void, Boolean>{

		/**
		 * Shows the shared dialog without the isShowing check the other tasks use.
		 */
		@Override
		protected void onPreExecute() {
			try{
				LOG.FunctionLog(TAG, "初期表示スレッド", "", "start");

				/* プログレスダイアログの表示 */
				mProgressDialog.show(ActMap.this, "", "PD00A00002I", "", "");
			}catch(Exception e){
				LOG.ErrorLog(TAG, "初期表示スレッド", e);
			}

		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try{

				// 設定読込
				if(!isInitSettings()){
					// isInitSettings as written returns true or throws; a throw lands in the catch
					// below and returns false.
					LOG.BusinessErrorLog(TAG, "初期表示スレッド", "", "地図初期設定完了");
					return false;
				}

				// 地図の準備完了まで待機
				while(!MapReady.equals("1") && !isCancelled()){
					Thread.sleep(1000);
				}

				LOG.ProcessLog(TAG, "初期表示スレッド", "", "地図初期設定完了");

				return true;

			}catch(Exception e){
				LOG.ErrorLog(TAG, "初期表示スレッド", e);
				return false;
			}

		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread after the wait and builds in order: overlays, action bar,
			// device icon, the five menus and bars, the menu height, then the company, location
			// and photo icons, and last the starting mode. The result flag is not read, so this
			// also runs when loading the settings failed.
			try{
				LOG.ProcessLog(TAG, "地図描画", "", "");

				/* オーバレイラー初期化 */
				initOverLayer();

				// アクションバー初期化
				if(ComOther.OptionValidOnOff1.toString().equals("1")){
					// The third showActionbar argument follows option 1: "1" when it is enabled,
					// "0" otherwise.
					Actionbar.showActionbar(getResources().getString(R.string.Map), "0", "1", "1");
				}else{
					Actionbar.showActionbar(getResources().getString(R.string.Map), "0", "0", "1");
				}

				// 端末アイコン表示
				DrawTerminalIcon();

				// 普通モードメニュー
				mMenuMapMenu = new MenuMapMenu(ActMap.this);
				// Each bar's listener is set before Initialize is called on it; the main menu and
				// the address bar are constructed with the activity, which implements both of
				// their listener interfaces.
				mMenuMapMenu.Initialize();

				// 位置編集モードメニュー
				LinearLayout layout1 = (LinearLayout) findViewById(R.id.map_menu_edit_position);
				mMenuEdit = new MenuMapMenuEditPosition(layout1);
				mMenuEdit.setListener(MenuEditListener);
				mMenuEdit.Initialize();

				// 経路探索モードメニュー
				LinearLayout layout2 = (LinearLayout) findViewById(R.id.map_menu_route_search);
				mMenuRoute = new MenuMapMenuRouteSearch(layout2);
				mMenuRoute.setListener(MenuRouteSearchListener);
				mMenuRoute.Initialize();

				// 住所検索バー
				mAddressSearch = new MenuMapBarAddressSearch(ActMap.this);
				mAddressSearch.Initialize();

				// 経路案内バー
				LinearLayout layout3 = (LinearLayout) findViewById(R.id.map_bar_route_information);
				mRouteInformation = new MenuMapBarRouteInformation(layout3);
				mRouteInformation.setListener(BarRouteListener);
				mRouteInformation.Initialize();

				// メニュー高さを取得
				LinearLayout layout5 = (LinearLayout) findViewById(R.id.map_menu);
				// Read once here and reused by every setZoomButtonPosition(true) after it; a later
				// change in the menu's height is not picked up.
				MapMenuHeight = layout5.getHeight();

				// 自社アイコン表示
				ComMap.DrawIconCompany();

				// 到達地目印アイコンの描画
				ComMap.DrawIconLocationPoint();

				if(ComOther.OptionValidOnOff5.equals("1")) {
					// 写真アイコンの描画
					ComMap.DrawIconPhotoPoint();
				}

				// Mode "1" expands the main menu; mode "3" hides the location icons, marks the
				// location from the Intent together with its parking pair and starts its route.
				// Any other MapViewMode leaves both mode fields null.
				if(MapViewMode.equals("1")){
					// 通常モード
					mMenuMapMenu.MapMenu("2");
					setZoomButtonPosition(true);
					LastMapViewMode = "1";
					ThisMapViewMode = "1";
				}else if(MapViewMode.equals("3")){
					// 経路探索モード
					ComMap.DrawIconOnOffLocationPoint(false);
					ComMap.DrawMarkerLocationPoint(LocationId,paramLocationName,paramLocationLat,paramLocationLon,paramParkingLat,paramParkingLon);
					DrawRouteLocationPoint();
					LastMapViewMode = "3";
					ThisMapViewMode = "3";
				}

				// ソフトキーボードを常に非表示にする。
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

				LOG.FunctionLog(TAG, "初期表示スレッド", "", "end");

			}catch(Exception e){
				LOG.ErrorLog(TAG, "初期表示スレッド", e);
			}finally{
				// The dialog shown in onPreExecute is closed here even when setup throws.
				mProgressDialog.close();
			}

		}


		/**
		 * <pre>
		 * 設定ファイルの読み取りとアクションバー
		 * 使用設定の取得を行う。
		 * </pre>
		 * @return	true	：初期設定完了
		 * 			false	：初期設定中
		 * @throws Exception
		 */
		private boolean isInitSettings() throws Exception{

			// Loads the option switches into ComOther first, since the OptionValidOnOff1 check
			// right after reads one of them; the action bar status is fetched only when option 1
			// is on.
			try{

				// オプションの取得
				ComOther.getOptionUsedOnOff(getApplicationContext());

				// オプション1が有効の場合
				if(ComOther.OptionValidOnOff1.equals("1")){
					LOG.ProcessLog(TAG, "アクションバー用のステータス取得", "", "");
					Actionbar.getStatusData();
				}

				return true;

			}catch(Exception e){
				throw e;
			}

		}

		/**
		 * OderLayer初期化
		 * @throws Exception
		 */
		private void initOverLayer() throws Exception{
			// Creates eleven overlays with the application context: eight annotation overlays and
			// three line overlays of width 5, each line overlay starting red or blue.
			try {
				CompanyOverlay			= new AnnotationOverlay(getApplicationContext());	// 自社位置
				DeviceOverlay			= new AnnotationOverlay(getApplicationContext());	// 現在地
				EditLocationPointOverlay= new AnnotationOverlay(getApplicationContext());	// 編集時到達地
				EditParkingPointOverlay	= new AnnotationOverlay(getApplicationContext());	// 編集時駐車場
				EditParkingPointLineOverlay	= new EditParkingRouteLineOverlay(getApplicationContext(),Color.RED,5);		// 編集時駐車場線
				GoalMarkerOverlay		= new AnnotationOverlay(getApplicationContext());	// 到達地マーカー
				ParkingMarkerOverlay	= new AnnotationOverlay(getApplicationContext());	// 駐車場マーカー
				ToGoalRouteOverlay		= new ToGoalRouteLineOverlay(getApplicationContext(),Color.BLUE,5); // 到達地探索ライン
				ToParkingRouteOverlay	= new ToParkingRouteLineOverlay(getApplicationContext(),Color.RED,5); // 駐車場探索ライン
				LocationPointOverlay	= new AnnotationOverlay(getApplicationContext());	// マネージャの到達地
				MapPhotoPointOverlay	= new AnnotationOverlay(getApplicationContext());	// 写真

				// マーカーイメージ
				Bitmap mHereIcon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_map_company);
				CompanyOverlay.setAnnotationImage(mHereIcon);

				Bitmap mDeviceIcon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_map_android_point);
				DeviceOverlay.setAnnotationImage(mDeviceIcon);

				// One decoded bitmap is shared by the normal and the edit location overlays, so
				// both show the same icon.
				Bitmap mLocationIcon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_map_location);
				LocationPointOverlay.setAnnotationImage(mLocationIcon);
				EditLocationPointOverlay.setAnnotationImage(mLocationIcon);

				Bitmap mPhotoIcon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_map_photo);
				MapPhotoPointOverlay.setAnnotationImage(mPhotoIcon);

				Bitmap mParkingIcon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_map_parking);
				EditParkingPointOverlay.setAnnotationImage(mParkingIcon);

				Bitmap mGoalMarkerOverlay = BitmapFactory.decodeResource(getResources(),R.drawable.ic_map_maker_goal);
				GoalMarkerOverlay.setAnnotationImage(mGoalMarkerOverlay);

				Bitmap mParkingMarkerOverlay = BitmapFactory.decodeResource(getResources(),R.drawable.ic_map_maker_parking);
				ParkingMarkerOverlay.setAnnotationImage(mParkingMarkerOverlay);

				// All eight annotation overlays report taps to ovarlayListener; the three line
				// overlays get no tap listener.
				CompanyOverlay.setAnnotationOverlayListener(ovarlayListener);
				DeviceOverlay.setAnnotationOverlayListener(ovarlayListener);
				EditLocationPointOverlay.setAnnotationOverlayListener(ovarlayListener);
				EditParkingPointOverlay.setAnnotationOverlayListener(ovarlayListener);
				GoalMarkerOverlay.setAnnotationOverlayListener(ovarlayListener);
				ParkingMarkerOverlay.setAnnotationOverlayListener(ovarlayListener);
				LocationPointOverlay.setAnnotationOverlayListener(ovarlayListener);
				MapPhotoPointOverlay.setAnnotationOverlayListener(ovarlayListener);

		        GAMap.addOverlay(CompanyOverlay);
		        GAMap.addOverlay(ToGoalRouteOverlay);
		        GAMap.addOverlay(ToParkingRouteOverlay);
		        GAMap.addOverlay(EditParkingPointLineOverlay);
		        GAMap.addOverlay(MapPhotoPointOverlay);
				GAMap.addOverlay(LocationPointOverlay);
				GAMap.addOverlay(ParkingMarkerOverlay);
				GAMap.addOverlay(GoalMarkerOverlay);
				GAMap.addOverlay(EditParkingPointOverlay);
				GAMap.addOverlay(EditLocationPointOverlay);
				GAMap.addOverlay(DeviceOverlay); // 最後に

			}catch(Exception e){
				throw e;
			}
		}
	}

	/* 住所検索スレッド */
	private class asyncSearchAddress extends AsyncTask<String, Void, Boolean> {

		/**
		 * Carries the geocoder result from doInBackground, where it is written, to onPostExecute,
		 * where it is read.
		 */
		List<Address> geoAddress	= null;

		@Override
		protected void onPreExecute() {
		try{
			LOG.FunctionLog(TAG, "住所検索スレッド", "", "start");

			/* プログレスダイアログの表示 */
			if(!mProgressDialog.isShowing()){
				mProgressDialog.show(ActMap.this, "", "PD00A00002I", "", "");
			}

		}catch(Exception e){
			LOG.ErrorLog(TAG, "住所検索スレッド", e);
		}

		}

		@Override
		protected Boolean doInBackground(String... params) {

		try{

			String Address = params[0];

			LOG.ProcessLog(TAG, "データ検索", "", "");

			// 入力された住所からデータを検索
			geoAddress = getFromLocationName(Address);

			// Returns true even when nothing was found; onPostExecute decides from geoAddress
			// alone.
			return true;


		}catch(Exception e){
			LOG.ErrorLog(TAG, "住所検索スレッド", e);
			return false;
		}

		}

		@Override
		protected void onPostExecute(Boolean result) {
		try{


			// The first match is converted from WGS84 to the Tokyo datum, and point[0] and
			// point[1] are used as latitude and longitude in the order wgs2tokyo received them. On
			// a match the keyboard closes, the address bar hides and following stops; no match
			// shows an alert.
			if(geoAddress != null && geoAddress.size() > 0){
				LOG.ProcessLog(TAG, "検索結果位置を地図に表示", "", "");
				// アドレスをtokyo測地系に変換
				double[] point = CoordConverter.wgs2tokyo(geoAddress.get(0).getLatitude(),geoAddress.get(0).getLongitude());

				ComMap.MoveMapCenter(point[0], point[1]);

				ComOther.setKeybordOff(ActMap.this, (EditText)findViewById(R.id.txt_address));
				mAddressSearch.AddressBarVisible(false);
				setCenterPosition(false);
			}else{
				// データが見つからない
				ComMessage.showAlertDialog(getApplicationContext(), getSupportFragmentManager(), "PD00A04002W", null,"").show();
			}

			LOG.FunctionLog(TAG, "住所検索スレッド", "", "end");

		}catch(Exception e){
			LOG.ErrorLog(TAG, "住所検索スレッド", e);
		}finally{
			mProgressDialog.close();
		}

		}

	}

	/* 位置編集中止スレッド */
	private class asyncEditPositionCancel extends AsyncTask<Void, Void, Boolean>{

		/**
		 * The work runs on the UI thread in onPostExecute; doInBackground only returns true.
		 */
		private String ErrorMessageCode = null;

		@Override
		protected void onPreExecute() {
			try{
				LOG.FunctionLog(TAG, "位置修正中止スレッド", "", "start");

				/* プログレスダイアログの表示 */
				if(!mProgressDialog.isShowing()){
					mProgressDialog.show(ActMap.this, "", "PD00A00002I", "", "");
				}

			}catch(Exception e){
				LOG.ErrorLog(TAG, "位置修正中止スレッド", e);
			}

		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try{

				return true;

			}catch(Exception e){
				LOG.ErrorLog(TAG, "位置修正中止スレッド", e);
				return false;
			}

		}

		@Override
		protected void onPostExecute(Boolean result) {

			try{
					// The buttons return to state "1", the edit menu hides and the parking marker
					// is erased whatever the previous mode; the position being edited is not
					// written anywhere.
					mMenuEdit.EditPositionMenuChangeButton("1");
					mMenuEdit.EditPositionMenuVisible(false);

					// 駐車場マーカ消す
					ComMap.EraseMarkerParkingPoint();

					// 普通モードでMapMenuViewする。
					if(LastMapViewMode.equals("1")){
						// From normal mode the location and photo icons and the main menu return;
						// from route mode the search markers, route bar and route menu return. The
						// zoom padding follows the restored menu's size, and both branches set
						// LastMapViewMode to "2".
						LOG.ProcessLog(TAG, "標準モード", "", "");
						ComMap.DrawIconOnOffLocationPoint(true);
						ComMap.DrawIconOnOffPhotoPoint(true);
						mMenuMapMenu.MapMenuVisible(true);
						// メニューサイズに応じてズームボタン位置を調整
						if(mMenuMapMenu.getSize().equals("2")){
							setZoomButtonPosition(true);
						}else{
							setZoomButtonPosition(false);
						}

						LastMapViewMode = "2";
						ThisMapViewMode = "1";
					}else if(LastMapViewMode.equals("3")){
						LOG.ProcessLog(TAG, "ルート探索モード", "", "");
						ComMap.DrawMarkerSearchRouteVisible(true);
						mRouteInformation.RouteBarVisible(true);
						mMenuRoute.SearchRouteMenuVisible(true);
						// メニューサイズに応じてズームボタン位置を調整
						if(mMenuRoute.getSize().equals("2")){
							setZoomButtonPosition(true);
						}else{
							setZoomButtonPosition(false);
						}
						LastMapViewMode = "2";
						ThisMapViewMode = "3";
					}

				LOG.FunctionLog(TAG, "位置修正中止スレッド", "", "end");

			}catch(Exception e){
				LOG.ErrorLog(TAG, "位置修正中止スレッド", e);
				return;
			}finally{
				mProgressDialog.close();
			}

		}

	}


	/** 施設ルートラインOverlay *******************************************************/
	public class ToParkingRouteLineOverlay extends GAOverlay {
		/**
		 * Draws a polyline through RoutePointList, one segment for each consecutive pair of points
		 * converted with GAMap.L2D; PreRoutePointList keeps the list last drawn so that a later
		 * null list paints over it.
		 */
		private List<DPoint> RoutePointList;
		private List<DPoint> PreRoutePointList;
		private int LineColor;
		private int LineWidth;
		public String[] option = null;

		/**
		 * The no-argument form leaves LineColor and LineWidth at 0 and option null; initOverLayer
		 * uses the three-argument form.
		 */
		public ToParkingRouteLineOverlay() throws GAException {
			super(getApplicationContext());
		}

		/** コンストラクタ
		 * 
		 */
		public ToParkingRouteLineOverlay(Context context, int color, int width) throws GAException {
			super(context);

			LineColor = color;
			LineWidth = width;

			// option starts as 14 null entries and is not read by draw.
			option = new String[14];
		}

		/** ルートポイントリストを設定する
		 * 
		 * @param list
		 * @param color
		 */
		public void setRoutePointList(List<DPoint> list, int color) {
			// Keeps the caller's list itself, not a copy, and nothing changes on screen until the
			// next draw; the route tasks call invalidate() right after.
			RoutePointList = list;
			LineColor = color;	
		}

		@Override
		public void draw(Canvas canvas) {

			try {
				DPoint prePoint = null;
				DPoint curPoint = null;

				// A null list takes the painting-over branch; an empty list takes the drawing loop
				// and draws nothing. Example: points A, B and C give segments A to B and B to C,
				// and a single point gives none.
				if (RoutePointList == null || RoutePointList.size() < 0) {
					// 削除処理
					if (PreRoutePointList == null) return;

					for (Iterator<DPoint> delete_point = PreRoutePointList.iterator(); delete_point.hasNext();) {
						curPoint = delete_point.next();

						Paint delete_paint = new Paint();

						if (prePoint != null) {
							// 前のポイントが存在すれば
							Point prePt = GAMap.L2D(prePoint);
							Point curPt = GAMap.L2D(curPoint);

							// If either end cannot be converted to screen coordinates the pass
							// stops there, leaving later segments undrawn and PreRoutePointList
							// unchanged.
							if (prePt == null || curPt == null) {
								// 変換失敗の場合は終了
								return;
							}

							// 前のポイントから線を引く
							delete_paint.setColor(0);
							// The painting-over pass uses colour 0, fully transparent, at the same
							// width, and then forgets the previous list.
							delete_paint.setStrokeWidth(LineWidth);
							canvas.drawLine(prePt.x, prePt.y, curPt.x, curPt.y, delete_paint);
						}
						// 現在のポイントを保持しておく
						prePoint = curPoint;
					}
					// クリア
					PreRoutePointList = null;

				} else {

					// 線描写処理
					for (Iterator<DPoint> it = RoutePointList.iterator(); it.hasNext();) {
						curPoint = it.next();

						Paint paint = new Paint();

						if (prePoint != null) {
							// 前のポイントが存在すれば
							Point prePt = GAMap.L2D(prePoint);
							Point curPt = GAMap.L2D(curPoint);

							if (prePt == null || curPt == null) {
								// 変換失敗の場合は終了
								return;
							}

							// 前のポイントから線を引く
							paint.setColor(LineColor);
							paint.setStrokeWidth(LineWidth);
							canvas.drawLine(prePt.x, prePt.y, curPt.x, curPt.y, paint);
						}
						// 現在のポイントを保持しておく
						prePoint = curPoint;
					}

					// 処理済みルートポイントリストを保持しておく
					PreRoutePointList = RoutePointList;
				}



			} catch (Exception e) {
				LOG.ErrorLog(TAG, "ルートラインの描画", e);
			}
		}
	}

	/** ルートライン（駐車場→目的地）Overlay *******************************************************/
	public class ToGoalRouteLineOverlay extends GAOverlay {
		/**
		 * Same drawing logic as ToParkingRouteLineOverlay with its own fields; it carries the
		 * single-leg routes to a free point or the company and the parking-to-location leg, and is
		 * added to the map just before ToParkingRouteOverlay.
		 */
		private List<DPoint> RoutePointList;
		private List<DPoint> PreRoutePointList;
		private int LineColor;
		private int LineWidth;
		public String[] option = null;

		public ToGoalRouteLineOverlay() throws GAException {
			super(getApplicationContext());
		}

		/** コンストラクタ
		 * 
		 */
		public ToGoalRouteLineOverlay(Context context, int color, int width) throws GAException {
			super(context);

			LineColor = color;
			LineWidth = width;

			option = new String[14];
		}

		/** ルートポイントリストを設定する
		 * 
		 * @param list
		 * @param color
		 */
		public void setRoutePointList(List<DPoint> list, int color) {
			RoutePointList = list;
			LineColor = color;	
		}

		@Override
		public void draw(Canvas canvas) {

			try {
				DPoint prePoint = null;
				DPoint curPoint = null;

				// As in the parking overlay: null paints over the previous list in colour 0, an
				// empty list draws nothing, and a failed L2D conversion ends the pass early.
				if (RoutePointList == null || RoutePointList.size() < 0) {
					// 削除処理
					if (PreRoutePointList == null) return;

					for (Iterator<DPoint> delete_point = PreRoutePointList.iterator(); delete_point.hasNext();) {
						curPoint = delete_point.next();

						Paint delete_paint = new Paint();

						if (prePoint != null) {
							// 前のポイントが存在すれば
							Point prePt = GAMap.L2D(prePoint);
							Point curPt = GAMap.L2D(curPoint);

							if (prePt == null || curPt == null) {
								// 変換失敗の場合は終了
								return;
							}

							// 前のポイントから線を引く
							delete_paint.setColor(0);
							delete_paint.setStrokeWidth(LineWidth);
							canvas.drawLine(prePt.x, prePt.y, curPt.x, curPt.y, delete_paint);
						}
						// 現在のポイントを保持しておく
						prePoint = curPoint;
					}
					// クリア
					PreRoutePointList = null;

				} else {

					// 線描写処理
					for (Iterator<DPoint> it = RoutePointList.iterator(); it.hasNext();) {
						curPoint = it.next();

						Paint paint = new Paint();

						if (prePoint != null) {
							// 前のポイントが存在すれば
							Point prePt = GAMap.L2D(prePoint);
							Point curPt = GAMap.L2D(curPoint);

							if (prePt == null || curPt == null) {
								// 変換失敗の場合は終了
								return;
							}

							// 前のポイントから線を引く
							paint.setColor(LineColor);
							paint.setStrokeWidth(LineWidth);
							canvas.drawLine(prePt.x, prePt.y, curPt.x, curPt.y, paint);
						}
						// 現在のポイントを保持しておく
						prePoint = curPoint;
					}

					// 処理済みルートポイントリストを保持しておく
					PreRoutePointList = RoutePointList;
				}



			} catch (Exception e) {
				LOG.ErrorLog(TAG, "ルートライン（駐車場→目的地）の描画", e);
			}
		}
	}

	/** 駐車位置編集ルートライン *****************/
	public class EditParkingRouteLineOverlay extends GAOverlay {
		/**
		 * Same logic again; initOverLayer creates it red with width 5 and adds it after the two
		 * route lines and before the photo overlay.
		 */
		private List<DPoint> RoutePointList;
		private List<DPoint> PreRoutePointList;
		private int LineColor;
		private int LineWidth;
		public String[] option = null;

		public EditParkingRouteLineOverlay() throws GAException {
			super(getApplicationContext());
		}

		/** コンストラクタ
		 * 
		 */
		public EditParkingRouteLineOverlay(Context context, int color, int width) throws GAException {
			super(context);

			LineColor = color;
			LineWidth = width;

			option = new String[14];
		}

		/** ルートポイントリストを設定する
		 * 
		 * @param list
		 * @param color
		 */
		public void setRoutePointList(List<DPoint> list, int color) {
			// Replaces the list and colour; the new line appears at the next draw of this overlay.
			RoutePointList = list;
			LineColor = color;	
		}

		@Override
		public void draw(Canvas canvas) {

			try {
				DPoint prePoint = null;
				DPoint curPoint = null;

				if (RoutePointList == null || RoutePointList.size() < 0) {
					// 削除処理
					if (PreRoutePointList == null) return;

					for (Iterator<DPoint> delete_point = PreRoutePointList.iterator(); delete_point.hasNext();) {
						curPoint = delete_point.next();

						Paint delete_paint = new Paint();

						if (prePoint != null) {
							// 前のポイントが存在すれば
							Point prePt = GAMap.L2D(prePoint);
							Point curPt = GAMap.L2D(curPoint);

							if (prePt == null || curPt == null) {
								// 変換失敗の場合は終了
								return;
							}

							// 前のポイントから線を引く
							delete_paint.setColor(0);
							delete_paint.setStrokeWidth(LineWidth);
							canvas.drawLine(prePt.x, prePt.y, curPt.x, curPt.y, delete_paint);
						}
						// 現在のポイントを保持しておく
						prePoint = curPoint;
					}
					// クリア
					PreRoutePointList = null;

				} else {

					// 線描写処理
					for (Iterator<DPoint> it = RoutePointList.iterator(); it.hasNext();) {
						curPoint = it.next();

						Paint paint = new Paint();

						if (prePoint != null) {
							// 前のポイントが存在すれば
							Point prePt = GAMap.L2D(prePoint);
							Point curPt = GAMap.L2D(curPoint);

							if (prePt == null || curPt == null) {
								// 変換失敗の場合は終了
								return;
							}

							// 前のポイントから線を引く
							paint.setColor(LineColor);
							paint.setStrokeWidth(LineWidth);
							canvas.drawLine(prePt.x, prePt.y, curPt.x, curPt.y, paint);
						}
						// 現在のポイントを保持しておく
						prePoint = curPoint;
					}

					// 処理済みルートポイントリストを保持しておく
					PreRoutePointList = RoutePointList;
				}



			} catch (Exception e) {
				LOG.ErrorLog(TAG, "駐車位置ラインの描画", e);
			}
		}
	}
}
