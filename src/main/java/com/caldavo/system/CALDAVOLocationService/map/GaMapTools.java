/*
 * Helpers for a GeoAccess GAMapView: setting the scale, fitting two geographic points into the
 * view, mapping between scale factors and scale indices of one 13-entry table, rounding to six
 * decimals and adding a marker annotation. setRouteResultScale chains them: it converts both
 * points to pixels, pushes them 50 px apart and converts back. It then sets the extent, snaps the
 * view's resulting scale to the table with getScale, recentres there and returns the index from
 * getScaleLevel. Coordinates of exactly 0 count as absent for both the fitting and the marker.
 */
package com.caldavo.system.CALDAVOLocationService.map;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.caldavo.system.CALDAVOLocationService.R;

import java.math.BigDecimal;
import java.util.EnumSet;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.overlay.AnnotationItem;
import caldavo.devcomponent.ga_android.overlay.AnnotationOverlay;
import caldavo.devcomponent.ga_android.tile.GAMapView;
import caldavo.devcomponent.ga_android.utility.DPoint;
import caldavo.devcomponent.ga_android.utility.DRect;
import caldavo.devcomponent.ga_android.utility.GAColor;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;

public class GaMapTools {

	// 地図の初期表示で使用する縮尺値（ScaleFactor値）と縮尺インデックス（ScaleIndex値）
	public static final int MAP_DEFAULT_SCALE= 10000;
	/**
	 * Index 9 pairs with 10000 in both getMapScale and getScaleLevel, so these two constants must
	 * change together.
	 */
	public static final int MAP_DEFAULT_SCALE_LEVEL= 9;

	/**
	 * 地図の縮尺変更
	 * 　　	　	　	　
	 * @param mapView ＧＡＭａｐＶｉｅｗオブジェクト
	 * @param scale 変更する縮尺
	 * @return void
	 * @throws Exception
	 */
	public static void setScale(GAMapView mapView,int scale) throws Exception{
		try {
			mapView.setScale((float)scale);
		} catch (GAException e) {
			throw e;
		}
	}


	/**
	 * ２地点が画面内に収まるように地図の範囲と縮尺を設定する
	 * 　　	　	　	　
	 * @param mapView ＧＡＭａｐＶｉｅｗオブジェクト
	 * @param topLatitude 　地点１：緯度
	 * @param topLongitude 　地点１：経度
	 * @param bottomLatitude 　地点２：緯度
	 * @param bottomLongitude 　地点２：経度
	 * @return int 設定後の縮尺インデックス
	 * @throws Exception
	 */
	public static int setRouteResultScale(
			GAMapView mapView,
			double topLatitude,
			double topLongitude,
			double bottomLatitude,
			double bottomLongitude) throws Exception{

		try{
			int scale = mapView.getScaleIndex();
			// Any coordinate of exactly 0 counts as missing, and the current scale index is
			// returned with the view unchanged.
			if(topLatitude == 0 || topLongitude == 0 ||
				bottomLatitude == 0 || bottomLongitude == 0){
				// 座標無しの場合、なにもしない
				return scale;
			}

			// 座標の設定
			DPoint top_geo = new DPoint(bottomLongitude, bottomLatitude);
			// DPoint takes longitude as x and latitude as y; the pixel named top is built from the
			// bottom arguments and bottom from the top ones.
			Point top = mapView.L2D(top_geo);
			DPoint bottom_geo = new DPoint(topLongitude, topLatitude);
			Point bottom = mapView.L2D(bottom_geo);

			// 位置調整分
			double tmp_shift_left = 50;
			double tmp_shift_right = -50;
			// Pushes the two points 50 px apart horizontally. By default top moves left and bottom
			// moves right; when top lies to the right the signs swap, e.g. top.x 300 and bottom.x
			// 100 become 350 and 50.
			if ((top.x - bottom.x) > 0) {
				// 振り分け逆にする
				tmp_shift_left = -50;
				tmp_shift_right = 50;
			}
			// 目的地：拠点名の分
			top.x = (int)(top.x + tmp_shift_right);
			top.y = (int)(top.y + 50.0);

			// 縦方向の振り分け
			double tmp_shift_down = 50;
			// Compares against top.y after its +50 shift: bottom loses 50 when it is larger and
			// gains 50 otherwise, e.g. a shifted top.y of 150 and a bottom.y of 400 give bottom.y
			// 350.
			if (bottom.y - top.y > 0) {
				tmp_shift_down = -50;
			}

			// 現在地：カレントの分
			bottom.x = (int)(bottom.x + tmp_shift_left);
			bottom.y = (int)(bottom.y + tmp_shift_down);

			// 座標の再設定
			DPoint anotherTop = mapView.D2L(top);
			// The padded pixels become longitude/latitude again. Below, left comes from the point
			// with the smaller pixel x and top from the one with the smaller pixel y, each rounded
			// to six decimals.
			DPoint anotherBottom = mapView.D2L(bottom);

			// 経緯度で表した範囲（画面の端座標）
			DRect extent = mapView.getExtent();

			// 座標の小数点６桁処理
			if (top.x > bottom.x){
				extent.right = roundingOff6Scale(anotherTop.x);
				extent.left = roundingOff6Scale(anotherBottom.x);
			} else {
				extent.right = roundingOff6Scale(anotherBottom.x);
				extent.left = roundingOff6Scale(anotherTop.x);
			}
			if (bottom.y > top.y){
				extent.top = roundingOff6Scale(anotherTop.y);
				extent.bottom = roundingOff6Scale(anotherBottom.y);
			} else {
				extent.top = roundingOff6Scale(anotherBottom.y);
				extent.bottom = roundingOff6Scale(anotherTop.y);
			}

			// 表示範囲の設定
			mapView.setExtent(extent);

			// 縮尺値（ScaleFactor）の取得と、範囲の中心での縮尺設定
			int scalefactor = getScale(mapView.getScale());
			// The snapped scale comes from the view's scale after setExtent. The centre is the
			// extent midpoint, e.g. left 139.0 and right 139.2 give 139.1, and the view is
			// recentred there at the snapped scale.
			double newLeft	= roundingOff6Scale(extent.left + (extent.right - extent.left) / 2.0);
			double newBottom= roundingOff6Scale(extent.bottom+ (extent.top - extent.bottom)/ 2.0);
			mapView.setCenterWithScale(new DPoint(newLeft,newBottom),scalefactor);
			
			// 縮尺インデクス値を返却
			return GaMapTools.getScaleLevel(scalefactor);

		}catch(Exception e){
			throw e;
		}
	}

	/**
	 * 現在の縮尺値を縮尺テーブルの縮尺値に合わせる
	 *
	 * @param extant_lon 現在の縮尺値
	 * @return int 縮尺値
	 * @throws Exception
	 */
	private static int getScale(int extant_lon) throws Exception{
		// Walks the table from the largest value down and keeps the last value not below the
		// input, so the result is the smallest table value at or above the current scale. For
		// example, 30000 gives 40000 and 10000 gives 10000. Anything above 20480000 stops at once
		// with 20480000, and anything at or below 500 runs to the end and gives 500. The table
		// must stay in descending order for this walk.
		try{

			int index=0;

			// 縮尺テーブル
			int[] scale = new int[13];
			scale[0] = 20480000;	// 縮尺０
			scale[1] = 2560000;		// 縮尺１
			scale[2] = 1280000;		// 縮尺２
			scale[3] = 640000;		// 縮尺３
			scale[4] = 320000;		// 縮尺４（市街地等詳細地図上では存在しない縮尺項目）
			scale[5] = 160000;		// 縮尺５（市街地等詳細地図上では存在しない縮尺項目）
			scale[6] = 80000;		// 縮尺６
			scale[7] = 40000;		// 縮尺７
			scale[8] = 20000;		// 縮尺８
			scale[9] = 10000;		// 縮尺９
			scale[10] = 5000;		// 縮尺１０（市街地等詳細地図上では存在しない縮尺項目）
			scale[11] = 2500;		// 縮尺１１（市街地等詳細地図上では存在しない縮尺項目）
			scale[12] = 500;		// 縮尺１２


			//GeoAccessの抱える地図データの最小縮尺・・・
			int scalefactor = scale[0];

			// 縮尺の判定
			do {
				if (scale[index] < extant_lon)
					break;	// 縮尺決定！
				else
					scalefactor = scale[index];

				index++;
			} while (index < scale.length);
			return scalefactor;	// 縮尺決定！

		}catch(Exception e){
			throw e;
		}
	}

	/**
	 * 縮尺小数点以下6桁処理
	 *
	 * @param double 7桁以上の小数点値
	 * @return double 小数点6桁の値
	 */
	public static final double roundingOff6Scale(double lon) {
		// Rounds half up to six decimals, e.g. 139.7671234 becomes 139.767123. The double
		// constructor keeps the exact binary value, so a decimal that looks like an exact half may
		// round either way.
		BigDecimal bi = new BigDecimal(lon);
		bi = bi.setScale(6, BigDecimal.ROUND_HALF_UP);	//小数点６桁処理
		return bi.doubleValue();
	}

	/**
	 * 地図の縮尺一覧を指定して縮尺を返す
	 *
	 * @param int 縮尺一覧の縮尺インデックス（ScaleIndex値）
	 * @return int 縮尺値（ScaleFactor値）
	 * @throws Exception
	 */
	public static int getMapScale(int scale) throws Exception{

		// Any index outside 0 to 12 matches no case and returns 0.
		int actual_scale = 0;
		switch(scale) {
		case 0 :actual_scale = 20480000;
			break;
		case 1 :actual_scale = 2560000;
			break;
		case 2 :actual_scale = 1280000;
			break;
		case 3 :actual_scale = 640000;
			break;
		case 4 :actual_scale = 320000;
			break;
		case 5 :actual_scale = 160000;
			break;
		case 6 :actual_scale = 80000;
			break;
		case 7 :actual_scale = 40000;
			break;
		case 8 :actual_scale = 20000;
			break;
		case 9 :actual_scale = 10000;
			break;
		case 10 :actual_scale = 5000;
			break;
		case 11 :actual_scale = 2500;
			break;
		case 12 :actual_scale = 500;
			break;
		}
		return actual_scale;
	}

	/**
	 * 縮尺値（ScaleFactor値）から縮尺インデックス（ScaleIndex値）を求める
	 *
	 * @param int 縮尺値（ScaleFactor値）
	 * @return int>縮尺インデックス（ScaleIndex値）
	 * @throws Exception
	 */
	private static int getScaleLevel(int scale) throws Exception{

		// Inverse of getMapScale; 20480000 and any value not in the table both return 0.
		int actual_scale_level = 0;	// 縮尺インデックス
		switch(scale) {
		case 20480000 :
			break;
		case 2560000 :
			actual_scale_level = 1;
			break;
		case 1280000:
			actual_scale_level = 2;
			break;
		case 640000 :
			actual_scale_level = 3;
			break;
		case 320000 :
			actual_scale_level = 4;
			break;
		case 160000 :
			actual_scale_level = 5;
			break;
		case 80000 :
			actual_scale_level = 6;
			break;
		case 40000 :
			actual_scale_level = 7;
			break;
		case 20000 :
			actual_scale_level = 8;
			break;
		case 10000 :
			actual_scale_level = 9;
			break;
		case 5000 :
			actual_scale_level = 10;
			break;
		case 2500 :
			actual_scale_level = 11;
			break;
		case 500 :
			actual_scale_level = 12;
			break;
		}
		return actual_scale_level;
	}

	/**
	 * 地図上への注釈表示
	 *
	 * GeoAccessのアノテーションを使用して、指定位置に注釈を表示する。
	 *
	 * @param context コンテキスト
	 * @param map_view ＧＡＭａｐＶｉｅｗオブジェクト
	 * @param annotation_title 注釈名
	 * @param latitude 緯度
	 * @param longitude 経度
	 * @return
	 * @throws Exception
	 */
	public static void showAnnotation (Context context,
			GAMapView map_view,
			String annotation_title,
			double latitude,
			double longitude) throws Exception{

		// 緯度経度無しの場合、何も表示させない
		if(latitude == 0 || longitude == 0){
			// A zero latitude or longitude counts as missing, so no overlay is added.
			return;
		}

		try{

			// アノテーションのポイント作成（必須項目）
			DPoint geo = new DPoint(longitude, latitude);
			AnnotationItem annotation_item = new AnnotationItem(annotation_title, geo, null);
			annotation_item.setBackgroundColor(new GAColor(0,0,0));	// アノテーションの背景色
			annotation_item.setAlpha(0);	// アノテーションの透明度
			annotation_item.setSelectorColor(new GAColor(0,0,255));	// アノテーションの選択色

			// アノテーションのアイコン画像取得(リソースからbitmapを取得)
			annotation_item.setImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.red_dot));

			// アノテーションの作成（必須項目）
			EnumSet<GeoAccessEnum.AnnotationItemType> itemType = EnumSet.noneOf(GeoAccessEnum.AnnotationItemType.class);
			itemType.add(GeoAccessEnum.AnnotationItemType.MESSAGE);
			itemType.add(GeoAccessEnum.AnnotationItemType.BUTTON);
			annotation_item.setType(itemType);	// アノテーションの種類の設定
			annotation_item.setLayout(GeoAccessEnum.AnnotationItemLayout.HORIZONTAL);	// アノテーション吹き出しのレイアウト設定
			// Each call builds a new overlay holding one item and adds it to the view, so repeated
			// calls stack overlays rather than replacing one.
			AnnotationOverlay annotations = new AnnotationOverlay(context);
			annotations.addAnnotation(annotation_item);

			//アノテーションオーバーレイの追加
			map_view.addOverlay(annotations);
			// Both invalidations request a redraw, so the marker appears without waiting for
			// another map change.
			annotations.invalidate();
			map_view.invalidate();

		}catch(Exception e){
			throw e;
		}
	}
}
