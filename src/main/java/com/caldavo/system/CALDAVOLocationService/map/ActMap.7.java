package com.caldavo.system.CALDAVOLocationService.map;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress;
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
import com.caldavo.system.CALDAVOLocationService.map.menu.MenuMapMenuRouteSearch;
import java.util.ArrayList;
import java.util.List;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.tile.GAMapView;
import caldavo.devcomponent.ga_android.tile.IMapListener;
import caldavo.devcomponent.ga_android.utility.DPoint;

/**
 * Map screen that handles the map, action bar, menu, popup and location callbacks. The empty
 * handlers only satisfy their interfaces and do nothing yet.
 */
public class ActMap
		extends
			BaseActivity
		implements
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

	/**
	 * Static, so every ActMap instance and both route-drawing tasks share one progress dialog. The
	 * isShowing() checks keep overlapping tasks from opening it twice.
	 */
	private static DlgProgress2 mProgressDialog = new DlgProgress2();/* プログレス */

	/***********************
	 * クラスのインスタンス作成
	 ***********************/
	public ToGoalRouteLineOverlay ToGoalRouteOverlay; /* ジオメトリoverlay */

	/**
	 * This field has the same name as its type. In expressions such as ComMap.Latitude(), the name
	 * refers to this field. In type positions such as ComMap.clsSearchRouteResult, it names the
	 * nested class.
	 */
	private ComMap ComMap = null;
	public GAMapView GAMap = null; /* マップViewのオブジェクト */

	/***********************/

	/* マップ表示モード情報管理 */
	private String ThisMapViewMode; /* 本表示モード */
	/**
	 * Mode codes seen here are "1" and "3". The company route sets both fields to "3". Clearing
	 * the route sets last to "3" and this to "1".
	 */
	private String LastMapViewMode; /* 前表示モード */

	/* パーツViewMode */
	private MenuMapMenu mMenuMapMenu;
	private MenuMapMenuRouteSearch mMenuRoute;
	private MenuMapBarAddressSearch mAddressSearch;
	private MenuMapBarRouteInformation mRouteInformation;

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
		// execute() returns as soon as the task is queued, so true means the drawing has started,
		// not that the route is drawn.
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
		 * Holds one entry for the route bar. Both branches of doInBackground add exactly one
		 * element, so the list is never empty after a normal run.
		 */
		private List<ComMap.clsSearchRouteResult> SearchRouteResult = null;
		private ComMap.clsSearchRouteResult SearchRouteResult1 = new ComMap.clsSearchRouteResult();

		/**
		 * Runs on the UI thread before the search. The old route is erased here, so a later
		 * failure leaves the map with no route rather than a stale one.
		 */
		@Override
		protected void onPreExecute() {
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

		/**
		 * Runs off the UI thread, so the web route search happens here. Views must be touched only
		 * in onPreExecute and onPostExecute.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				SearchRouteResult = new ArrayList<ComMap.clsSearchRouteResult>();
				// The search is called only when both the current position and the chosen point
				// pass the range check.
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
					// Out of range, no search is made. A placeholder entry with an empty RouteName
					// is still added and true is returned.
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

		/**
		 * The result flag is not read here. The same range test is repeated to choose between
		 * drawing and hiding the bar, so it must stay identical to the one in doInBackground.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (ComMap.isInRangeSearchRouteLatLon(ComMap.Latitude(),
						ComMap.Longitude())
						&& ComMap.isInRangeSearchRouteLatLon(
						ComMap.OptionalLat(), ComMap.OptionalLon())) {
					int color;
					// Movement "1" draws in red. Any other value, including unknown codes, draws
					// in blue.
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
					mRouteInformation.RouteBar("2");
				} else {
					/** ・RouteBarを非表示 */
					mRouteInformation.RouteBarVisible(false);
				}
				
				/** ・RouteMenuを2で表示 */
				mMenuRoute.SearchRouteMenu("2");
				
				/** ・zoomボタンの位置を変更する */
				setZoomButtonPosition(true);

				// "0" fits both endpoints with a scale computed from them. "1" centres on the
				// current position and "2" on the destination, each at 10000 and level 9. Any
				// other value leaves the view unchanged.
				if (AppSettings.SearchRouteResultMap().equals(
						"0")) {

					int paintscale = GaMapTools.setRouteResultScale(GAMap,
							ComMap.Latitude(), ComMap.Longitude(),
							ComMap.OptionalLat(), ComMap.OptionalLon());
					ComMap.setScaleLevel(paintscale);
					// Only the current-position-centred mode passes true.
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
				// Closed in finally so the shared dialog goes away even when drawing throws.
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
				// Hides the address bar, the map menu and the location icon. asyncRouteClear shows
				// the menu and the icon again when the route is cleared.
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
				if (ComMap.isInRangeSearchRouteLatLon(ComMap.Latitude(),
						ComMap.Longitude())
						&& ComMap.isInRangeSearchRouteLatLon(
								ComMap.CompanyLat(), ComMap.CompanyLon())) {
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
								ComMap.CompanyLat(), ComMap.CompanyLon())) {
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
				// Placed after the route is drawn, so the company marker is not removed by the
				// EraseRoute call in onPreExecute.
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
		 * The clear task uses its own fragment dialog, not the shared static one, so it does not
		 * interfere with a draw task's dialog.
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

				// All clearing happens here on the UI thread. doInBackground has no work and only
				// returns true.
				mRouteInformation.RouteBarVisible(false);
				/** ・検索したルートメニューを非表示にする */
				mMenuRoute.SearchRouteMenuVisible(false);
				setZoomButtonPosition(false);
				/** ・ルートを開放 */
				ComMap.EraseMarkerSearchRoute();
				ComMap.EraseRoute();
			} catch (Exception Exception) {
				LOG.FunctionLog(TAG, "ルート探索結果クリアスレッド", "", "start");
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return true;
			} catch (Exception Exception) {
				LOG.ErrorLog(TAG, "ルート探索結果クリアスレッド", Exception);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				ComMap.DrawIconOnOffLocationPoint(true);

				/** Menuを表示 */
				mMenuMapMenu.MapMenuVisible(true);
				// A menu of size "2" needs the raised zoom position, matching the call made when a
				// route bar is shown.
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
	}
}
