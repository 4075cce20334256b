package com.caldavo.system.CALDAVOLocationService.map;

import android.os.Handler;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.coordconverter.ComCoordConverter;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress2;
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
import caldavo.devcomponent.ga_android.overlay.AnnotationOverlay;
import caldavo.devcomponent.ga_android.tile.GAMapView;
import caldavo.devcomponent.ga_android.tile.IMapListener;

/**
 * Activity for the map screen, registered as the single listener for its dialogs, action bar, map
 * events, menus, popups and location updates, so all those callbacks reach this one instance. The
 * progress dialog is a static field, so every instance of this activity shares one. The view-mode
 * strings and the edit-object strings reuse the values "1" and "2", so a bare value does not show
 * which set it came from; compare it only against the constants of its own set.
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
	 * Stays 0.0 until assigned. Because 0.0, 0.0 is a real coordinate, this default cannot be told
	 * apart from an actual position at that point.
	 */
	private double paramLocationLat = 0.0;
	private double paramLocationLon = 0.0;
	
	/** パラメータ因子：駐車場緯度，経度 */
	private double paramParkingLat = 0.0;
	/**
	 * Like the location coordinates, 0.0 is only the default and is itself a valid coordinate, so
	 * it is no sign that no parking position was given.
	 */
	private double paramParkingLon = 0.0;

	/** 地図状態定数文字列 */
	private final String MAP_READYSTATE_YET;
	/**
	 * Both ready-state constants are blank finals, so Java requires each constructor to assign
	 * them exactly once before it finishes; MapReady is meant to hold one of the two.
	 */
	private final String MAP_READYSTATE_OK;
	
	/** 地図レイヤー状態判定文字列 */
	private String MapReady;

	/** 前回地図表示状態判定文字列 */
	private String LastMapViewMode;

	/** 今回地図表示状態判定文字列 */
	private String ThisMapViewMode;
	
	/** 地点修正対象フラグ変数 参考値：EDITOBJECT_LOCATION=1/EDITOBJECT_PARKING=2 */
	private String EditObject;
	
	/** ターミナル点滅 成功or失敗 */
	private boolean mCenterTerminalFlag;
	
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
	
	/** メニューハンドラ */
	MenuMapMenuEditPosition.OnMenuMapMenuEditPositionClickListener MenuEditListener;
	
	/** メニューハンドラ */
	MenuMapMenuRouteSearch.OnMenuMapMenuRouteSearchClickListener MenuRouteSearchListener;
	
	/** メニューハンドラ */
	MenuMapBarRouteInformation.OnMenuMapBarRouteInfomationClickListener BarRouteListener;
	
	/** オーバーレイハンドラ */
	private AnnotationOverlay.AnnotationOverlayListener ovarlayListener;
	
}
