package com.caldavo.system.CALDAVOLocationService.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.OnDialogClickListener;
import com.caldavo.system.CALDAVOLocationService.location.OnLocationChangedListener;
import com.caldavo.system.CALDAVOLocationService.map.dialog.DlgMapPopupDestination;
import com.caldavo.system.CALDAVOLocationService.map.dialog.DlgMapPopupLocation;
import com.caldavo.system.CALDAVOLocationService.map.dialog.DlgMapPopupOptional;
import com.caldavo.system.CALDAVOLocationService.map.dialog.DlgMapPopupParking;
import com.caldavo.system.CALDAVOLocationService.map.menu.MenuMapBarAddressSearch;
import com.caldavo.system.CALDAVOLocationService.map.menu.MenuMapMenu;
import java.util.Iterator;
import java.util.List;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.overlay.GAOverlay;
import caldavo.devcomponent.ga_android.tile.GAMapView;
import caldavo.devcomponent.ga_android.tile.IMapListener;
import caldavo.devcomponent.ga_android.utility.DPoint;

/**
 * Receives action bar, menu, popup dialog, map and location callbacks through the interfaces
 * below; the overlays defined inside draw route lines on GAMap.
 */
public class ActMap extends BaseActivity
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


	private ComMap ComMap = null;

	/**
	 * Every overlay converts route points to screen points through this view, so it must be set
	 * before any overlay draws.
	 */
	public GAMapView GAMap = null;


	/** 施設ルートラインOverlay *******************************************************/
	public class ToParkingRouteLineOverlay extends GAOverlay {
		private List<DPoint> RoutePointList;
		private List<DPoint> PreRoutePointList;
		private int LineColor;
		private int LineWidth;
		public String[] option = null;

		/**
		 * Uses the application context and leaves LineColor and LineWidth at 0 and option null.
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

			// Fourteen slots, all null until filled elsewhere.
			option = new String[14];
		}

		/** ルートポイントリストを設定する
		 * 
		 * @param list
		 * @param color
		 */
		public void setRoutePointList(List<DPoint> list, int color) {
			// Keeps the caller's list reference, not a copy, so later changes to that list show on
			// the next draw. Passing null selects the removal branch on the next draw.
			RoutePointList = list;
			LineColor = color;	
		}

		/**
		 * Draws one segment per pair of neighbouring points, so n points give n-1 segments; an
		 * empty list or a single point draws nothing. Any exception is logged and not rethrown.
		 */
		@Override
		public void draw(Canvas canvas) {

			try {
				DPoint prePoint = null;
				DPoint curPoint = null;

				// A null route list takes this branch. It retraces the list drawn last time and
				// then forgets it, so it runs once per clearing.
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

							// If L2D cannot convert a point, drawing stops here. Earlier segments
							// stay drawn, and PreRoutePointList keeps its old value because the
							// assignment below is skipped.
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
