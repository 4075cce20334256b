/*
 * Draws the map pane of a schedule detail screen and edits the pins on it. It works on the
 * overlays of the FrgScheduleDetailsMap fragment it is built with, fed by SQLite reads and by
 * web-service calls. Initialize loads AppSettings and resets the coordinate state, so it must run
 * before any method that reads settings. DrawMap then sets up and centres the map widget. The
 * Draw, Move and Erase methods rebuild annotations on single overlays, and each annotation carries
 * a 14-slot string array indexed by the opt constants. The marker methods record coordinates and
 * the selected goal type in fields that later moves read, while UpdLocationPoint, UpdParkingPoint
 * and SearchRoute send edits and route requests to the server.
 */
package com.caldavo.system.CALDAVOLocationService.schedule;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.Const;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.map.ComMap;
import com.caldavo.system.CALDAVOLocationService.map.GaMapTools;
import com.caldavo.system.CALDAVOLocationService.serverapi.SearchRoute;
import com.caldavo.system.CALDAVOLocationService.serverapi.SendLocation;

import java.math.BigDecimal;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;

import caldavo.devcomponent.ga_android.commands.GAMapViewAdministrator;
import caldavo.devcomponent.ga_android.overlay.AnnotationItem;
import caldavo.devcomponent.ga_android.tile.GAMapViewInfo;
import caldavo.devcomponent.ga_android.utility.DPoint;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;

/**
 *スケジュール詳細画面の地図表示処理クラス
 */
public class ComMapSchedule {
    /**
     * Tag passed to LOG.ProcessLog by the two DB-update methods so their process log lines can be
     * traced to this class.
     */
    private static final String TAG = ComMapSchedule.class.getSimpleName();				// ログ用TAG
    private final  String SCREEN_ID = "PLSA04018";

    /** クラス宣言 */
    private AppSettings AppSettings = null;

    /**
     * Activity of the fragment, captured once in the constructor; every Resources lookup,
     * application-context DB access and AppSettings instance goes through it.
     */
    private FragmentActivity FActivity;                 //親アクティビティ

    /**
     * Fragment whose overlays (device, location, photo, edit, goal, parking and route overlays)
     * and GAMap widget every drawing method reaches into directly; this class owns no views of its
     * own.
     */
    FrgScheduleDetailsMap FrgScheduleDetMap = null;

    /** 構造体宣言  */
    // M_Location
    private class mLocation {
        /**
         * Holder for one M_LOCATION row with every column kept as a String; the queries below fill
         * only LocationId, LocationName, LocationKana and the four coordinate fields, and
         * coordinates are stored as Double.toString text that callers parse back with
         * Double.parseDouble.
         */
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
    }
    // T_Photo
    private class tPhoto {
        /**
         * Holder for one T_PHOTO row; _getPhotoList fills only PhotoId, Latitude and Longitude,
         * and the coordinates stay doubles, unlike mLocation.
         */
        public String PhotoId = null;
        public double Latitude = 0;
        public double Longitude = 0;
        public String RegistState = null;
        public String SendFlag = null;
    }

    /*******************************************
     * プロパティ宣言部
     *******************************************/
    // 地図呼び出し画面
    private String MapViewMode;
    /**
     * Properties use a same-name overload pair: the no-argument form reads the field, the
     * one-argument form writes it.
     */
    public String MapViewMode(){return MapViewMode;}
    public void MapViewMode(String Value){MapViewMode=Value;}

    // 地図目的地種別（1:地点、2:任意、3:本社）
    private String MapGoalTypeViewMode;
    /**
     * Set to "1", "2" or "3" by DrawMarkerLocationPoint, DrawMarkerOptionalPoint and
     * DrawMarkerCompanyPoint respectively, and reset to null by Initialize, so null means no goal
     * has been chosen yet.
     */
    public String MapGoalTypeViewMode(){return MapGoalTypeViewMode;}
    public void MapGoalTypeViewMode(String Value){MapGoalTypeViewMode=Value;}

    // 中心座標・倍率
    private double Latitude;							//中心緯度（現在地）
    /**
     * Current device position; it is 0 until the caller sets it, and DrawMap treats exactly 0,0 as
     * no position and falls back to the company coordinates.
     */
    public double Latitude(){return Latitude;}
    public void Latitude(double Value){Latitude=Value;}
    /**
     * Read together with Latitude by DrawIconTerminal and MoveMapTerminalPoint to place and centre
     * on the device icon.
     */
    private double Longitude;							//中心経度（現在地）
    public double Longitude(){return Longitude;}
    public void Longitude(double Value){Longitude=Value;}
    /**
     * Written by DrawMarkerParkingPoint with the values the location and parking markers were
     * first placed at.
     */
    private double LatitudeBeforeChange;				//中心緯度（変更前値）
    private double LongitudeBeforeChange;				//中心経度（変更前値）
    private int MoveSpeed;								//移動速度
    public int MoveSpeed(){return MoveSpeed;}
    public void MoveSpeed(int Value){MoveSpeed=Value;}
    /**
     * Used as the rotation in degrees for the device icon in DrawIconTerminal.
     */
    private double MoveDirection;						//移動方向
    public double MoveDirection(){return MoveDirection;}
    public void MoveDirection(double Value){MoveDirection=Value;}

    // 地点ピン・駐車位置ピン
    private String LocationId;				//地点ID
    /**
     * Selected location ID; set by Initialize and DrawMarkerLocationPoint, and cleared to an empty
     * string when an optional or company goal is chosen.
     */
    public String LocationId(){return LocationId;}
    public void LocationId(String Value){LocationId=Value;}
    /**
     * Location and parking coordinates are shared by DrawMap, DrawMarkerParkingPoint and
     * DrawMarkerLocationPoint, which write them, and by MoveMarkerLocationPoint and
     * MoveMarkerParkingPoint, which read them to draw the connecting line.
     */
    private double LocationLat;				//地点緯度
    public double LocationLat(){return LocationLat;}
    public void LocationLat(double Value){LocationLat=Value;}
    private double LocationLon;				//地点経度
    public double LocationLon(){return LocationLon;}
    public void LocationLon(double Value){LocationLon=Value;}

    /**
     * When ParkingLat/ParkingLon equal LocationLat/LocationLon exactly, the parking pin and its
     * red line are not drawn.
     */
    private double ParkingLat;				//駐車位置緯度
    public double ParkingLat(){return ParkingLat;}
    public void ParkingLat(double Value){ParkingLat=Value;}
    private double ParkingLon;				//駐車位置経度
    public double ParkingLon(){return ParkingLon;}
    public void ParkingLon(double Value){ParkingLon=Value;}
    /**
     * Kept with LatitudeBeforeChange; all four are assigned only in DrawMarkerParkingPoint.
     */
    private double ParkingLatBeforeChange;	//駐車位置緯度（変更前値）
    private double ParkingLonBeforeChange;	//駐車位置経度（変更前値）

    // 任意ピン
    private double OptionalLat;				//任意緯度
    /**
     * Non-zero only while the optional goal is selected; the other two goal methods zero it.
     */
    public double OptionalLat(){return OptionalLat;}
    public void OptionalLat(double Value){OptionalLat=Value;}
    private double OptionalLon;				//任意経度
    public double OptionalLon(){return OptionalLon;}
    public void OptionalLon(double Value){OptionalLon=Value;}

    // 本社ピン
    private double CompanyLat;				//自社緯度
    /**
     * Loaded from AppSettings by Initialize; DrawMarkerLocationPoint and DrawMarkerOptionalPoint
     * zero it and DrawMarkerCompanyPoint restores it from AppSettings.
     */
    public double CompanyLat(){return CompanyLat;}
    public void CompanyLat(double Value){CompanyLat=Value;}
    private double CompanyLon;				//自社経度
    public double CompanyLon(){return CompanyLon;}
    public void CompanyLon(double Value){CompanyLon=Value;}

    // 縮尺レベル
    private int ScaleLevel;
    /**
     * Level index fed to GaMapTools.getMapScale by the zoom methods; Initialize starts it at 9.
     */
    public int getScaleLevel(){return ScaleLevel;}
    public void setScaleLevel(int Value){ScaleLevel=Value;}

    /*******************************************
     * アイテム構成定義部
     *******************************************/

    // オプション数
    public final int optionCount = 14;

    // Index
    public final int optItemType = 0;						//１：地点情報、２：写真ポイント
    /**
     * Slot indexes into an annotation's option array, 0 through 13, matching optionCount.
     * MoveMarkerLocationPoint, MoveMarkerParkingPoint and MoveIconLocationPoint build their arrays
     * positionally in this exact order, so renumbering or inserting a slot must be mirrored there.
     */
    public final int optLocationId = 1;
    public final int optLocationName = 2;
    public final int optLocationKana = 3;
    public final int optLocationLat = 4;
    public final int optLocationLon = 5;
    public final int optParkingLat = 6;
    public final int optParkingLon = 7;
    public final int optGoalType = 8;						//１：地点、２：任意、３：本社
    public final int optMovement = 9;
    public final int optRouteName = 10;						//ルート名称
    public final int optTime = 11;							//所要時間
    public final int optDistance = 12;						//距離
    public final int optPhotoId = 13;						//写真ＩＤ

    //ItemType
    public final String ITEMTYPE_LOCATION = "1";            //地点ＩＤ
    /**
     * Item type codes stored in option[optItemType], telling apart annotations made by
     * DrawIconLocationPoint (1), DrawIconPhotoPoint (2), DrawMarkerParkingPoint (3, 4) and the
     * goal/route marker methods (5, 6).
     */
    public final String ITEMTYPE_PHOTO = "2";               //写真ＩＤ
    public final String ITEMTYPE_LOCATION_MARKER = "3";     //地点マーカ
    public final String ITEMTYPE_PARKINGPOINT_MARKER = "4"; //駐車位置マーカ
    public final String ITEMTYPE_GOAL_MARKER = "5";         //目的地マーカ
    public final String ITEMTYPE_PARKING_MARKER = "6";      //経路探索用駐車位置マーカ

    /*******************************************
     * コンストラクタ
     *******************************************/
    public ComMapSchedule(Fragment Frg){
        // Fragment保持
        FrgScheduleDetMap = (FrgScheduleDetailsMap)Frg;
        // The cast throws ClassCastException unless the fragment is a FrgScheduleDetailsMap, and
        // getActivity() returns null for a detached fragment, so the fragment must be attached
        // when this object is built.
        this.FActivity = Frg.getActivity();
    }

    /*******************************************
     * Methods (Public)[LOGIC]
     *******************************************/
    /**
     * 初期化
     *
     */
    public void Initialize(String locationId)throws Exception{
        // Resets all coordinates to 0, clears the goal type, stores the location ID and loads the
        // company position; AppSettings is created only here, so every settings-reading method
        // throws NullPointerException if called before Initialize.
        try {
            // AppSettingsクラス生成
            AppSettings = new AppSettings(FActivity);

            MapGoalTypeViewMode = null;

            // 地点ID
            LocationId = locationId;

            // 中心緯度・中心経度（現在地）
            Latitude = 0;
            Longitude = 0;

            // 中心緯度・中心経度（地点）
            LocationLat = 0;
            LocationLon = 0;

            // 駐車位置緯度・経度
            ParkingLat = 0;
            ParkingLon = 0;

            // 任意緯度・経度
            OptionalLat = 0;
            OptionalLon = 0;

            // 本社緯度・経度
            CompanyLat = AppSettings.CompanyLat();
            CompanyLon = AppSettings.CompanyLon();

            // Default zoom index used until DrawMapZoomIn or DrawMapZoomOut change it.
            ScaleLevel = 9;

        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 地図の表示
     *
     */
    public boolean DrawMap(String locationId)throws Exception{
        // Picks the centre and configures the map widget; it always returns true, and any failure
        // is thrown to the caller.
        try {
            ////////////////////////////////////////////////
            // 現在地
            double Lat = Latitude;
            double Lon = Longitude;
            // A null or empty ID skips the DB lookup entirely; an ID with no row leaves the
            // current position as centre and keeps the stored location fields unchanged.
            if (locationId != null && locationId.length() > 0) {
                ArrayList<mLocation> listLocation = _getLocationPoint(FActivity.getApplicationContext(), locationId);
                if (listLocation != null && listLocation.size() > 0) {
                    Lat = Double.parseDouble(listLocation.get(0).Latitude);
                    Lon = Double.parseDouble(listLocation.get(0).Longitude);
                    // 再表示のため
                    LocationLat = Double.parseDouble(listLocation.get(0).Latitude);
                    LocationLon = Double.parseDouble(listLocation.get(0).Longitude);
                    ParkingLat = Double.parseDouble(listLocation.get(0).ParkLatitude);
                    ParkingLon = Double.parseDouble(listLocation.get(0).ParkLongitude);
                }
            }
            // 現在地が取得できなかった場合、自社を表示する
            if (Lat == 0 && Lon == 0){
                Lat = AppSettings.CompanyLat();
                Lon = AppSettings.CompanyLon();
            }

            // PFMファイルのパス指定
            String PFMFileName = AppSettings.MapUrl();
            float MapScale = Float.valueOf(AppSettings.MapScale());
            // The cache path and map listener are set and the widget is made the active one before
            // the PFM map data source is assigned.
            FrgScheduleDetMap.GAMap.setCachePath(GeoAccessEnum.CachePath.Default);
            FrgScheduleDetMap.GAMap.setMapListener(FrgScheduleDetMap.MapListener);
            GAMapViewAdministrator.getInstance().setActiveMapWidget(FrgScheduleDetMap.GAMap);

            // A single PFM data source whose path comes from the MapUrl setting.
            GAMapViewInfo mapViewInfo[] =  {
                    new GAMapViewInfo(PFMFileName,
                            "PFM",
                            GeoAccessEnum.DirectoryType.PFM)
            };

            FrgScheduleDetMap.GAMap.setGAMapViewInfo(mapViewInfo);
            // DPoint takes longitude first and latitude second; the scale comes from the MapScale
            // setting, not from ScaleLevel.
            FrgScheduleDetMap.GAMap.setCenterWithScale(new DPoint(Lon, Lat), MapScale);
            FrgScheduleDetMap.GAMap.setBackgroundFillImage(BitmapFactory.decodeResource(FActivity.getResources(), R.drawable.map_background));

            // Forces a redraw so the new centre, scale and background take effect.
            FrgScheduleDetMap.GAMap.invalidate();

            return true;
        } catch (Exception ex) {
            throw ex;
        }
    }


    public boolean DrawMapZoomIn()throws Exception{
        try {
            // One step in, clamped to Const.SCALE_LEVEL_MAX; for example, at level 9 the new level
            // is 10 unless 10 is above the maximum, in which case it stays at the maximum.
            int ScaleLevel = getScaleLevel() + 1;

            if (ScaleLevel > Const.SCALE_LEVEL_MAX) {
                ScaleLevel = Const.SCALE_LEVEL_MAX;
            }

            // The field is updated only after setScale succeeds, so if setScale throws, the stored
            // level still matches the map.
            FrgScheduleDetMap.GAMap.setScale(GaMapTools.getMapScale(ScaleLevel));
            setScaleLevel(ScaleLevel);

            return true;
        } catch (Exception ex) {
            throw ex;
        }
    }

    public boolean DrawMapZoomOut()throws Exception{
        try {
            // One step out, clamped to Const.SCALE_LEVEL_MIN in the same way; repeated calls at
            // the minimum keep reapplying the minimum scale.
            int ScaleLevel = getScaleLevel() - 1;

            if (ScaleLevel < Const.SCALE_LEVEL_MIN) {
                ScaleLevel = Const.SCALE_LEVEL_MIN;
            }

            FrgScheduleDetMap.GAMap.setScale(GaMapTools.getMapScale(ScaleLevel));
            setScaleLevel(ScaleLevel);

            return true;
        } catch (Exception ex) {
            throw ex;
        }
    }

    public boolean MoveMapTerminalPoint()throws Exception{
        try {
            // Centres on the current position fields without changing the scale.
            MoveMapCenter(Latitude, Longitude);
            return true;
        } catch (Exception ex) {
            throw ex;
        }
    }

    public boolean MoveMapCenter(double Lat, double Lon)throws Exception{
        try {
            // Longitude first, as in every DPoint built in this class.
            FrgScheduleDetMap.GAMap.setCenter(new DPoint(Lon, Lat), false);

            return true;
        } catch (Exception ex) {
            throw ex;
        }
    }




    /**
     * 端末アイコンの表示
     * @return true
     */
    public boolean DrawIconTerminal()throws Exception {
        try {
            // Returns false with nothing drawn if the fragment has no device overlay yet.
            if (FrgScheduleDetMap.DeviceOverlay == null){
                return false;
            }
            // Clears any previous device icon so exactly one remains after this call.
            for (AnnotationItem Item : FrgScheduleDetMap.DeviceOverlay.getAnnotations()) {
                FrgScheduleDetMap.DeviceOverlay.removeAnnotation(Item);
            }

            Bitmap iconImage = BitmapFactory.decodeResource(FActivity.getResources(), R.drawable.ic_map_android_point);
            // 向きを変換
            Matrix mtx = new Matrix();
            // Android's Matrix rotates clockwise on screen for positive degrees, so a
            // MoveDirection of 90 turns the icon a quarter turn clockwise; createBitmap with
            // filtering true smooths the rotated image.
            mtx.postRotate((float) MoveDirection);	//回転の度数：MoveDirection
            iconImage = Bitmap.createBitmap(iconImage, 0, 0, iconImage.getWidth(), iconImage.getHeight(), mtx, true);
            // The overlay holds one annotation image shared by its items, so the rotated bitmap
            // applies to the single device item.
            FrgScheduleDetMap.DeviceOverlay.setAnnotationImage(iconImage);
            DPoint pos = new DPoint(Longitude, Latitude);
            // Callouts are disabled so tapping the device icon shows no popup.
            AnnotationItem item = new AnnotationItem("", pos, "");

            item.canShowCallout = false;
            FrgScheduleDetMap.DeviceOverlay.addAnnotation(item);

            // 画面更新
            FrgScheduleDetMap.DeviceOverlay.invalidate();

            return true;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 地点アイコンの表示
     * @return true
     */
    public boolean DrawIconLocationPoint(String LocationId)throws Exception {
        try {
            // The DB is queried before the overlay null check, so a missing row returns false even
            // when the overlay exists.
            ArrayList<mLocation> listLocation = _getLocationPoint(FActivity.getApplicationContext(), LocationId);
            if (listLocation == null || listLocation.size() <= 0) {
                return false;
            }

            // LocationId is the M_LOCATION lookup key, so only the first row is used.
            mLocation mLoc = listLocation.get(0);

            if (FrgScheduleDetMap.LocationPointOverlay == null){
                return false;
            }
            // Removes every existing location icon, so only the icon for this ID remains.
            for (AnnotationItem Item : FrgScheduleDetMap.LocationPointOverlay.getAnnotations()) {
                FrgScheduleDetMap.LocationPointOverlay.removeAnnotation(Item);
            }

            Bitmap iconImage = BitmapFactory.decodeResource(FActivity.getResources(), R.drawable.ic_map_location);
            // A null matrix makes createBitmap produce an unrotated copy of the full image.
            iconImage = Bitmap.createBitmap(iconImage, 0, 0, iconImage.getWidth(), iconImage.getHeight(), null, true);

            FrgScheduleDetMap.LocationPointOverlay.setAnnotationImage(iconImage);

            // Parsing back the Double.toString text stored by _getLocationPoint yields the
            // original coordinates.
            DPoint pos = new DPoint(Double.parseDouble(mLoc.Longitude), Double.parseDouble(mLoc.Latitude));
            AnnotationItem item = new AnnotationItem("", pos, "");

            item.canShowCallout = false;

            // Fills slots 0 to 7; goal type, movement, route, time, distance and photo slots stay
            // null.
            String[] annotationOption = new String[14];
            annotationOption[optItemType] = ITEMTYPE_LOCATION;
            annotationOption[optLocationId] = mLoc.LocationId;
            annotationOption[optLocationName] = mLoc.LocationName;
            annotationOption[optLocationKana] = mLoc.LocationKana;
            annotationOption[optLocationLat] = mLoc.Latitude;
            annotationOption[optLocationLon] = mLoc.Longitude;
            annotationOption[optParkingLat] = mLoc.ParkLatitude;
            annotationOption[optParkingLon] = mLoc.ParkLongitude;
            item.option = annotationOption;

            FrgScheduleDetMap.LocationPointOverlay.addAnnotation(item);

            // 画面更新
            FrgScheduleDetMap.LocationPointOverlay.invalidate();

            return true;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 写真アイコンの表示
     * @return true
     */
    public boolean DrawIconPhotoPoint()throws Exception {
        try {
            // Returns false when the fragment has no photo overlay; otherwise all old photo icons
            // are cleared before the DB is read.
            if (FrgScheduleDetMap.MapPhotoPointOverlay == null){
                return false;
            }

            for (AnnotationItem Item : FrgScheduleDetMap.MapPhotoPointOverlay.getAnnotations()) {
                FrgScheduleDetMap.MapPhotoPointOverlay.removeAnnotation(Item);
            }

            // Returns every T_PHOTO row ordered by PhotoId; an empty list means no photos are
            // registered.
            List<tPhoto> listPhoto = _getPhotoList(FActivity.getApplicationContext());

            // 写真が登録されていない場合
            if (listPhoto.size() <= 0 ){
                // 画面更新
                FrgScheduleDetMap.MapPhotoPointOverlay.invalidate();

                // With no photos the overlay is left empty and redrawn, and false tells the caller
                // nothing was placed.
                return false;
            }

            Bitmap iconImage = BitmapFactory.decodeResource(FActivity.getResources(), R.drawable.ic_map_photo);
            iconImage = Bitmap.createBitmap(iconImage, 0, 0, iconImage.getWidth(), iconImage.getHeight(), null, true);

            // One shared icon image serves every photo annotation on this overlay.
            FrgScheduleDetMap.MapPhotoPointOverlay.setAnnotationImage(iconImage);

            for (tPhoto tPho : listPhoto) {
                DPoint pos = new DPoint(tPho.Longitude, tPho.Latitude);
                AnnotationItem item = new AnnotationItem("", pos, "");

                item.canShowCallout = false;

                // Photo annotations fill only item type, photo ID and the two coordinate slots;
                // the photo's coordinates go in the location slots.
                String[] annotationOption = new String[14];
                annotationOption[optItemType] = ITEMTYPE_PHOTO;
                annotationOption[optPhotoId] = tPho.PhotoId;
                annotationOption[optLocationLat] = Double.toString(tPho.Latitude);
                annotationOption[optLocationLon] = Double.toString(tPho.Longitude);
                item.option = annotationOption;

                FrgScheduleDetMap.MapPhotoPointOverlay.addAnnotation(item);
            }

            // Visible only when the MapPhotoIconOnOff setting is exactly "1"; any other value
            // hides the icons.
            if (AppSettings.MapPhotoIconOnOff().equals("1")){
                FrgScheduleDetMap.MapPhotoPointOverlay.setVisibility(View.VISIBLE);
            }else{
                FrgScheduleDetMap.MapPhotoPointOverlay.setVisibility(View.INVISIBLE);
            }

            // 画面更新
            FrgScheduleDetMap.MapPhotoPointOverlay.invalidate();

            return true;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 写真アイコンの表示Visible/Invisible
     */
    public void DrawIconOnOffPhotoPoint(boolean IconOnOff)throws Exception {
        try {
            // false always hides the photo icons; true shows them only if the setting is "1",
            // hides them if it is "0", and leaves visibility unchanged for any other setting
            // value.
            if (IconOnOff == false){
                FrgScheduleDetMap.MapPhotoPointOverlay.setVisibility(View.INVISIBLE);
            }else if (AppSettings.MapPhotoIconOnOff().equals("1")){
                FrgScheduleDetMap.MapPhotoPointOverlay.setVisibility(View.VISIBLE);
            }else if (AppSettings.MapPhotoIconOnOff().equals("0")){
                FrgScheduleDetMap.MapPhotoPointOverlay.setVisibility(View.INVISIBLE);
            }
            // 画面更新
            FrgScheduleDetMap.MapPhotoPointOverlay.invalidate();
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 駐車位置マーカー表示
     * @return true
     */
    public boolean DrawMarkerParkingPoint(String locationId, double lat, double lon, double parkLat, double parkLon)throws Exception {
        try {
            // Option array for the location marker; only item type, ID and coordinates are filled.
            String[] annotationOption = new String[14];

            // Hides photo icons and route-search markers so only the edit markers are seen while
            // editing.
            DrawIconOnOffPhotoPoint(false);                             //写真アイコン表示Off
            DrawMarkerSearchRouteVisible(false);						//経路探索マーカ非表示

            Bitmap iconImage = BitmapFactory.decodeResource(FActivity.getResources(), R.drawable.ic_map_location);
            iconImage = Bitmap.createBitmap(iconImage, 0, 0, iconImage.getWidth(), iconImage.getHeight(), null, true);
            // Existing annotations on the edit location overlay are not removed here;
            // EraseMarkerParkingPoint is the method that clears them.
            FrgScheduleDetMap.EditLocationPointOverlay.setAnnotationImage(iconImage);

            DPoint pos = new DPoint(lon, lat);
            AnnotationItem item = new AnnotationItem("", pos, "");

            item.canShowCallout = false;

            annotationOption[optItemType] = ITEMTYPE_LOCATION_MARKER;
            annotationOption[optLocationId] = locationId;
            annotationOption[optLocationLat] = Double.toString(lat);
            annotationOption[optLocationLon] = Double.toString(lon);
            item.option = annotationOption;

            FrgScheduleDetMap.EditLocationPointOverlay.addAnnotation(item);

            // 画面更新
            FrgScheduleDetMap.EditLocationPointOverlay.invalidate();

            // Exact double comparison: for example, lat 35.0 and parkLat 35.0 with equal
            // longitudes draw no parking pin and no line, while any difference draws both.
            if (lat != parkLat || lon != parkLon) {
                // 地点と駐車位置が異なる場合のみマーカを表示
                Bitmap iconPImage = BitmapFactory.decodeResource(FActivity.getResources(), R.drawable.ic_map_parking);
                iconPImage = Bitmap.createBitmap(iconPImage, 0, 0, iconPImage.getWidth(), iconPImage.getHeight(), null, true);
                FrgScheduleDetMap.EditParkingPointOverlay.setAnnotationImage(iconPImage);

                DPoint posPar = new DPoint(parkLon, parkLat);
                AnnotationItem itemPar = new AnnotationItem("", posPar, "");

                itemPar.canShowCallout = false;

                String[] annotationOptionPar = new String[14];
                annotationOptionPar[optItemType] = ITEMTYPE_PARKINGPOINT_MARKER;
                annotationOptionPar[optLocationId] = locationId;
                annotationOptionPar[optParkingLat] = Double.toString(parkLat);
                annotationOptionPar[optParkingLon] = Double.toString(parkLon);
                itemPar.option = annotationOptionPar;
                FrgScheduleDetMap.EditParkingPointOverlay.addAnnotation(itemPar);

                // 駐車位置への線のコントロールを追加
                List<DPoint> routePointList = new ArrayList<DPoint>();
                routePointList.add(new DPoint(lon, lat));
                routePointList.add(new DPoint(parkLon, parkLat));
                // 線の色を設定
                FrgScheduleDetMap.EditParkingPointLineOverlay.setRoutePointList(routePointList, Color.RED);

                // 画面更新
                FrgScheduleDetMap.EditParkingPointOverlay.invalidate();
                FrgScheduleDetMap.EditParkingPointLineOverlay.invalidate();
            }

            // Stores the positions that MoveMarkerLocationPoint and MoveMarkerParkingPoint later
            // use for the connecting line.
            LocationLat = lat;
            LocationLon = lon;
            ParkingLat = parkLat;
            ParkingLon = parkLon;

            // 緯度・経度の変更前値を保持
            LatitudeBeforeChange = lat;
            LongitudeBeforeChange = lon;
            ParkingLatBeforeChange = parkLat;
            ParkingLonBeforeChange = parkLon;

            return true;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 地点ピン表示
     *
     */
    public void MoveMarkerLocationPoint(double lat, double lon)throws Exception{
        try {
            // No-op when the edit overlay is missing; with no annotations on it, only the line is
            // cleared and possibly redrawn.
            if (FrgScheduleDetMap.EditLocationPointOverlay == null){
                return;
            }

            AnnotationItem[] annotations = null;
            annotations = FrgScheduleDetMap.EditLocationPointOverlay.getAnnotations();
            // Each existing marker is replaced by a copy at the new position rather than moved in
            // place; only the two location coordinate slots change. The old option array must have
            // all 14 slots, as arrays built in this class do.
            for (AnnotationItem oldItem : annotations) {
                // 新規マーカーを作成
                DPoint pos = new DPoint(lon, lat);
                AnnotationItem newItem = new AnnotationItem("", pos, "");
                newItem.canShowCallout = false;
                String[] annotationOption = oldItem.option;
                newItem.option = new String[]{
                                                  annotationOption[optItemType]
                                                , annotationOption[optLocationId]
                                                , annotationOption[optLocationName]
                                                , annotationOption[optLocationKana]
                                                , Double.toString(lat)
                                                , Double.toString(lon)
                                                , annotationOption[optParkingLat]
                                                , annotationOption[optParkingLon]
                                                , annotationOption[optGoalType]
                                                , annotationOption[optMovement]
                                                , annotationOption[optRouteName]
                                                , annotationOption[optTime]
                                                , annotationOption[optDistance]
                                                , annotationOption[optPhotoId]
                };
                // The new item is added before the old one is removed.
                FrgScheduleDetMap.EditLocationPointOverlay.addAnnotation(newItem);
                // 既存マーカーを削除
                FrgScheduleDetMap.EditLocationPointOverlay.removeAnnotation(oldItem);
            }

            // 駐車位置への線を削除
            FrgScheduleDetMap.EditParkingPointLineOverlay.setRoutePointList(null, 0);

            // 駐車位置との緯度・経度を比べ、駐車位置の緯度・経度との差があれば駐車位置への線を表示
            if (ParkingLat != LocationLat || ParkingLon != LocationLon) {
                // 駐車位置への線のコントロールを追加
                List<DPoint> routePointList = new ArrayList<DPoint>();
                routePointList.add(new DPoint(lon, lat));
                // The line runs from the new pin position to the stored parking position.
                routePointList.add(new DPoint(ParkingLon, ParkingLat));
                // 線の色を設定
                FrgScheduleDetMap.EditParkingPointLineOverlay.setRoutePointList(routePointList, Color.RED);
            }

            // 画面更新
            FrgScheduleDetMap.EditLocationPointOverlay.invalidate();
            FrgScheduleDetMap.EditParkingPointLineOverlay.invalidate();

        } catch (Exception ex) {
            throw ex;
        }


    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 駐車位置ピン表示
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public void MoveMarkerParkingPoint(double lat, double lon)throws Exception{
        try {
            // Template annotations whose option arrays are copied into the new parking pins.
            AnnotationItem[] annotations = null;

            // 既存駐車位置がある場合
            if (FrgScheduleDetMap.EditParkingPointOverlay != null && FrgScheduleDetMap.EditParkingPointOverlay.getAnnotations().length > 0){
                annotations = FrgScheduleDetMap.EditParkingPointOverlay.getAnnotations();
            // 既存駐車位置が無い場合
            } else {
                annotations = FrgScheduleDetMap.EditLocationPointOverlay.getAnnotations();

                Bitmap iconPImage = BitmapFactory.decodeResource(FActivity.getResources(), R.drawable.ic_map_parking);
                iconPImage = Bitmap.createBitmap(iconPImage, 0, 0, iconPImage.getWidth(), iconPImage.getHeight(), null, true);
                FrgScheduleDetMap.EditParkingPointOverlay.setAnnotationImage(iconPImage);
            }

            for (AnnotationItem oldItem : annotations) {
                DPoint pos = new DPoint(lon, lat);
                AnnotationItem newItem = new AnnotationItem("", pos, "");
                newItem.canShowCallout = false;
                String[] annotationOption = oldItem.option;
                // Marks every rebuilt pin as a parking-point marker and writes the new coordinates
                // into the parking slots, keeping the location slots from the template.
                newItem.option = new String[]{
                                                  ITEMTYPE_PARKINGPOINT_MARKER
                                                , annotationOption[optLocationId]
                                                , annotationOption[optLocationName]
                                                , annotationOption[optLocationKana]
                                                , annotationOption[optLocationLat]
                                                , annotationOption[optLocationLon]
                                                , Double.toString(lat)
                                                , Double.toString(lon)
                                                , annotationOption[optGoalType]
                                                , annotationOption[optMovement]
                                                , annotationOption[optRouteName]
                                                , annotationOption[optTime]
                                                , annotationOption[optDistance]
                                                , annotationOption[optPhotoId]
                };

                FrgScheduleDetMap.EditParkingPointOverlay.addAnnotation(newItem);
                // 既存マーカーを削除
                FrgScheduleDetMap.EditParkingPointOverlay.removeAnnotation(oldItem);
            }

            // 駐車位置への線を削除
            FrgScheduleDetMap.EditParkingPointLineOverlay.setRoutePointList(null, 0);

            // 駐車位置への線のコントロールを追加
            List<DPoint> routePointList = new ArrayList<DPoint>();
            routePointList.add(new DPoint(LocationLon, LocationLat));
            routePointList.add(new DPoint(lon, lat));
            // 線の色を設定
            FrgScheduleDetMap.EditParkingPointLineOverlay.setRoutePointList(routePointList, Color.RED);

            // 画面更新
            FrgScheduleDetMap.EditParkingPointOverlay.invalidate();
            FrgScheduleDetMap.EditParkingPointLineOverlay.invalidate();

        } catch (Exception ex) {
            throw ex;
        }


    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 地点アイコン ＆ 出発点ピン表示
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public void MoveIconLocationPoint(String locationId, double lat, double lon, double parkingLatitude, double parkingLongitude)throws Exception{
        try {
            AnnotationItem[] annoAry;
            // 該当する地点のアイコンをマップ表示させる
            if (FrgScheduleDetMap.LocationPointOverlay != null && FrgScheduleDetMap.LocationPointOverlay.getAnnotations().length > 0){
                annoAry = FrgScheduleDetMap.LocationPointOverlay.getAnnotations();

                // 既存LocationItemに対して、新規を入れ直す
                for (AnnotationItem oldItem : annoAry) {
                    String[] annotationOption = oldItem.option;

                    // 地点IDが一致するアイテムのみ更新
                    if (annotationOption[optLocationId].equals(locationId)) {
                        // 新規マーカーを作成
                        DPoint pos = new DPoint(lon, lat);
                        AnnotationItem newItem = new AnnotationItem("", pos, "");
                        newItem.canShowCallout = false;

                        // 緯度経度を更新しなければならないので、管理情報を再定義
                        newItem.option = new String[]{
                                                          ITEMTYPE_LOCATION
                                                        , annotationOption[optLocationId]
                                                        , annotationOption[optLocationName]
                                                        , annotationOption[optLocationKana]
                                                        , Double.toString(lat)
                                                        , Double.toString(lon)
                                                        , Double.toString(parkingLatitude)
                                                        , Double.toString(parkingLongitude)
                                                        , annotationOption[optGoalType]
                                                        , annotationOption[optMovement]
                                                        , annotationOption[optRouteName]
                                                        , annotationOption[optTime]
                                                        , annotationOption[optDistance]
                                                        , annotationOption[optPhotoId]
                        };

                        // 緯度経度、管理情報を含めて登録しなおす
                        FrgScheduleDetMap.LocationPointOverlay.addAnnotation(newItem);

                        // 古いマーカーを消す
                        FrgScheduleDetMap.LocationPointOverlay.removeAnnotation(oldItem);
                    }
                }
                // 画面更新
                FrgScheduleDetMap.LocationPointOverlay.invalidate();
            }

        } catch (Exception ex) {
            throw ex;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 駐車位置ピン＆地点ピン非表示
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public void EraseMarkerParkingPoint()throws Exception{
        try {
            // Clears the edit location pins first, then the parking pins and the connecting line.
            AnnotationItem[] annotations = null;

            // Returns before touching anything when the location overlay is missing.
            if (FrgScheduleDetMap.EditLocationPointOverlay == null){
                return;
            }

            annotations = FrgScheduleDetMap.EditLocationPointOverlay.getAnnotations();

            for (AnnotationItem item : annotations) {
                FrgScheduleDetMap.EditLocationPointOverlay.removeAnnotation(item);
            }

            // If the parking overlay is missing, the location pins are already removed but nothing
            // is redrawn.
            if (FrgScheduleDetMap.EditParkingPointOverlay == null){
                return;
            }

            annotations = FrgScheduleDetMap.EditParkingPointOverlay.getAnnotations();

            for (AnnotationItem item : annotations) {
                FrgScheduleDetMap.EditParkingPointOverlay.removeAnnotation(item);
            }

            // A null point list removes the red line to the parking pin.
            FrgScheduleDetMap.EditParkingPointLineOverlay.setRoutePointList(null, 0);

            // 画面更新
            FrgScheduleDetMap.EditLocationPointOverlay.invalidate();
            FrgScheduleDetMap.EditParkingPointOverlay.invalidate();
            FrgScheduleDetMap.EditParkingPointLineOverlay.invalidate();

        } catch (Exception ex) {
            throw ex;
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 目的地マーカーの表示（地点）
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public boolean DrawMarkerLocationPoint(String locationId, String locationName, double lat, double lon, double parkLat, double parkLon)throws Exception {
        try {
            Bitmap iconImage;
            DPoint pos;
            AnnotationItem item;
            // Option array for the goal marker; the parking marker gets its own array further
            // down.
            String[] annotationOption = new String[14];

            //////////////////////////////
            // 目的地マーカー（地点）
            //////////////////////////////
            if (FrgScheduleDetMap.GoalMarkerOverlay != null) {
                for (AnnotationItem Item : FrgScheduleDetMap.GoalMarkerOverlay.getAnnotations()) {
                    FrgScheduleDetMap.GoalMarkerOverlay.removeAnnotation(Item);
                }
            }
            if (FrgScheduleDetMap.ParkingMarkerOverlay != null) {
                for (AnnotationItem Item : FrgScheduleDetMap.ParkingMarkerOverlay.getAnnotations()) {
                    FrgScheduleDetMap.ParkingMarkerOverlay.removeAnnotation(Item);
                }
            }

            iconImage = BitmapFactory.decodeResource(FActivity.getResources(), R.drawable.ic_map_maker_goal);
            iconImage = Bitmap.createBitmap(iconImage, 0, 0, iconImage.getWidth(), iconImage.getHeight(), null, true);
            // Goal marker drawn at the location position and tagged with goal type "1".
            FrgScheduleDetMap.GoalMarkerOverlay.setAnnotationImage(iconImage);

            pos = new DPoint(lon, lat);							// 地点緯度・経度
            item = new AnnotationItem("", pos, "");

            item.canShowCallout = false;

            annotationOption[optItemType] = ITEMTYPE_GOAL_MARKER;
            annotationOption[optGoalType] = "1";
            annotationOption[optLocationId] = locationId;
            annotationOption[optLocationName] = locationName;
            annotationOption[optLocationLat] = Double.toString(lat);
            annotationOption[optLocationLon] = Double.toString(lon);
            annotationOption[optParkingLat] = Double.toString(parkLat);
            annotationOption[optParkingLon] = Double.toString(parkLon);
            item.option = annotationOption;

            FrgScheduleDetMap.GoalMarkerOverlay.addAnnotation(item);

            // 画面更新
            FrgScheduleDetMap.GoalMarkerOverlay.invalidate();

            //////////////////////////////
            // 目的地マーカー（駐車位置）
            //////////////////////////////
            if (parkLat != lat || parkLon != lon) {
                // 地点と駐車位置が異なる場合のみマーカを表示
                iconImage = BitmapFactory.decodeResource(FActivity.getResources(), R.drawable.ic_map_maker_parking);
                iconImage = Bitmap.createBitmap(iconImage, 0, 0, iconImage.getWidth(), iconImage.getHeight(), null, true);
                FrgScheduleDetMap.ParkingMarkerOverlay.setAnnotationImage(iconImage);

                pos = new DPoint(parkLon, parkLat);							// 駐車位置緯度・経度
                item = new AnnotationItem("", pos, "");
                item.canShowCallout = false;

                String[] annotationOptionPar = new String[14];
                // The parking marker carries both the location and parking coordinates, so a tap
                // on it can find either.
                annotationOptionPar[optItemType] = ITEMTYPE_PARKING_MARKER;
                annotationOptionPar[optLocationId] = locationId;
                annotationOptionPar[optLocationLat] = Double.toString(lat);
                annotationOptionPar[optLocationLon] = Double.toString(lon);
                annotationOptionPar[optParkingLat] = Double.toString(parkLat);
                annotationOptionPar[optParkingLon] = Double.toString(parkLon);
                item.option = annotationOptionPar;

                FrgScheduleDetMap.ParkingMarkerOverlay.addAnnotation(item);

                // 画面更新
                FrgScheduleDetMap.ParkingMarkerOverlay.invalidate();
            }

            // 選択状態を保持
            MapGoalTypeViewMode = "1";		// 地点選択状態
            LocationId = locationId;
            LocationLat = lat;
            LocationLon = lon;
            ParkingLat = parkLat;
            ParkingLon = parkLon;
            OptionalLat = 0;
            OptionalLon = 0;
            CompanyLat = 0;
            CompanyLon = 0;

            return true;
        } catch (Exception ex) {
            throw ex;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 目的地マーカーの表示（任意）
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public boolean DrawMarkerOptionalPoint(double lat, double lon)throws Exception {
        try {
            Bitmap iconImage;
            DPoint pos;
            AnnotationItem item;
            String[] annotationOption = new String[14];

            // 既存経路マーカーを消去する
            EraseMarkerSearchRoute();

            // 目的地マーカー表示
            iconImage = BitmapFactory.decodeResource(FActivity.getResources(), R.drawable.ic_map_maker_goal);
            iconImage = Bitmap.createBitmap(iconImage, 0, 0, iconImage.getWidth(), iconImage.getHeight(), null, true);
            FrgScheduleDetMap.GoalMarkerOverlay.setAnnotationImage(iconImage);

            pos = new DPoint(lon, lat);							// 任意緯度・経度
            item = new AnnotationItem("", pos, "");
            item.canShowCallout = false;

            // Empty strings, not nulls, fill the ID, name and parking slots; goal type "2" marks
            // an optional point.
            annotationOption[optItemType] = ITEMTYPE_GOAL_MARKER;
            annotationOption[optLocationId] = "";
            annotationOption[optLocationName] = "";
            annotationOption[optLocationLat] = Double.toString(lat);
            annotationOption[optLocationLon] = Double.toString(lon);
            annotationOption[optParkingLat] = "";
            annotationOption[optParkingLon] = "";
            annotationOption[optGoalType] = "2";
            item.option = annotationOption;

            FrgScheduleDetMap.GoalMarkerOverlay.addAnnotation(item);

            // 画面更新
            FrgScheduleDetMap.GoalMarkerOverlay.invalidate();

            // 選択状態を保持
            MapGoalTypeViewMode = "2";		// 任意選択状態
            LocationId = "";
            LocationLat = 0;
            LocationLon = 0;
            ParkingLat = 0;
            ParkingLon = 0;
            OptionalLat = lat;
            OptionalLon = lon;
            CompanyLat = 0;
            CompanyLon = 0;

            return true;
        } catch (Exception ex) {
            throw ex;
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 目的地マーカーの表示（本社）
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public boolean DrawMarkerCompanyPoint()throws Exception {
        try {
            Bitmap iconImage;
            DPoint pos;
            AnnotationItem item;
            String[] annotationOption = new String[14];

            // 既存経路マーカーを消去する
            EraseMarkerSearchRoute();

            // 目的地マーカー表示
            iconImage = BitmapFactory.decodeResource(FActivity.getResources(), R.drawable.ic_map_maker_goal);
            iconImage = Bitmap.createBitmap(iconImage, 0, 0, iconImage.getWidth(), iconImage.getHeight(), null, true);
            FrgScheduleDetMap.GoalMarkerOverlay.setAnnotationImage(iconImage);

            // The company position is read from settings on every call, because
            // DrawMarkerLocationPoint and DrawMarkerOptionalPoint zero the CompanyLat/CompanyLon
            // fields.
            double Lat = AppSettings.CompanyLat();
            double Lon = AppSettings.CompanyLon();

            pos = new DPoint(Lon, Lat);								// 本社緯度・経度
            item = new AnnotationItem("", pos, "");
            item.canShowCallout = false;

            annotationOption[optItemType] = ITEMTYPE_GOAL_MARKER;
            // Goal type "3" marks the company as the goal; no parking marker is drawn for it.
            annotationOption[optGoalType] = "3";
            annotationOption[optLocationId] = "";
            annotationOption[optLocationName] = "";
            annotationOption[optLocationLat] = String.valueOf(AppSettings.CompanyLat());
            annotationOption[optLocationLon] = String.valueOf(AppSettings.CompanyLon());
            annotationOption[optParkingLat] = "";
            annotationOption[optParkingLon] = "";
            item.option = annotationOption;

            FrgScheduleDetMap.GoalMarkerOverlay.addAnnotation(item);

            // 画面更新
            FrgScheduleDetMap.GoalMarkerOverlay.invalidate();

            // 選択状態を保持
            MapGoalTypeViewMode = "3";		// 本社選択状態
            LocationId = "";
            LocationLat = 0;
            LocationLon = 0;
            ParkingLat = 0;
            ParkingLon = 0;
            OptionalLat = 0;
            OptionalLon = 0;
            CompanyLat = Lat;
            CompanyLon = Lon;

            return true;
        } catch (Exception ex) {
            throw ex;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //	経路探索マーカー表示切替
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public boolean DrawMarkerSearchRouteVisible(boolean Visible)throws Exception{
        try {
            // One visibility value for all four route overlays, so goal markers and route lines
            // show or hide together; annotations and lines are kept, only their visibility
            // changes.
            int value;
            if (Visible) {
                value = View.VISIBLE;
            } else {
                value = View.INVISIBLE;
            }
            // These overlays are used without a null check, unlike EraseMarkerSearchRoute.
            FrgScheduleDetMap.GoalMarkerOverlay.setVisibility(value);
            FrgScheduleDetMap.ParkingMarkerOverlay.setVisibility(value);
            FrgScheduleDetMap.ToGoalRouteOverlay.setVisibility(value);
            FrgScheduleDetMap.ToParkingRouteOverlay.setVisibility(value);

            FrgScheduleDetMap.GoalMarkerOverlay.invalidate();
            FrgScheduleDetMap.ParkingMarkerOverlay.invalidate();
            FrgScheduleDetMap.ToGoalRouteOverlay.invalidate();
            FrgScheduleDetMap.ToParkingRouteOverlay.invalidate();

            return true;
        } catch (Exception ex) {
            throw ex;
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 経路探索マーカー非表示
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public boolean EraseMarkerSearchRoute()throws Exception{
        try {
            AnnotationItem[] annotations = null;

            // A missing goal overlay counts as success; the method always returns true unless an
            // exception is thrown.
            if (FrgScheduleDetMap.GoalMarkerOverlay == null){
                return true;
            }

            annotations = FrgScheduleDetMap.GoalMarkerOverlay.getAnnotations();

            for (AnnotationItem item : annotations) {
                FrgScheduleDetMap.GoalMarkerOverlay.removeAnnotation(item);
            }

            // Returns after removing the goal markers but before any redraw when the parking
            // overlay is missing.
            if (FrgScheduleDetMap.ParkingMarkerOverlay == null){
                return true;
            }

            annotations = FrgScheduleDetMap.ParkingMarkerOverlay.getAnnotations();

            for (AnnotationItem item : annotations) {
                FrgScheduleDetMap.ParkingMarkerOverlay.removeAnnotation(item);
            }

            // 画面更新
            FrgScheduleDetMap.GoalMarkerOverlay.invalidate();
            FrgScheduleDetMap.ParkingMarkerOverlay.invalidate();

            return true;
        } catch (Exception ex) {
            throw ex;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // アイコン(地点)非表示
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public boolean EraseIconLocation()throws Exception{
        try {
            AnnotationItem[] annotations = null;

            // Returns false only when the overlay is missing; an empty overlay still returns true.
            if (FrgScheduleDetMap.LocationPointOverlay == null){
                return false;
            }

            // Unlike the other erase methods, this one does not call invalidate after removing the
            // icons.
            annotations = FrgScheduleDetMap.LocationPointOverlay.getAnnotations();

            for (AnnotationItem item : annotations) {
                FrgScheduleDetMap.LocationPointOverlay.removeAnnotation(item);
            }

            return true;
        } catch (Exception ex) {
            throw ex;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 経路探索線非表示
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public boolean EraseRoute()throws Exception{
        try {
            // A null point list with colour 0 clears each route line.
            FrgScheduleDetMap.ToParkingRouteOverlay.setRoutePointList(null, 0);
            FrgScheduleDetMap.ToGoalRouteOverlay.setRoutePointList(null, 0);

            // 画面更新
            FrgScheduleDetMap.ToParkingRouteOverlay.invalidate();
            FrgScheduleDetMap.ToGoalRouteOverlay.invalidate();

            return true;
        } catch (Exception ex) {
            throw ex;
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // DB更新 mLocation
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public boolean UpdLocationPoint(String locationId, double lat, double lon)throws Exception{
        try {
            // One-item list for the web call; the same RequestData object is also passed to the
            // local update.
            List<SendLocation.RequestData> lstData = new ArrayList<SendLocation.RequestData>();
            SendLocation.RequestData tempData = new SendLocation.RequestData();

            // LocationIdType・LocationId
            tempData.LocationIdType = null;
            // Only the ID and the new coordinates carry values; every other field is null.
            tempData.LocationId = locationId;
            // LocationIdType
            tempData.LocationIdType = null;
            // LocationName
            tempData.LocationName = null;
            // LocationKana
            tempData.LocationKana = null;
            // ZipCode
            tempData.ZipCode = null;
            // Address1
            tempData.Address1 = null;
            // Address2
            tempData.Address2 = null;
            // TelNo
            tempData.TelNo = null;
            // MailAddress
            tempData.MailAddress = null;
            // UserName
            tempData.UserName = null;
            // Note
            tempData.Note = null;
            // Latitude
            tempData.Latitude = String.valueOf(lat);
            // Longitude
            tempData.Longitude = String.valueOf(lon);
            // ParkLatitude
            tempData.ParkLatitude = null;
            // ParkLongitude
            tempData.ParkLongitude = null;
            // RegistState
            tempData.RegistState = "2";
            lstData.add(tempData);

            // インスタンス生成
            SendLocation obj = new SendLocation(AppSettings.WebServiceUrl(), AppSettings.PlsKey());

            // 内部データ更新
            LOG.ProcessLog(TAG, "内部データ更新（地点位置）", "", "");
            // The local DB is written before the web call, so the local change stays even if the
            // call fails, throws or returns a non-zero ResultCode.
            obj.UpdateLocation(FActivity.getApplicationContext(), tempData);

            // プロセスログ（WEBサービス呼び出し）
            LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
            SendLocation.Response response = obj.Execute(lstData);

            // Only ResultCode "0" marks the data as sent; a null response or any other code leaves
            // it unsent, and the method still returns true.
            if (response != null && response.ResultCode.equals("0")){
                // 送信データの送信フラグを更新
                LOG.ProcessLog(TAG, "送信データ更新（地点位置）", "", "");
                obj.UpdateSent(FActivity.getApplicationContext(), lstData);
            }

            return true;
        } catch (Exception ex) {
            throw ex;
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // DB更新 mLocation
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public boolean UpdParkingPoint(String locationId, double parkLat, double parkLon)throws Exception{
        try {
            List<SendLocation.RequestData> lstData = new ArrayList<SendLocation.RequestData>();
            // Same flow as UpdLocationPoint, but it sends only the parking coordinates and leaves
            // Latitude and Longitude null.
            SendLocation.RequestData tempData = new SendLocation.RequestData();

            // LocationIdType・LocationId
            tempData.LocationIdType = null;
            tempData.LocationId = locationId;
            // LocationIdType
            tempData.LocationIdType = null;
            // LocationName
            tempData.LocationName = null;
            // LocationKana
            tempData.LocationKana = null;
            // ZipCode
            tempData.ZipCode = null;
            // Address1
            tempData.Address1 = null;
            // Address2
            tempData.Address2 = null;
            // TelNo
            tempData.TelNo = null;
            // MailAddress
            tempData.MailAddress = null;
            // UserName
            tempData.UserName = null;
            // Note
            tempData.Note = null;
            // Latitude
            tempData.Latitude = null;
            // Longitude
            tempData.Longitude = null;
            // ParkLatitude
            tempData.ParkLatitude = String.valueOf(parkLat);
            // ParkLongitude
            tempData.ParkLongitude = String.valueOf(parkLon);
            // RegistState
            tempData.RegistState = "3";
            lstData.add(tempData);

            // インスタンス生成
            SendLocation obj = new SendLocation(AppSettings.WebServiceUrl(), AppSettings.PlsKey());

            // 内部データ更新
            LOG.ProcessLog(TAG, "内部データ更新（駐車位置）", "", "");
            // Updates the parking columns locally before sending, with the same ordering and
            // failure behaviour as UpdLocationPoint.
            obj.UpdateParking(FActivity.getApplicationContext(), tempData);

            // プロセスログ（WEBサービス呼び出し）
            LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
            SendLocation.Response response = obj.Execute(lstData);

            // A successful result marks the row sent; otherwise the method still returns true and
            // the row stays unsent.
            if (response != null && response.ResultCode.equals("0")){
                // 送信データの送信フラグを更新
                LOG.ProcessLog(TAG, "送信データ更新（駐車位置）", "", "");
                obj.UpdateSent(FActivity.getApplicationContext(), lstData);
            }

            return true;
        } catch (Exception ex) {
            throw ex;
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 経路探索
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public boolean SearchRoute(double terminalLatitude, double terminalLongitude,
                               double goalLatitude, double goalLongitude,
                               String vehicleType,
                               ComMap.clsSearchRouteResult outResult)throws Exception{
        try {

            // 経路点情報
            String latStart = String.valueOf(terminalLatitude);
            String lonStart = String.valueOf(terminalLongitude);
            String latGoal = String.valueOf(goalLatitude);
            String lonGoal = String.valueOf(goalLongitude);
            // Longitude comes before latitude inside each Point; for example, start 35.68,139.76
            // and goal 35.0,135.0 give "Point(139.76 35.68),Point(135.0 35.0)".
            String routePoints = "Point(" + lonStart + " " + latStart + "),Point(" + lonGoal + " " + latGoal + ")";

            // 経路種別
            String drivingMethod = null;
            // vehicleType "1", "2" and "3" map to Car, Pedestrian and Bicycle; any other value
            // sends a null method, and a null vehicleType throws NullPointerException.
            if      (vehicleType.equals("1")){
                drivingMethod = "Car";
            }else if (vehicleType.equals("2")){
                drivingMethod = "Pedestrian";
            }else if (vehicleType.equals("3")){
                drivingMethod = "Bicycle";
            }

            // 高速道路利用有無
            String routeExclusion = null;
            // TollRoad setting "0" sends exclusion "1" and "1" sends "9"; any other value sends
            // null.
            if        (AppSettings.TollRoad().equals("0")) {
                routeExclusion = "1";
            } else if (AppSettings.TollRoad().equals("1")) {
                routeExclusion = "9";
            }

            // WebAPIを呼び出し
            SearchRoute obj = new SearchRoute(AppSettings.WebServiceUrl(), AppSettings.PlsKey());
            // The remaining arguments are fixed literals passed straight to the service.
            SearchRoute.Response resSearch = obj.Execute(
                      "Route" 										// 探索種別
                    , routePoints 									// 経路点情報
                    , drivingMethod 								// 経路種別
                    , "1" 											// ルートカラー種別
                    , routeExclusion								// 経路探索に使用しない道路の指定
                    , "5"											// 経路探索パターン
                    , "5"											// 有料道路コース選択
                    , "1"											// 徒歩で移動するルートを含むようにするかを指定
                    , "TokyoDatum"									// 測地系名称
                    , "0"											// 方向別通行規制データ属性
                    );
            // A null response returns false and leaves outResult untouched.
            if (resSearch == null){
                return false;
            }

            ArrayList<DPoint> alPointList = new ArrayList<DPoint>();
            // The list is attached before parsing, so the caller gets an empty list when the
            // response has no points.
            outResult.PointList = alPointList;

            // 経路データ（スペース区切りの座標）
            if (resSearch.oPointList != null){
                for (String oPointList : resSearch.oPointList) {
                    // Each entry is split at its first space: the text before it becomes DPoint's
                    // first argument and the rest its second. For example, "139.7 35.6" becomes
                    // DPoint(139.7, 35.6). An entry with no space makes substring throw and aborts
                    // the search.
                    String lat = oPointList.substring(0, oPointList.indexOf(" "));
                    String lon = oPointList.substring(oPointList.indexOf(" ") + 1);
                    DPoint dPoint = new DPoint(Double.parseDouble(lat), Double.parseDouble(lon));
                    alPointList.add(dPoint);
                }
            }

            // 所要時間
            double oTimeRequired = Double.parseDouble(resSearch.oTimeRequired);
            // 時
            int waru = (int) oTimeRequired / 60 / 60;
            // 分
            int amari = (int) (oTimeRequired % 3600) / 60;
            // Leftover seconds rounded half up: 3725.6 % 60 = 5.6 rounds to 6.
            BigDecimal BD = new BigDecimal(oTimeRequired % 60).setScale(0, BigDecimal.ROUND_HALF_UP);
            double amari60 = BD.doubleValue();
            // More than 30 leftover seconds round the minutes up: 3691 seconds gives 1 h 1 min
            // plus 31 s, so 1 h 2 min, while exactly 30 s stays at 1 min.
            if (amari60 > 30) amari++;
            // java.sql.Time holding hours and minutes with seconds 0; for 3725.6 seconds it is
            // 1:02:00.
            Time t = new Time(waru, amari, 0);
            outResult.TimeRequired = t;

            // 距離
            double Distance = Double.parseDouble(resSearch.oDistance);
            outResult.Distance = Distance;

            return true;
        } catch(Exception ex) {
            throw ex;
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //	isInRangeSearchRouteLatLon
    //  経路探索可能範囲内かどうか
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public boolean isInRangeSearchRouteLatLon(double lat, double lon) {
        // Strict comparisons, so a point exactly on any bound of the configured rectangle counts
        // as out of range.
        if (lat > AppSettings.SearchRouteLatitudeSouth() && lat < AppSettings.SearchRouteLatitudeNorth()) {

            if (lon > AppSettings.SearchRouteLongitudeWest() && lon < AppSettings.SearchRouteLongitudeEast()) {

                return true;
            }
        }
        return false;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 経路ラベル表示
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public boolean DrawRouteLabel(String Time, String Distance, Time Hour, double Kilo)throws Exception{
        try {
            // Returns true without drawing anything; none of its parameters are used.
            return true;
        } catch (Exception ex)
        {
            throw ex;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // ピン情報取得
    //////////////////////////////////////////////////////////////////////////////////////////////////
    private ArrayList<mLocation> _getLocationPoint(Context context, String locationId)throws Exception{
        // Returns every M_LOCATION row whose LocationId matches; the list is empty, not null, when
        // none match.
        SQLiteDatabase db = null;
        Cursor result = null;
        ArrayList<mLocation> listLocation = new ArrayList<mLocation>();

        try {
            // DB接続
            db = new ComSQLite(context).getReadableDatabase();

            // Select実行
            result = db.rawQuery(
                    "SELECT" +
                            "\n" +
                            "   LocationId" +
                            "\n" +
                            ",   LocationName" +
                            "\n" +
                            ",   LocationKana" +
                            "\n" +
                            ",   Latitude" +
                            "\n" +
                            ",   Longitude" +
                            "\n" +
                            ",   ParkLatitude" +
                            "\n" +
                            ",   ParkLongitude" +
                            "\n" +
                            "FROM" +
                            "\n" +
                            "    M_LOCATION" + "\n" +
                            "WHERE" + "\n" +
                            "    LocationId = ?;",
                    new String[]{locationId.trim()}
            );
            // moveToFirst returns false on an empty result, so the loop body never runs and the
            // empty list is returned.
            for (boolean isEOF = result.moveToFirst(); isEOF; isEOF = result.moveToNext()) {
                // 情報を取得
                mLocation data = new mLocation();

                // LocationId
                data.LocationId = result.getString(result.getColumnIndex("LocationId"));
                // LocationName
                data.LocationName = result.getString(result.getColumnIndex("LocationName"));
                // LocationKana
                data.LocationKana = result.getString(result.getColumnIndex("LocationKana"));
                // Latitude
                data.Latitude = Double.toString(result.getDouble(result.getColumnIndex("Latitude")));
                // Longitude
                data.Longitude = Double.toString(result.getDouble(result.getColumnIndex("Longitude")));
                // ParkLatitude
                data.ParkLatitude = Double.toString(result.getDouble(result.getColumnIndex("ParkLatitude")));
                // ParkLongitude
                data.ParkLongitude = Double.toString(result.getDouble(result.getColumnIndex("ParkLongitude")));

                listLocation.add(data);
            }

            return listLocation;
        } catch (Exception ex) {
            throw ex;
        } finally {
            // The database is closed before the cursor in finally, and this runs on both the
            // return path and the throw path.
            if (db != null && db.isOpen()){
                db.close();
            }
            if (result != null && result.isClosed() == false){
                result.close();
            }
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // ピン情報取得（全件）
    //////////////////////////////////////////////////////////////////////////////////////////////////
    private ArrayList<mLocation> _getLocationAll(Context context)throws Exception{
        // Same column mapping as _getLocationPoint, but with no WHERE clause, so it returns every
        // M_LOCATION row.
        SQLiteDatabase db = null;
        Cursor result = null;
        ArrayList<mLocation> listLocation = new ArrayList<mLocation>();

        try {
            // DB接続
            db = new ComSQLite(context).getReadableDatabase();

            // Select実行
            result = db.rawQuery(
                    "SELECT" +
                            "\n" +
                            "   LocationId" +
                            "\n" +
                            ",   LocationName" +
                            "\n" +
                            ",   LocationKana" +
                            "\n" +
                            ",   Latitude" +
                            "\n" +
                            ",   Longitude" +
                            "\n" +
                            ",   ParkLatitude" +
                            "\n" +
                            ",   ParkLongitude" +
                            "\n" +
                            "FROM" +
                            "\n" +
                            "    M_LOCATION;",
                    new String[]{}
            );
            // Each row becomes one mLocation, in the order SQLite returns them, since the query
            // has no ORDER BY.
            for (boolean isEOF = result.moveToFirst(); isEOF; isEOF = result.moveToNext()) {
                // 情報を取得
                mLocation data = new mLocation();

                // LocationId
                data.LocationId = result.getString(result.getColumnIndex("LocationId"));
                // LocationName
                data.LocationName = result.getString(result.getColumnIndex("LocationName"));
                // LocationKana
                data.LocationKana = result.getString(result.getColumnIndex("LocationKana"));
                // Latitude
                data.Latitude = Double.toString(result.getDouble(result.getColumnIndex("Latitude")));
                // Longitude
                data.Longitude = Double.toString(result.getDouble(result.getColumnIndex("Longitude")));
                // ParkLatitude
                data.ParkLatitude = Double.toString(result.getDouble(result.getColumnIndex("ParkLatitude")));
                // ParkLongitude
                data.ParkLongitude = Double.toString(result.getDouble(result.getColumnIndex("ParkLongitude")));

                listLocation.add(data);
            }

            return listLocation;
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (db != null && db.isOpen()){
                db.close();
            }
            if (result != null && result.isClosed() == false){
                result.close();
            }
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 写真情報取得
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public List<tPhoto> _getPhotoList(Context context)throws Exception{
        // Reads all T_PHOTO rows ordered by PhotoId and fills only the ID and the two coordinates
        // of each.
        SQLiteDatabase db = null;
        Cursor result = null;
        List<tPhoto> lstData = new ArrayList<tPhoto>();

        try {
            // DB接続
            db = new ComSQLite(context).getReadableDatabase();

            // Select実行
            result = db.rawQuery(	"SELECT * FROM T_PHOTO ORDER BY PhotoId;",new String[]{}	);
            for (boolean isEOF = result.moveToFirst(); isEOF; isEOF = result.moveToNext()) {
                // 情報を取得
                tPhoto data = new tPhoto();

                // PhotoId
                data.PhotoId = result.getString(result.getColumnIndex("PhotoId"));
                // Latitude
                data.Latitude = result.getDouble(result.getColumnIndex("Latitude"));
                // Longitude
                data.Longitude = result.getDouble(result.getColumnIndex("Longitude"));

                lstData.add(data);
            }

            // Empty when the table has no rows; DrawIconPhotoPoint relies on that to return false.
            return lstData;
        } catch (Exception ex) {
            throw ex;
        } finally {
            // Same cleanup order as the location queries, run whether the query succeeds or
            // throws.
            if (db != null && db.isOpen()){
                db.close();
            }
            if (result != null && result.isClosed() == false){
                result.close();
            }
        }

    }

}
