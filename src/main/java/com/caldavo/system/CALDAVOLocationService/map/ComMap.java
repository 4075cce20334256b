/*
 * Runs the map screen of an ActMap activity: it keeps the device position, the chosen goal, and
 * the zoom level, and it draws markers, lines, and routes onto overlays that ActMap holds as
 * fields. Marker data comes from the local SQLite tables M_LOCATION, T_SCHEDULE and T_PHOTO. Each
 * annotation carries a 14-slot String array indexed by the opt* constants, and the move and search
 * methods read those slots back. Edits to location or parking points are written to the local
 * store, then sent through SendLocation. Routes are fetched through SearchRoute. Initialize must
 * run before the drawing and update methods, because AppSettings stays null until then.
 */
package com.caldavo.system.CALDAVOLocationService.map;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.Const;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.serverapi.SearchRoute;
import com.caldavo.system.CALDAVOLocationService.serverapi.SendLocation;

import java.math.BigDecimal;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;

import caldavo.devcomponent.ga_android.commands.GAMapViewAdministrator;
import caldavo.devcomponent.ga_android.overlay.AnnotationItem;
import caldavo.devcomponent.ga_android.tile.GAMapView;
import caldavo.devcomponent.ga_android.tile.GAMapViewInfo;
import caldavo.devcomponent.ga_android.utility.DPoint;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;

public class ComMap {
	private static final String TAG = "ComMap";
	private FragmentActivity FActivity = null;
	private final String SCREEN_ID = "PLSA04018";

	/**
	 * Length of every option array built below; indices 0 to 13 each name one slot. The array
	 * literals in the Move* methods list the slots in exactly this order, so adding or reordering
	 * a slot means changing both the constants and those literals.
	 */
	public final int optionCount = 14;
	public final int optItemType = 0;
	public final int optLocationId = 1;
	public final int optLocationName = 2;
	public final int optLocationKana = 3;
	public final int optLocationLat = 4;
	public final int optLocationLon = 5;
	public final int optParkingLat = 6;
	public final int optParkingLon = 7;
	/**
	 * DrawMarkerLocationPoint writes "1", DrawMarkerOptionalPoint writes "2" and
	 * DrawMarkerCompanyPoint writes "3" into this slot, matching MapGoalTypeViewMode.
	 */
	public final int optGoalType = 8;							//目的地を選択したマーカータイプ		1：登録済　2：任意　3：自社
	public final int optMovement = 9;							//1：車　2：徒歩　3：自転車
	public final int optRouteName = 10;
	public final int optTime = 11;
	public final int optDistance = 12;
	public final int optPhotoId = 13;

	/**
	 * Stored in slot optItemType, so a handler can tell which kind of marker an annotation is. The
	 * Move* methods rewrite it when an item is rebuilt, for example MoveMarkerParkingPoint always
	 * writes ITEMTYPE_PARKINGPOINT_MARKER.
	 */
	public final String ITEMTYPE_LOCATION = "1";
	public final String ITEMTYPE_PHOTO = "2";
	public final String ITEMTYPE_LOCATION_MARKER = "3";
	public final String ITEMTYPE_PARKINGPOINT_MARKER = "4";
	public final String ITEMTYPE_GOAL_MARKER = "5";
	public final String ITEMTYPE_PARKING_MARKER = "6";
	
	private AppSettings AppSettings = null;
	/**
	 * Same object as FActivity, cast once in the constructor; every overlay and the GAMapView
	 * touched here are fields of this activity.
	 */
	ActMap ActMap = null;

	private String MapViewMode;
	/**
	 * Set to "1", "2" or "3" by the DrawMarker* goal methods; Initialize resets it to null.
	 */
	private String MapGoalTypeViewMode;
	private String LocationId;
	/**
	 * Device position. DrawMap falls back to it when no location id is given, MoveMapTerminalPoint
	 * centres on it, and DrawIconTerminal places the device icon there.
	 */
	private double Latitude;
	private double Longitude;
	private int MoveSpeed;
	/**
	 * Heading in degrees, used as the rotation angle of the device icon in DrawIconTerminal.
	 */
	private double MoveDirection;
	/**
	 * Coordinates of the current goal or edited point. The goal methods set the pair that matches
	 * the chosen goal type and zero the others, so 0 here means that pair is unset.
	 */
	private double LocationLat;
	private double LocationLon;
	private double ParkingLat;
	private double ParkingLon;
	private double OptionalLat;
	private double OptionalLon;
	private double CompanyLat;
	private double CompanyLon;
	/**
	 * Zoom level kept in step with the map by DrawMapZoomIn and DrawMapZoomOut; Initialize starts
	 * it at 9.
	 */
	private int ScaleLevel;

	/**
	 * Accessors reuse the field name as the method name, with no get/set prefix; only the scale
	 * level uses getScaleLevel and setScaleLevel.
	 */
	public String MapViewMode(){return MapViewMode;}
	public void MapViewMode(String val){MapViewMode = val;}

	public String MapGoalTypeViewMode(){return MapGoalTypeViewMode;}
	public void MapGoalTypeViewMode(String val){MapGoalTypeViewMode = val;}

	public String LocationId(){return LocationId;}
	public void LocationId(String val){LocationId = val;}

	public double Latitude(){return Latitude;}
	public void Latitude(double val){Latitude = val;}

	public double Longitude(){return Longitude;}
	public void Longitude(double val){Longitude = val;}

	public int MoveSpeed(){return MoveSpeed;}
	public void MoveSpeed(int val){MoveSpeed = val;}

	public double MoveDirection(){return MoveDirection;}
	public void MoveDirection(double val){MoveDirection = val;}

	public double LocationLat(){return LocationLat;}
	public void LocationLat(double val){LocationLat = val;}

	public double LocationLon(){return LocationLon;}
	public void LocationLon(double val){LocationLon = val;}

	public double ParkingLat(){return ParkingLat;}
	public void ParkingLat(double val){ParkingLat = val;}

	public double ParkingLon(){return ParkingLon;}
	public void ParkingLon(double val){ParkingLon = val;}

	public double OptionalLat(){return OptionalLat;}
	public void OptionalLat(double val){OptionalLat = val;}

	public double OptionalLon(){return OptionalLon;}
	public void OptionalLon(double val){OptionalLon = val;}

	public double CompanyLat(){return CompanyLat;}
	public void CompanyLat(double val){CompanyLat = val;}

	public double CompanyLon(){return CompanyLon;}
	public void CompanyLon(double val){CompanyLon = val;}

	public int getScaleLevel(){return ScaleLevel;}
	public void setScaleLevel(int val){ScaleLevel = val;}

	/**
	 * Snapshot of the coordinates DrawMarkerParkingPoint started an edit with; it is written there
	 * alongside the current values.
	 */
	private double LatitudeBeforeChange;
	private double LongitudeBeforeChange;

	private double ParkingLatBeforeChange;
	private double ParkingLonBeforeChange;

	/**
	 * The activity passed in must be an ActMap, or the cast throws ClassCastException.
	 */
	public ComMap(FragmentActivity act){
		FActivity = act;
		ActMap = (ActMap)FActivity;
	}

	/**
	 * Resets the position and goal coordinates to 0, which the rest of the class treats as unset.
	 * It loads the company point from settings and sets the zoom level to 9. MapViewMode and
	 * MoveDirection keep their previous values.
	 */
	public void Initialize(String locationId) throws Exception {
		try{
			AppSettings = new AppSettings(FActivity);

			MapGoalTypeViewMode = null;
			LocationId = locationId;
			Latitude = 0;
			Longitude = 0;
			LocationLat = 0;
			LocationLon = 0;
			ParkingLat = 0;
			ParkingLon = 0;
			OptionalLat = 0;
			OptionalLon = 0;

			CompanyLat = AppSettings.CompanyLat();
			CompanyLon = AppSettings.CompanyLon();

			ScaleLevel = 9;
		}catch(Exception ex){
			throw ex;
		}
	}

	/**
	 * Centres the map and attaches the tile source. With a location id, the point comes from
	 * M_LOCATION; if no row is found it returns false before touching the map. Without an id, the
	 * stored device position is used.
	 */
	public boolean DrawMap(String locationId) throws Exception {
		try{
			double lat = 0;
			double lon = 0;

			// Besides choosing the centre, this branch copies the location and parking coordinates
			// of the first matching row into LocationLat/Lon and ParkingLat/Lon, for later marker
			// methods to use.
			if(locationId != null && locationId.length() > 0){
				List<mLocation> ListReturn = _getLocationPoint(FActivity.getApplicationContext(), locationId);
				if(ListReturn!=null&&ListReturn.size()>0){
					lat = Double.parseDouble(ListReturn.get(0).Latitude);
					lon = Double.parseDouble(ListReturn.get(0).Longitude);
					LocationLat = Double.parseDouble(ListReturn.get(0).Latitude);
					LocationLon = Double.parseDouble(ListReturn.get(0).Longitude);
					ParkingLat = Double.parseDouble(ListReturn.get(0).ParkLatitude);
					ParkingLon = Double.parseDouble(ListReturn.get(0).ParkLongitude);
				}else{
					return false;
				}
			}else{
				lat = Latitude;
				lon = Longitude;
			}

			// Only both values being exactly 0 counts as no position. For example, Latitude 0 with
			// Longitude 135 is kept, while 0 and 0 are replaced by the company point.
			if(lat==0&&lon==0){
				lat = AppSettings.CompanyLat();
				lon = AppSettings.CompanyLon();
			}

			// The map view is looked up only once and then cached on ActMap.
			if(ActMap.GAMap==null){
				ActMap.GAMap = (GAMapView)FActivity.findViewById(R.id.gamap);
			}
			String strUri = AppSettings.MapUrl();
			// The scale is stored as a string setting; a non-numeric value makes Float.valueOf
			// throw NumberFormatException, which is rethrown.
			float scl = Float.valueOf(AppSettings.MapScale());
			ActMap.GAMap.setCachePath(GeoAccessEnum.CachePath.Default);
			// Registers ActMap as the map's listener, so map events reach the activity.
			ActMap.GAMap.setMapListener(ActMap);
			GAMapViewAdministrator.getInstance().setActiveMapWidget(ActMap.GAMap);

			// A single tile source of directory type PFM, read from the MapUrl setting.
			GAMapViewInfo info[] = { new GAMapViewInfo(strUri, "PFM", GeoAccessEnum.DirectoryType.PFM) };
			ActMap.GAMap.setGAMapViewInfo(info);

			// DPoint takes longitude first and latitude second; every DPoint in this class is
			// built in that order.
			ActMap.GAMap.setCenterWithScale(new DPoint(lon, lat), scl);
			ActMap.GAMap.setBackgroundFillImage(BitmapFactory.decodeResource(FActivity.getResources(), R.drawable.map_background));

			ActMap.GAMap.invalidate();
		}catch(Exception ex){
			throw ex;
		}
		return true;
	}


	/**
	 * Raises the level by one and clamps it at Const.SCALE_LEVEL_MAX, so calling at the maximum
	 * leaves the map unchanged. The scale is applied before the level is stored, so if setScale
	 * throws, ScaleLevel keeps its old value.
	 */
	public boolean DrawMapZoomIn() throws Exception {
		try{
			int lv = getScaleLevel() + 1;
			if(lv > Const.SCALE_LEVEL_MAX){
				lv = Const.SCALE_LEVEL_MAX;
			}
			ActMap.GAMap.setScale(GaMapTools.getMapScale(lv));
			setScaleLevel(lv);
		}catch(Exception ex){
			throw ex;
		}
		return true;
	}


	/**
	 * Lowers the level by one, clamped at Const.SCALE_LEVEL_MIN. GaMapTools.getMapScale turns the
	 * level into the scale passed to the map.
	 */
	public boolean DrawMapZoomOut() throws Exception {
		try{
			int lv = getScaleLevel() - 1;
			if(lv < Const.SCALE_LEVEL_MIN){
				lv = Const.SCALE_LEVEL_MIN;
			}
			ActMap.GAMap.setScale(GaMapTools.getMapScale(lv));
			setScaleLevel(lv);
		}catch(Exception ex){
			throw ex;
		}
		return true;
	}


	/**
	 * Recentres on the stored device position without changing the scale; the result is always
	 * true.
	 */
	public boolean MoveMapTerminalPoint() throws Exception {
		MoveMapCenter(Latitude, Longitude);
		return true;
	}


	public boolean MoveMapCenter(double latitude, double longitude) throws Exception {
		ActMap.GAMap.setCenter(new DPoint(longitude, latitude), false);
		return true;
	}


	/**
	 * Redraws the single device icon. It removes every existing annotation first, so repeated
	 * calls leave exactly one item. It returns false if ActMap has no device overlay yet.
	 */
	public boolean DrawIconTerminal() throws Exception {
		try{
			if(ActMap.DeviceOverlay==null){
				return false;
			}

			for(AnnotationItem item : ActMap.DeviceOverlay.getAnnotations()){
				ActMap.DeviceOverlay.removeAnnotation(item);
			}

			Bitmap BitmapOriginal = null;
			Bitmap BitmapMarker = null;
			BitmapOriginal = BitmapFactory.decodeResource(FActivity.getResources(), R.drawable.ic_map_android_point);
			Matrix Matrix = new Matrix();
			// The icon is rotated by MoveDirection degrees. createBitmap applies the matrix and,
			// with filtering on, smooths the rotated image; the result can be larger than the
			// source.
			Matrix.postRotate((float)MoveDirection);
			BitmapMarker = Bitmap.createBitmap(BitmapOriginal, 0, 0, BitmapOriginal.getWidth(), BitmapOriginal.getHeight(), Matrix, true);
			ActMap.DeviceOverlay.setAnnotationImage(BitmapMarker);

			DPoint dp = new DPoint(Longitude, Latitude);
			AnnotationItem item = new AnnotationItem("", dp, "");
			item.canShowCallout = false;
			ActMap.DeviceOverlay.addAnnotation(item);

			ActMap.DeviceOverlay.invalidate();
		}catch(Exception ex){
			throw ex;
		}

		return true;
	}


	/**
	 * Places the company icon at CompanyLat/CompanyLon. Existing annotations on the overlay are
	 * kept, so each call adds one more item. The DrawMarker* goal methods set these fields to 0 or
	 * to another point, so the icon position depends on which of those ran last.
	 */
	public boolean DrawIconCompany() throws Exception {
		try{
			if(ActMap.CompanyOverlay==null){
				return false;
			}

			Bitmap BitmapOriginal = null;
			Bitmap BitmapMarker = null;
			BitmapOriginal = BitmapFactory.decodeResource(FActivity.getResources(), R.drawable.ic_map_company);
			BitmapMarker = Bitmap.createBitmap(BitmapOriginal, 0, 0, BitmapOriginal.getWidth(), BitmapOriginal.getHeight(), null, true);
			ActMap.CompanyOverlay.setAnnotationImage(BitmapMarker);

			DPoint dp = new DPoint(CompanyLon(), CompanyLat());
			AnnotationItem item = new AnnotationItem("", dp, "");
			item.canShowCallout = false;
			ActMap.CompanyOverlay.addAnnotation(item);

			ActMap.CompanyOverlay.invalidate();
		}catch(Exception ex){
			throw ex;
		}

		return true;
	}


	/**
	 * Rebuilds the location overlay from every M_LOCATION row joined with today's schedule. It
	 * returns false, leaving the overlay untouched, when the table is empty. The query runs before
	 * the null check on the overlay.
	 */
	public boolean DrawIconLocationPoint() throws Exception {
		List<mLocation> li = new ArrayList<mLocation>();
		try{
			li = _getLocationAll(FActivity.getApplicationContext());

			if(li.size() <= 0){
				return false;
			}

			if(ActMap.LocationPointOverlay==null){
				return false;
			}

			for(AnnotationItem item : ActMap.LocationPointOverlay.getAnnotations()){
				ActMap.LocationPointOverlay.removeAnnotation(item);
			}

			Bitmap BitmapOriginal = null;
			Bitmap BitmapMarker = null;
			BitmapOriginal = BitmapFactory.decodeResource(FActivity.getResources(), R.drawable.ic_map_location);
			BitmapMarker = Bitmap.createBitmap(BitmapOriginal, 0, 0, BitmapOriginal.getWidth(), BitmapOriginal.getHeight(), null, true);
			ActMap.LocationPointOverlay.setAnnotationImage(BitmapMarker);

			for(mLocation mlo : li){

				//本日訪問先のみ表示設定の場合の訪問先のみ表示
				if(ComOther.OptionValidOnOff2.equals("1")){
					if(AppSettings.MapVisitOnlyOnOff().equals("0")){
						if(mlo.ScheduleNo == null || mlo.ScheduleNo.equals("")){
							//本日のスケジュールではないため非表示とする
							continue;
						}
					}
				}

				// The coordinate strings were produced by Double.toString in _getLocationAll, so
				// parsing them back gives the values read from the database.
				DPoint dp = new DPoint(Double.parseDouble(mlo.Longitude), Double.parseDouble(mlo.Latitude));
				AnnotationItem item = new AnnotationItem("", dp, "");
				item.canShowCallout = false;

				// Only the slots below are filled; the goal, route and photo slots stay null.
				// MoveIconLocationPoint and SearchLocationId match items on slot optLocationId.
				String[] aryOption = new String[optionCount];
				aryOption[optItemType] = ITEMTYPE_LOCATION;
				aryOption[optLocationId] = mlo.LocationId;
				aryOption[optLocationName] = mlo.LocationName;
				aryOption[optLocationKana] = mlo.LocationKana;
				aryOption[optLocationLat] = mlo.Latitude;
				aryOption[optLocationLon] = mlo.Longitude;
				aryOption[optParkingLat] = mlo.ParkLatitude;
				aryOption[optParkingLon] = mlo.ParkLongitude;
				item.option = aryOption;

				ActMap.LocationPointOverlay.addAnnotation(item);
			}

			// Visibility follows the MapLocationIconOnOff setting: "1" shows the icons and any
			// other value hides them. The annotations are still added either way.
			if(AppSettings.MapLocationIconOnOff().equals("1")){
				ActMap.LocationPointOverlay.setVisibility(View.VISIBLE);
			}else{
				ActMap.LocationPointOverlay.setVisibility(View.INVISIBLE);
			}

			ActMap.LocationPointOverlay.invalidate();

		}catch(Exception ex){
			throw ex;
		}

		return true;
	}


	/**
	 * Passing false hides the overlay whatever the setting. Passing true restores the
	 * MapLocationIconOnOff setting, and a value other than "0" or "1" leaves the visibility as it
	 * was. The overlay must already exist.
	 */
	public void DrawIconOnOffLocationPoint(boolean c) throws Exception {
		try{
			if(!c){
				ActMap.LocationPointOverlay.setVisibility(View.INVISIBLE);
			}else{
				if(AppSettings.MapLocationIconOnOff().equals("1")){
					ActMap.LocationPointOverlay.setVisibility(View.VISIBLE);
				}else if(AppSettings.MapLocationIconOnOff().equals("0")){
					ActMap.LocationPointOverlay.setVisibility(View.INVISIBLE);
				}
			}

			ActMap.LocationPointOverlay.invalidate();
		}catch(Exception ex){
			throw ex;
		}

	}


	/**
	 * Rebuilds the photo overlay from T_PHOTO. Unlike DrawIconLocationPoint, it clears the overlay
	 * before querying, so an empty table leaves an empty, redrawn overlay and returns false.
	 */
	public boolean DrawIconPhotoPoint() throws Exception {
		try{
			if(ActMap.MapPhotoPointOverlay==null){
				return false;
			}

			for(AnnotationItem item : ActMap.MapPhotoPointOverlay.getAnnotations()){
				ActMap.MapPhotoPointOverlay.removeAnnotation(item);
			}

			List<tPhoto> li = _getPhotoList(FActivity.getApplicationContext());
			if(li.size() <= 0){
				ActMap.MapPhotoPointOverlay.invalidate();
				return false;
			}

			Bitmap BitmapOriginal = null;
			Bitmap BitmapMarker = null;
			BitmapOriginal = BitmapFactory.decodeResource(FActivity.getResources(), R.drawable.ic_map_photo);
			BitmapMarker = Bitmap.createBitmap(BitmapOriginal, 0, 0, BitmapOriginal.getWidth(), BitmapOriginal.getHeight(), null, true);
			ActMap.MapPhotoPointOverlay.setAnnotationImage(BitmapMarker);

			for(tPhoto tpo : li){
				// tPhoto keeps its coordinates as doubles, so they go straight into the DPoint and
				// are turned into strings only for the option slots.
				DPoint dp = new DPoint(tpo.Longitude, tpo.Latitude);
				AnnotationItem item = new AnnotationItem("", dp, "");
				item.canShowCallout = false;
				String[] aryOption = new String[optionCount];
				aryOption[optItemType] = ITEMTYPE_PHOTO;
				aryOption[optPhotoId] = tpo.PhotoId;
				aryOption[optLocationLat] = Double.toString(tpo.Latitude);
				aryOption[optLocationLon] = Double.toString(tpo.Longitude);
				item.option = aryOption;
				ActMap.MapPhotoPointOverlay.addAnnotation(item);
			}

			if(AppSettings.MapPhotoIconOnOff().equals("1")){
				ActMap.MapPhotoPointOverlay.setVisibility(View.VISIBLE);
			}else{
				ActMap.MapPhotoPointOverlay.setVisibility(View.INVISIBLE);
			}

			ActMap.MapPhotoPointOverlay.invalidate();

		}catch(Exception ex){
			throw ex;
		}

		return true;
	}


	/**
	 * Same rule as DrawIconOnOffLocationPoint, applied to the photo overlay and the
	 * MapPhotoIconOnOff setting.
	 */
	public void DrawIconOnOffPhotoPoint(boolean c) throws Exception {
		try{
			if(!c){
				ActMap.MapPhotoPointOverlay.setVisibility(View.INVISIBLE);
			}else{
				if(AppSettings.MapPhotoIconOnOff().equals("1")){
					ActMap.MapPhotoPointOverlay.setVisibility(View.VISIBLE);
				}else if(AppSettings.MapPhotoIconOnOff().equals("0")){
					ActMap.MapPhotoPointOverlay.setVisibility(View.INVISIBLE);
				}
			}

			ActMap.MapPhotoPointOverlay.invalidate();

		}catch(Exception ex){
			throw ex;
		}

	}


	/**
	 * Starts editing a location. It hides the location, photo, goal and route layers, then draws
	 * the location marker on the edit overlay. A parking marker and a red connecting line are
	 * added only when the parking point differs. The edit overlays are not cleared here;
	 * EraseMarkerParkingPoint does that.
	 */
	public boolean DrawMarkerParkingPoint(
			String locationId,
			double locationLat,
			double locationLon,
			double parkingLat,
			double parkingLon
			) throws Exception {
		try{

			DrawIconOnOffLocationPoint(false);
			DrawIconOnOffPhotoPoint(false);
			DrawMarkerSearchRouteVisible(false);

			Bitmap BitmapOriginal = null;
			Bitmap BitmapMarker = null;

			BitmapOriginal = BitmapFactory.decodeResource(FActivity.getResources(), R.drawable.ic_map_location);
			BitmapMarker = Bitmap.createBitmap(BitmapOriginal, 0, 0, BitmapOriginal.getWidth(), BitmapOriginal.getHeight(), null, true);
			ActMap.EditLocationPointOverlay.setAnnotationImage(BitmapMarker);

			DPoint dp = new DPoint(locationLon, locationLat);
			AnnotationItem item = new AnnotationItem("", dp, "");
			item.canShowCallout = false;
			String[] aryOption = new String[optionCount];
			aryOption[optItemType] = ITEMTYPE_LOCATION_MARKER;
			aryOption[optLocationId] = locationId;
			aryOption[optLocationLat] = Double.toString(locationLat);
			aryOption[optLocationLon] = Double.toString(locationLon);
			item.option = aryOption;
			ActMap.EditLocationPointOverlay.addAnnotation(item);
			ActMap.EditLocationPointOverlay.invalidate();

			// Exact double comparison. If the parking point equals the location, for example both
			// are 35.0 and 139.0, no parking marker or line is drawn. MoveMarkerParkingPoint then
			// takes its branch that builds the parking marker from the location marker.
			if(locationLat != parkingLat || locationLon != parkingLon){
				BitmapOriginal = BitmapFactory.decodeResource(FActivity.getResources(), R.drawable.ic_map_parking);
				BitmapMarker = Bitmap.createBitmap(BitmapOriginal, 0, 0, BitmapOriginal.getWidth(), BitmapOriginal.getHeight(), null, true);
				ActMap.EditParkingPointOverlay.setAnnotationImage(BitmapMarker);

				dp = new DPoint(parkingLon, parkingLat);
				item = new AnnotationItem("", dp, "");
				item.canShowCallout = false;
				aryOption = new String[optionCount];
				aryOption[optItemType] = ITEMTYPE_PARKINGPOINT_MARKER;
				aryOption[optLocationId] = locationId;
				aryOption[optParkingLat] = Double.toString(parkingLat);
				aryOption[optParkingLon] = Double.toString(parkingLon);
				item.option = aryOption;
				ActMap.EditParkingPointOverlay.addAnnotation(item);

				List<DPoint> listLocationPoint = new ArrayList<DPoint>();
				listLocationPoint.add(new DPoint(locationLon,locationLat));
				listLocationPoint.add(new DPoint(parkingLon,parkingLat));
				ActMap.EditParkingPointLineOverlay.setRoutePointList(listLocationPoint, Color.RED);

				ActMap.EditParkingPointOverlay.invalidate();
				ActMap.EditParkingPointLineOverlay.invalidate();
			}

			LocationLat = locationLat;
			LocationLon = locationLon;
			ParkingLat = parkingLat;
			ParkingLon = parkingLon;

			// The BeforeChange fields receive the same values as the current ones at the start of
			// the edit.
			LatitudeBeforeChange = locationLat;
			LongitudeBeforeChange = locationLon;
			ParkingLatBeforeChange = parkingLat;
			ParkingLonBeforeChange = parkingLon;

		}catch(Exception ex){
			throw ex;
		}
		return true;
	}


	/**
	 * Moves the edit location marker. Each item is replaced by a new one at the given point, and
	 * every option slot is copied except the two location coordinates. The new item is added
	 * before the old one is removed. Items must carry a 14-slot option array, as
	 * DrawMarkerParkingPoint builds them.
	 */
	public void MoveMarkerLocationPoint(double latitude, double longitude) throws Exception {
		try{
			AnnotationItem itemNew = null;

			String[] aryOption;

			if(ActMap.EditLocationPointOverlay==null){
				return;
			}

			for(AnnotationItem item : ActMap.EditLocationPointOverlay.getAnnotations()){
				DPoint dp = new DPoint(longitude, latitude);
				itemNew = new AnnotationItem("", dp, "");
				itemNew.canShowCallout = false;
				aryOption = item.option;
				String[] aryOptionNew = {
						aryOption[optItemType],
						aryOption[optLocationId],
						aryOption[optLocationName],
						aryOption[optLocationKana],
						Double.toString(latitude),
						Double.toString(longitude),
						aryOption[optParkingLat],
						aryOption[optParkingLon],
						aryOption[optGoalType],
						aryOption[optMovement],
						aryOption[optRouteName],
						aryOption[optTime],
						aryOption[optDistance],
						aryOption[optPhotoId],
				};
				itemNew.option = aryOptionNew;
				ActMap.EditLocationPointOverlay.addAnnotation(itemNew);
				ActMap.EditLocationPointOverlay.removeAnnotation(item);
			}

			// Clears the old line before deciding whether to draw a new one, so a location that
			// shares its parking point ends up with no line.
			ActMap.EditParkingPointLineOverlay.setRoutePointList(null, 0);

			// The test uses the stored LocationLat/Lon from the start of the edit, which this
			// method does not update. For example, if the edit began with equal points, no line
			// appears even after the marker is dragged away; the drawn line starts at the new
			// position.
			if(ParkingLat != LocationLat || ParkingLon != LocationLon){
				List<DPoint> listLocationPoint = new ArrayList<DPoint>();
				listLocationPoint.add(new DPoint(longitude, latitude));
				listLocationPoint.add(new DPoint(ParkingLon,ParkingLat));
				ActMap.EditParkingPointLineOverlay.setRoutePointList(listLocationPoint, Color.RED);
			}

			ActMap.EditLocationPointOverlay.invalidate();
			ActMap.EditParkingPointLineOverlay.invalidate();

		}catch(Exception ex){
			throw ex;
		}
	}


	/**
	 * Moves the parking marker, or creates it on the first drag when none exists. In that case the
	 * location marker items serve as templates, and the parking icon is set on the parking
	 * overlay. Either way, each new item is typed ITEMTYPE_PARKINGPOINT_MARKER and added to the
	 * parking overlay. Both edit overlays must exist.
	 */
	public void MoveMarkerParkingPoint(double latitude, double longitude) throws Exception {
		try{
			AnnotationItem[] ai = null;
			AnnotationItem itemNew;

			if(ActMap.EditParkingPointOverlay!=null&&ActMap.EditParkingPointOverlay.getAnnotations().length>0){
				ai = ActMap.EditParkingPointOverlay.getAnnotations();
			}else{
				ai = ActMap.EditLocationPointOverlay.getAnnotations();
				Bitmap BitmapOriginal = null;
				Bitmap BitmapMarker = null;
				BitmapOriginal = BitmapFactory.decodeResource(FActivity.getResources(), R.drawable.ic_map_parking);
				BitmapMarker = Bitmap.createBitmap(BitmapOriginal, 0, 0, BitmapOriginal.getWidth(), BitmapOriginal.getHeight(), null, true);
				ActMap.EditParkingPointOverlay.setAnnotationImage(BitmapMarker);
			}

			for(AnnotationItem item : ai){
				DPoint dp = new DPoint(longitude, latitude);
				itemNew = new AnnotationItem("", dp, "");
				itemNew.canShowCallout = false;
				String[] aryOption = item.option;
				String[] aryOptionNew = {
						ITEMTYPE_PARKINGPOINT_MARKER,
						aryOption[optLocationId],
						aryOption[optLocationName],
						aryOption[optLocationKana],
						aryOption[optLocationLat],
						aryOption[optLocationLon],
						Double.toString(latitude),
						Double.toString(longitude),
						aryOption[optGoalType],
						aryOption[optMovement],
						aryOption[optRouteName],
						aryOption[optTime],
						aryOption[optDistance],
						aryOption[optPhotoId],
				};
				itemNew.option = aryOptionNew;
				ActMap.EditParkingPointOverlay.addAnnotation(itemNew);
				ActMap.EditParkingPointOverlay.removeAnnotation(item);
			}

			// The red line always runs from the stored LocationLat/Lon to the new parking point,
			// even when the two are equal.
			ActMap.EditParkingPointLineOverlay.setRoutePointList(null, 0);

			List<DPoint> listLocationPoint = new ArrayList<DPoint>();
			listLocationPoint.add(new DPoint(LocationLon,LocationLat));
			listLocationPoint.add(new DPoint(longitude, latitude));
			ActMap.EditParkingPointLineOverlay.setRoutePointList(listLocationPoint, Color.RED);

			ActMap.EditParkingPointOverlay.invalidate();
			ActMap.EditParkingPointLineOverlay.invalidate();

		}catch(Exception ex){
			throw ex;
		}
	}


	/**
	 * Applies a saved edit to the normal location overlay. Every item whose optLocationId equals
	 * locationId is rebuilt at the new coordinates, with its name, kana and goal slots copied.
	 * Because of the schedule join, one id can have several items, and all of them move.
	 */
	public void MoveIconLocationPoint(
			String locationId,
			double locationLat,
			double locationLon,
			double parkingLat,
			double parkingLon
			) throws Exception {
		try{
			String[] aryOption;
			AnnotationItem itemNew;

			if(ActMap.LocationPointOverlay==null || ActMap.LocationPointOverlay.getAnnotations().length<=0){
				return;
			}

			for(AnnotationItem item : ActMap.LocationPointOverlay.getAnnotations()){
				aryOption = item.option;
				if(aryOption[optLocationId].equals(locationId)){
					DPoint dp = new DPoint(locationLon, locationLat);
					itemNew = new AnnotationItem("", dp, "");
					itemNew.canShowCallout = false;
					String[] aryOptionNew = {
							ITEMTYPE_LOCATION,
							aryOption[optLocationId],
							aryOption[optLocationName],
							aryOption[optLocationKana],
							Double.toString(locationLat),
							Double.toString(locationLon),
							Double.toString(parkingLat),
							Double.toString(parkingLon),
							aryOption[optGoalType],
							aryOption[optMovement],
							aryOption[optRouteName],
							aryOption[optTime],
							aryOption[optDistance],
							aryOption[optPhotoId],
					};
					itemNew.option = aryOptionNew;
					ActMap.LocationPointOverlay.addAnnotation(itemNew);
					ActMap.LocationPointOverlay.removeAnnotation(item);
				}
			}
			ActMap.LocationPointOverlay.invalidate();

		}catch(Exception ex){
			throw ex;
		}
	}


	/**
	 * Clears the edit markers and the connecting line. It returns early if the location edit
	 * overlay is null, and returns with the location markers already cleared if the parking
	 * overlay is null; the line is then left as is.
	 */
	public void EraseMarkerParkingPoint() throws Exception {
		try{
			if(ActMap.EditLocationPointOverlay==null){
				return;
			}
			for(AnnotationItem item : ActMap.EditLocationPointOverlay.getAnnotations()){
				ActMap.EditLocationPointOverlay.removeAnnotation(item);
			}

			if(ActMap.EditParkingPointOverlay==null){
				return;
			}
			for(AnnotationItem item : ActMap.EditParkingPointOverlay.getAnnotations()){
				ActMap.EditParkingPointOverlay.removeAnnotation(item);
			}

			ActMap.EditParkingPointLineOverlay.setRoutePointList(null, 0);

			ActMap.EditLocationPointOverlay.invalidate();
			ActMap.EditParkingPointOverlay.invalidate();
			ActMap.EditParkingPointLineOverlay.invalidate();

		}catch(Exception ex){
			throw ex;
		}
	}


	/**
	 * Sets a registered location as the goal. It clears the goal and parking markers, but still
	 * uses GoalMarkerOverlay without a null check when drawing, so that overlay must exist. Route
	 * overlays are not touched.
	 */
	public boolean DrawMarkerLocationPoint(String locationId, String locationName, double locationLat, double locationLon, double parkingLat, double parkingLon) throws Exception {
		try{
			if(ActMap.GoalMarkerOverlay!=null){
				for(AnnotationItem item : ActMap.GoalMarkerOverlay.getAnnotations()){
					ActMap.GoalMarkerOverlay.removeAnnotation(item);
				}
			}

			if(ActMap.ParkingMarkerOverlay!=null){
				for(AnnotationItem item : ActMap.ParkingMarkerOverlay.getAnnotations()){
					ActMap.ParkingMarkerOverlay.removeAnnotation(item);
				}
			}

			Bitmap BitmapOriginal = null;
			Bitmap BitmapMarker = null;

			BitmapOriginal = BitmapFactory.decodeResource(FActivity.getResources(), R.drawable.ic_map_maker_goal);
			BitmapMarker = Bitmap.createBitmap(BitmapOriginal, 0, 0, BitmapOriginal.getWidth(), BitmapOriginal.getHeight(), null, true);
			ActMap.GoalMarkerOverlay.setAnnotationImage(BitmapMarker);

			DPoint dp = new DPoint(locationLon,locationLat);
			AnnotationItem item = new AnnotationItem("", dp, "");
			item.canShowCallout = false;
			String[] aryOption = new String[optionCount];
			aryOption[optItemType] = ITEMTYPE_GOAL_MARKER;
			aryOption[optLocationId] = locationId;
			aryOption[optLocationName] = locationName;
			aryOption[optLocationLat] = Double.toString(locationLat);
			aryOption[optLocationLon] = Double.toString(locationLon);
			aryOption[optParkingLat] = Double.toString(parkingLat);
			aryOption[optParkingLon] = Double.toString(parkingLon);
			aryOption[optGoalType] = "1";
			item.option = aryOption;
			ActMap.GoalMarkerOverlay.addAnnotation(item);
			ActMap.GoalMarkerOverlay.invalidate();

			// A separate parking marker appears only when the parking point differs from the
			// location, compared as exact doubles.
			if(parkingLat != locationLat || parkingLon != locationLon){
				BitmapOriginal = BitmapFactory.decodeResource(FActivity.getResources(), R.drawable.ic_map_maker_parking);
				BitmapMarker = Bitmap.createBitmap(BitmapOriginal, 0, 0, BitmapOriginal.getWidth(), BitmapOriginal.getHeight(), null, true);
				ActMap.ParkingMarkerOverlay.setAnnotationImage(BitmapMarker);

				dp = new DPoint(parkingLon,parkingLat);
				item = new AnnotationItem("", dp, "");
				item.canShowCallout = false;
				aryOption = new String[optionCount];
				aryOption[optItemType] = ITEMTYPE_PARKING_MARKER;
				aryOption[optLocationId] = locationId;
				aryOption[optLocationLat] = Double.toString(locationLat);
				aryOption[optLocationLon] = Double.toString(locationLon);
				aryOption[optParkingLat] = Double.toString(parkingLat);
				aryOption[optParkingLon] = Double.toString(parkingLon);
				item.option = aryOption;
				ActMap.ParkingMarkerOverlay.addAnnotation(item);
				ActMap.ParkingMarkerOverlay.invalidate();
			}

			// Only the fields for goal type "1" keep values; the optional and company coordinates
			// are zeroed. For example, a later DrawIconCompany call would then place its icon at
			// longitude 0, latitude 0.
			MapGoalTypeViewMode = "1";
			LocationId = locationId;
			LocationLat = locationLat;
			LocationLon = locationLon;
			ParkingLat = parkingLat;
			ParkingLon = parkingLon;
			OptionalLat = 0;
			OptionalLon = 0;
			CompanyLat = 0;
			CompanyLon = 0;

		}catch(Exception ex){
			throw ex;
		}
		return true;
	}


	/**
	 * Sets an arbitrary tapped point as the goal, goal type "2". EraseMarkerSearchRoute first
	 * removes any goal and parking markers. The location and parking slots hold empty strings
	 * rather than null.
	 */
	public boolean DrawMarkerOptionalPoint(double lat, double lon) throws Exception {
		try{
			EraseMarkerSearchRoute();

			Bitmap BitmapOriginal = null;
			Bitmap BitmapMarker = null;

			BitmapOriginal = BitmapFactory.decodeResource(FActivity.getResources(), R.drawable.ic_map_maker_goal);
			BitmapMarker = Bitmap.createBitmap(BitmapOriginal, 0, 0, BitmapOriginal.getWidth(), BitmapOriginal.getHeight(), null, true);
			ActMap.GoalMarkerOverlay.setAnnotationImage(BitmapMarker);

			DPoint dp = new DPoint(lon, lat);
			AnnotationItem item = new AnnotationItem("", dp, "");
			item.canShowCallout = false;
			String[] aryOption = new String[optionCount];
			aryOption[optItemType] = ITEMTYPE_GOAL_MARKER;
			aryOption[optLocationId] = "";
			aryOption[optLocationName] = "";
			aryOption[optLocationLat] = Double.toString(lat);
			aryOption[optLocationLon] = Double.toString(lon);
			aryOption[optParkingLat] = "";
			aryOption[optParkingLon] = "";
			aryOption[optGoalType] = "2";
			item.option = aryOption;
			ActMap.GoalMarkerOverlay.addAnnotation(item);
			ActMap.GoalMarkerOverlay.invalidate();

			MapGoalTypeViewMode = "2";
			LocationId = "";
			LocationLat = 0;
			LocationLon = 0;
			ParkingLat = 0;
			ParkingLon = 0;
			OptionalLat = lat;
			OptionalLon = lon;
			CompanyLat = 0;
			CompanyLon = 0;

		}catch(Exception ex){
			throw ex;
		}
		return true;
	}


	/**
	 * Sets the company as the goal, goal type "3". CompanyLat and CompanyLon take the arguments
	 * rather than the settings, and every other goal coordinate is zeroed.
	 */
	public boolean DrawMarkerCompanyPoint(double lat, double lon) throws Exception {
		try{
			EraseMarkerSearchRoute();

			Bitmap BitmapOriginal = null;
			Bitmap BitmapMarker = null;

			BitmapOriginal = BitmapFactory.decodeResource(FActivity.getResources(), R.drawable.ic_map_maker_goal);
			BitmapMarker = Bitmap.createBitmap(BitmapOriginal, 0, 0, BitmapOriginal.getWidth(), BitmapOriginal.getHeight(), null, true);
			ActMap.GoalMarkerOverlay.setAnnotationImage(BitmapMarker);

			DPoint dp = new DPoint(lon, lat);
			AnnotationItem item = new AnnotationItem("", dp, "");
			item.canShowCallout = false;
			String[] aryOption = new String[optionCount];
			aryOption[optItemType] = ITEMTYPE_GOAL_MARKER;
			aryOption[optLocationId] = "";
			aryOption[optLocationName] = "";
			aryOption[optLocationLat] = Double.toString(lat);
			aryOption[optLocationLon] = Double.toString(lon);
			aryOption[optParkingLat] = "";
			aryOption[optParkingLon] = "";
			aryOption[optGoalType] = "3";
			item.option = aryOption;
			ActMap.GoalMarkerOverlay.addAnnotation(item);
			ActMap.GoalMarkerOverlay.invalidate();

			MapGoalTypeViewMode = "3";
			LocationId = "";
			LocationLat = 0;
			LocationLon = 0;
			ParkingLat = 0;
			ParkingLon = 0;
			OptionalLat = 0;
			OptionalLon = 0;
			CompanyLat = lat;
			CompanyLon = lon;

		}catch(Exception ex){
			throw ex;
		}
		return true;
	}


	/**
	 * Shows or hides the goal and parking markers and both route lines together. None of the four
	 * overlays is null-checked, so all must exist.
	 */
	public boolean DrawMarkerSearchRouteVisible(boolean visible) throws Exception {
		int iv = View.INVISIBLE;
		if(visible){
			iv = View.VISIBLE;
		}
		try{
			ActMap.GoalMarkerOverlay.setVisibility(iv);
			ActMap.ParkingMarkerOverlay.setVisibility(iv);

			ActMap.ToGoalRouteOverlay.setVisibility(iv);
			ActMap.ToParkingRouteOverlay.setVisibility(iv);

			ActMap.GoalMarkerOverlay.invalidate();
			ActMap.ParkingMarkerOverlay.invalidate();

			ActMap.ToGoalRouteOverlay.invalidate();
			ActMap.ToParkingRouteOverlay.invalidate();

		}catch(Exception ex){
			throw ex;
		}

		return true;
	}


	/**
	 * Removes the goal and parking markers. It returns true even when an overlay is null; if the
	 * parking overlay is null, the goal markers are cleared but the method returns before the
	 * redraw calls below.
	 */
	public boolean EraseMarkerSearchRoute() throws Exception {
		try{
			if(ActMap.GoalMarkerOverlay==null){
				return true;
			}
			for(AnnotationItem item : ActMap.GoalMarkerOverlay.getAnnotations()){
				ActMap.GoalMarkerOverlay.removeAnnotation(item);
			}

			if(ActMap.ParkingMarkerOverlay==null){
				return true;
			}
			for(AnnotationItem item : ActMap.ParkingMarkerOverlay.getAnnotations()){
				ActMap.ParkingMarkerOverlay.removeAnnotation(item);
			}

			ActMap.GoalMarkerOverlay.invalidate();
			ActMap.ParkingMarkerOverlay.invalidate();

		}catch(Exception ex){
			throw ex;
		}
		return true;
	}


	/**
	 * A null point list clears each route line; both overlays must exist.
	 */
	public boolean EraseRoute() throws Exception {
		try{
			ActMap.ToParkingRouteOverlay.setRoutePointList(null, 0);
			ActMap.ToGoalRouteOverlay.setRoutePointList(null, 0);
			ActMap.ToParkingRouteOverlay.invalidate();
			ActMap.ToGoalRouteOverlay.invalidate();

		}catch(Exception ex){
			throw ex;
		}
		return true;
	}


	/**
	 * Saves a moved location point. The request carries only the id and the new location
	 * coordinates, with RegistState "2". The local row is updated first, then the web service is
	 * called. Only a non-null response with ResultCode "0" marks the data as sent, so on failure
	 * the local change stays unsent. The method returns true either way.
	 */
	public boolean UpdLocationPoint(String locationId, double latitude, double longitude) throws Exception {
		try{

			//送信データ
			List<SendLocation.RequestData> li = new ArrayList<SendLocation.RequestData>();
			SendLocation.RequestData ReqData = new SendLocation.RequestData();
			ReqData.LocationIdType = null;
			ReqData.LocationId = locationId;
			ReqData.LocationIdType = null;
			ReqData.LocationName = null;
			ReqData.LocationKana = null;
			ReqData.ZipCode = null;
			ReqData.Address1 = null;
			ReqData.Address2 = null;
			ReqData.TelNo = null;
			ReqData.MailAddress = null;
			ReqData.UserName = null;
			ReqData.Note = null;
			ReqData.Latitude = String.valueOf(latitude);
			ReqData.Longitude = String.valueOf(longitude);
			ReqData.ParkLatitude = null;
			ReqData.ParkLongitude = null;
			ReqData.RegistState = "2";
			li.add(ReqData);

			//送信処理
			SendLocation SendLocation = new SendLocation(AppSettings.WebServiceUrl(), AppSettings.PlsKey());

			//内部データ更新
			LOG.ProcessLog(TAG, "内部データ更新（地点位置）", "", "");
			SendLocation.UpdateLocation(FActivity.getApplicationContext(), ReqData);

			//WEBサービス呼び出し
			LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
			// Execute receives a one-item list built from the same RequestData that updated the
			// local row.
			SendLocation.Response oRes = SendLocation.Execute(li);

			//内部データ更新
			if(oRes != null){
				if(oRes.ResultCode.equals("0")){
					//登録処理の内部データ更新
					LOG.ProcessLog(TAG, "送信データ更新（地点位置）", "", "");
					SendLocation.UpdateSent(FActivity.getApplicationContext(), li);
				}
			}

		}catch(Exception ex){
			throw ex;
		}
		return true;
	}


	/**
	 * Same flow as UpdLocationPoint for a parking point. Only the parking coordinates are filled,
	 * with RegistState "3", and the local update goes through UpdateParking.
	 */
	public boolean UpdParkingPoint(String locationId, double parkingLat, double parkingLon) throws Exception {
		try{

			//送信データ
			List<SendLocation.RequestData> li = new ArrayList<SendLocation.RequestData>();
			SendLocation.RequestData ReqData = new SendLocation.RequestData();
			ReqData.LocationIdType = null;
			ReqData.LocationId = locationId;
			ReqData.LocationIdType = null;
			ReqData.LocationName = null;
			ReqData.LocationKana = null;
			ReqData.ZipCode = null;
			ReqData.Address1 = null;
			ReqData.Address2 = null;
			ReqData.TelNo = null;
			ReqData.MailAddress = null;
			ReqData.UserName = null;
			ReqData.Note = null;
			ReqData.Latitude = null;
			ReqData.Longitude = null;
			ReqData.ParkLatitude = String.valueOf(parkingLat);
			ReqData.ParkLongitude = String.valueOf(parkingLon);
			ReqData.RegistState = "3";
			li.add(ReqData);

			//送信処理
			SendLocation SendLocation = new SendLocation(AppSettings.WebServiceUrl(), AppSettings.PlsKey());

			//内部データ更新
			LOG.ProcessLog(TAG, "内部データ更新（駐車位置）", "", "");
			SendLocation.UpdateParking(FActivity.getApplicationContext(), ReqData);

			//WEBサービス呼び出し
			LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
			SendLocation.Response oRes = SendLocation.Execute(li);

			//内部データ更新
			if(oRes != null){
				if(oRes.ResultCode.equals("0")){
					//登録処理の内部データ更新
					LOG.ProcessLog(TAG, "送信データ更新（駐車位置）", "", "");
					SendLocation.UpdateSent(FActivity.getApplicationContext(), li);
				}
			}
		}catch(Exception ex){
			throw ex;
		}
		return true;
	}


	/**
	 * Requests a route from start to goal and fills oOut. It returns false when the service gives
	 * no response; oOut keeps its earlier contents in that case.
	 */
	public boolean SearchRoute(
			double startLatitude,
			double startLongitude,
			double goalLatitude,
			double goalLongitude,
			String movement,
			clsSearchRouteResult oOut
	) throws Exception {
		try{
			// Each point is written longitude first, separated by a space. For example, start
			// 35.0/139.0 and goal 35.1/139.2 give "Point(139.0 35.0),Point(139.2 35.1)".
			String mSource = "Point(" + String.valueOf(startLongitude) + " " + String.valueOf(startLatitude) + ")";
			mSource += ",";
			mSource += "Point(" + String.valueOf(goalLongitude) + " " + String.valueOf(goalLatitude) + ")";

			//移動手段
			String mMode = null;
			// Movement codes follow optMovement: "1", "2" and "3" map to Car, Pedestrian and
			// Bicycle. Any other value leaves the mode null. movement must not be null.
			if(movement.equals("1")){
				mMode = "Car";
			}else if(movement.equals("2")){
				mMode = "Pedestrian";
			}else if(movement.equals("3")){
				mMode = "Bicycle";
			}

			//有料道路利用
			String mHighWayOption = null;
			// Maps the TollRoad setting: "0" sends "1" and "1" sends "9". Any other value sends
			// null.
			if(AppSettings.TollRoad().equals("0")){
				mHighWayOption = "1";
			}else if(AppSettings.TollRoad().equals("1")){
				mHighWayOption = "9";
			}

			//WEBサービス実行
			LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
			SearchRoute SearchRoute = new SearchRoute(AppSettings.WebServiceUrl(), AppSettings.PlsKey());
			SearchRoute.Response response = SearchRoute.Execute(
					"Route",
					mSource,
					mMode,
					"1",
					mHighWayOption,
					"5",
					"5",
					"1",
					"TokyoDatum",
					"0"
			);

			if(response == null){
				return false;
			}

			//ルート座標　のリスト
			oOut.PointList = new ArrayList<DPoint>();
			if(response.oPointList != null){
				double lon = 0;
				double lat = 0;
				DPoint dp = null;
				for(String point : response.oPointList){
					lon = Double.parseDouble(point.substring(0, point.indexOf(" ")));
					lat = Double.parseDouble(point.substring(point.indexOf(" ") + 1));
					dp = new DPoint(lon, lat);
					oOut.PointList.add(dp);
				}
			}

			//所要時間
			double dbl = Double.parseDouble(response.oTimeRequired);
			int hour = (int)dbl / 60 / 60;
			int minute = ((int)(dbl % (60 * 60))) / 60;
			BigDecimal bd = new BigDecimal(dbl % 60);
			double mm = bd.setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();
			if((int)mm > 30){
				minute = minute + 1;
			}
			oOut.TimeRequired = new Time(hour, minute, 0);

			//ルート距離
			oOut.Distance = Double.parseDouble(response.oDistance);

		}catch(Exception ex){
			throw ex;
		}
		return true;
	}


	/**
	 * The bounds are strict: a latitude equal to SearchRouteLatitudeSouth, or a longitude equal to
	 * an east or west bound, counts as out of range.
	 */
	public boolean isInRangeSearchRouteLatLon(double latitude, double longitude){
		return latitude > AppSettings.SearchRouteLatitudeSouth()
				&& latitude < AppSettings.SearchRouteLatitudeNorth()
				&& longitude > AppSettings.SearchRouteLongitudeWest()
				&& longitude < AppSettings.SearchRouteLongitudeEast();
	}


	/**
	 * Returns the M_LOCATION rows for one id with coordinates as strings. LocationId is not copied
	 * into the result, and DrawMap reads only the first row. The id is trimmed, so it must not be
	 * null.
	 */
	private List<mLocation> _getLocationPoint(Context context, String locationId) throws Exception {
		String sql = null;
		SQLiteDatabase db = null;
		ComSQLite SQL = null;
		Cursor cursor = null;
		List<mLocation> li = new ArrayList<mLocation>();
		try{
			SQL = new ComSQLite(context);
			db = SQL.getReadableDatabase();

			sql = "SELECT";
			sql += "\n";
			sql += "   LocationId";
			sql += "\n";
			sql += ",   LocationName";
			sql += "\n";
			sql += ",   LocationKana";
			sql += "\n";
			sql += ",   Latitude";
			sql += "\n";
			sql += ",   Longitude";
			sql += "\n";
			sql += ",   ParkLatitude";
			sql += "\n";
			sql += ",   ParkLongitude";
			sql += "\n";
			sql += "FROM";
			sql += "\n";
			sql += "    M_LOCATION";
			sql += "\n";
			sql += "WHERE";
			sql += "\n";
			sql += "    LocationId = ?;";

			cursor = db.rawQuery(sql, new String[]{locationId.trim()});

			boolean isEof = cursor.moveToFirst();

			while(isEof){
				mLocation mLocation = new mLocation();
				mLocation.LocationName = cursor.getString(cursor.getColumnIndex("LocationName"));
				mLocation.LocationKana = cursor.getString(cursor.getColumnIndex("LocationKana"));
				mLocation.Latitude = Double.toString(cursor.getDouble(cursor.getColumnIndex("Latitude")));
				mLocation.Longitude = Double.toString(cursor.getDouble(cursor.getColumnIndex("Longitude")));
				mLocation.ParkLatitude = Double.toString(cursor.getDouble(cursor.getColumnIndex("ParkLatitude")));
				mLocation.ParkLongitude = Double.toString(cursor.getDouble(cursor.getColumnIndex("ParkLongitude")));
				li.add(mLocation);
				isEof = cursor.moveToNext();
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			if(db != null){
				if(db.isOpen()){
					db.close();
				}
			}
			if(cursor != null){
				if(!cursor.isClosed()){
					cursor.close();
				}
			}
		}
		return li;
	}


	/**
	 * Returns every location with today's ScheduleNo, or null when it has no schedule for the date
	 * from ComOther.getNowDate. Because of the left join, a location with several schedules that
	 * day appears once per schedule.
	 */
	private List<mLocation> _getLocationAll(Context context) throws Exception {
		String sql = null;
		SQLiteDatabase db = null;
		ComSQLite SQL = null;
		Cursor cursor = null;
		List<mLocation> li = new ArrayList<mLocation>();
		try{
			SQL = new ComSQLite(context);
			db = SQL.getReadableDatabase();

			sql = "SELECT";
			sql += "\n";
			sql += "   LOCATION.LocationId";
			sql += "\n";
			sql += ",   LOCATION.LocationName";
			sql += "\n";
			sql += ",   LOCATION.LocationKana";
			sql += "\n";
			sql += ",   LOCATION.Latitude";
			sql += "\n";
			sql += ",   LOCATION.Longitude";
			sql += "\n";
			sql += ",   LOCATION.ParkLatitude";
			sql += "\n";
			sql += ",   LOCATION.ParkLongitude";
			sql += "\n";
			sql += ",   SCHEDULE.ScheduleNo";
			sql += "\n";
			sql += "FROM";
			sql += "\n";
			sql += "    M_LOCATION LOCATION";
			sql += "\n";
			sql += "LEFT OUTER JOIN (SELECT * FROM T_SCHEDULE WHERE BusinessDate = ?) SCHEDULE";
			sql += "\n";
			sql += "ON LOCATION.LocationId = SCHEDULE.LocationId;";

			cursor = db.rawQuery(sql, new String[]{ComOther.getNowDate()});

			boolean isEof = cursor.moveToFirst();

			while(isEof){
				mLocation mLocation = new mLocation();
				mLocation.LocationId = cursor.getString(cursor.getColumnIndex("LocationId"));
				mLocation.LocationName = cursor.getString(cursor.getColumnIndex("LocationName"));
				mLocation.LocationKana = cursor.getString(cursor.getColumnIndex("LocationKana"));
				mLocation.Latitude = Double.toString(cursor.getDouble(cursor.getColumnIndex("Latitude")));
				mLocation.Longitude = Double.toString(cursor.getDouble(cursor.getColumnIndex("Longitude")));
				mLocation.ParkLatitude = Double.toString(cursor.getDouble(cursor.getColumnIndex("ParkLatitude")));
				mLocation.ParkLongitude = Double.toString(cursor.getDouble(cursor.getColumnIndex("ParkLongitude")));
				mLocation.ScheduleNo = cursor.getString(cursor.getColumnIndex("ScheduleNo"));
				li.add(mLocation);
				isEof = cursor.moveToNext();
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			if(db != null){
				if(db.isOpen()){
					db.close();
				}
			}
			if(cursor != null){
				if(!cursor.isClosed()){
					cursor.close();
				}
			}
		}
		return li;
	}


	/**
	 * Returns every T_PHOTO row in PhotoId order; it is public despite the underscore prefix.
	 */
	public List<tPhoto> _getPhotoList(Context context) throws Exception {
		String sql = null;
		SQLiteDatabase db = null;
		ComSQLite SQL = null;
		Cursor cursor = null;
		List<tPhoto> li = new ArrayList<tPhoto>();
		try{
			SQL = new ComSQLite(context);
			db = SQL.getReadableDatabase();

			sql = "SELECT * FROM T_PHOTO ORDER BY PhotoId;";

			cursor = db.rawQuery(sql, new String[]{});

			boolean isEof = cursor.moveToFirst();

			while(isEof){
				tPhoto tPhoto = new tPhoto();
				tPhoto.PhotoId = cursor.getString(cursor.getColumnIndex("PhotoId"));
				tPhoto.Latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
				tPhoto.Longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
				li.add(tPhoto);
				isEof = cursor.moveToNext();
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			if(db != null){
				if(db.isOpen()){
					db.close();
				}
			}
			if(cursor != null){
				if(!cursor.isClosed()){
					cursor.close();
				}
			}
		}
		return li;
	}


	/**
	 * Linear search of the location overlay by slot optLocationId. It returns false when the
	 * overlay is null or empty.
	 */
	public boolean SearchLocationId(String locationId){
		boolean res = false;
		if(ActMap.LocationPointOverlay!=null&&ActMap.LocationPointOverlay.getAnnotations().length>0){
			String[] aryOption;
			for(AnnotationItem item : ActMap.LocationPointOverlay.getAnnotations()){
				aryOption = item.option;
				if(aryOption[optLocationId].equals(locationId)){
					res = true;
					break;
				}
			}
		}
		return res;
	}


	public boolean DrawRouteLabel(String movement, String routename, Time cost, double distance) throws Exception {
		return true;
	}


	/**
	 * Row holder whose coordinates are kept as strings from Double.toString; the queries here fill
	 * only a subset of its fields.
	 */
	private class mLocation {
		public String KanriId = null;
		public String LocationIdType = null;
		public String LocationId = null;
		public String GroupId = null;
		public String LocationType = null;
		public String LocationName = null;
		public String LocationKana = null;
		public String ZipCode = null;
		public String Address1 = null;
		public String Address2 = null;
		public String MatchingLevel = null;
		public String TelNo = null;
		public String FaxNo = null;
		public String MailAddress = null;
		public String UserName = null;
		public String WorkingHours = null;
		public String Note = null;
		public String Latitude = null;
		public String Longitude = null;
		public String ParkLatitude = null;
		public String ParkLongitude = null;
		public String RegistState = null;
		public String RegistDatetime = null;
		public String UpdateDatetime = null;
		public String ScheduleNo = null;
	}

	/**
	 * Photo row with coordinates as doubles, unlike mLocation.
	 */
	private class tPhoto {
		public String PhotoId = null;
		public double Latitude = 0;
		public double Longitude = 0;
		public String RegistState = null;
		public String SendFlag = null;
	}

	/**
	 * Output holder filled by SearchRoute: PointList is replaced on each call, and TimeRequired
	 * and Distance are overwritten. SearchRoute does not set Movement or RouteName.
	 */
	public static class clsSearchRouteResult {
		public List<DPoint> PointList = new ArrayList<DPoint>();
		public String Movement = new String();
		public String RouteName = new String();
		public Time TimeRequired = new Time(0);
		public double Distance = 0;
	}
}
