/*
 * Shows the device's current position as a single annotation on the map, driven by Android
 * location updates. setOnLocation(true) hands the stored image to the parent overlay and registers
 * for updates on every enabled provider. Each fix then reaches onLocationChanged, which creates
 * the annotation on the first fix, moves it on later ones and notifies the listener.
 * setOnLocation(false) or destroy unregisters and removes the annotation, so the next fix starts a
 * fresh one. While tracking is on, setBaseMap replays the last known fix so the position matches
 * the new map's coordinate system.
 */
package caldavo.devcomponent.ga_android.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import javax.security.auth.DestroyFailedException;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.tile.BaseMap;
import caldavo.devcomponent.ga_android.utility.CoordinateConverter;
import caldavo.devcomponent.ga_android.utility.DPoint;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;

/**
 * ユーザが設定したマップの現在位置にアノテーションを表示するためクラスです。<br>
 * this class is Annotation at user location map.<br>
 */
public class LocationOverlay extends AnnotationOverlay
        implements LocationListener {

    /**
     * 位置更新リスナインターフェース<br>
     * Listener for location update events.<br>
     */
    public interface LocationOverlayListener extends AnnotationOverlayListener {
        /**
         * 動的に位置が更新されるイベントです。<br>
         * event of updating location for dynamic.<br>
         *
         * @param location 位置 [in]:location
         */
        public void updateLocation(Location location);
    }

    /**
     * ON:viewをオンして現在位置を取得する。<br>
     * OFF:viewをオフして現在位置を取得しない(デフォルト)<br>
     */
    private boolean onLocation = false;
    /**
     * ロケーションマネージャ<br>
     */
    private LocationManager locationManager = null;
    /**
     * ユーザアノテーション情報<br>
     */
    private AnnotationItem _userLocation = null;
    /**
     * イベントをハンドリングするリスナー<br>
     */
    private LocationOverlay.LocationOverlayListener locationListener = null;
    /**
     * アノテーション表示の際に利用するイメージ<br>
     */
    private Bitmap locationImage = null;
    /**
     * callout:吹き出しオンオフ<br>
     */
    private boolean canShowCallout = true;

    /**
     * コンストラクタ<br>
     * constructor.<br>
     *
     * @param context コンテキスト<br>
     * @throws GAException コンストラクタを構築できなかった場合<br>
     */
    public LocationOverlay(Context context) throws GAException {
        super(context);
        // Obtained once here; while this is null, setOnLocation only stores the flag.
        locationManager = (LocationManager) getContext().getSystemService(
                Context.LOCATION_SERVICE);
    }

    /**
     * このオーバーレイが所属するベースマップです。<br>
     * This is base map that overlay is belong.<br>
     *
     * @param baseMap ベースマップ<br>
     */
    @Override
    public void setBaseMap(BaseMap baseMap) {
        super.setBaseMap(baseMap);
        Location location = null;
        // Replays only when tracking is on and an annotation already exists, so the first
        // annotation always comes from a live fix rather than a cached one.
        if (onLocation && _userLocation != null && this.baseMap != null) {

            // Takes the cached fix of the first enabled provider that has one, in the order
            // getProviders returns them; if no provider has a fix, nothing is replayed.
            for (String provider : locationManager.getProviders(true)) {
                location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    break;
                }
            }
            if (location != null) {
                onLocationChanged(location);
            }
        }
    }

    /**
     * リスナーを設定します。<br>
     * set listener.<br>
     *
     * @param locationListener リスナー
     */
    public void setLocationOverlayListener(
            LocationOverlay.LocationOverlayListener locationListener) {
        this.locationListener = locationListener;
    }

    /**
     * ON:viewをオンして現在位置を取得する。<br>
     * OFF:viewをオフして現在位置を取得しない<br>
     *
     * @param onLocation ON/OFF<br>
     */
    public void setOnLocation(boolean onLocation) {
        this.onLocation = onLocation;
        if (locationManager != null) {
            if (this.onLocation) {
                try {
                    // The parent receives a new ARGB_8888 bitmap drawn from locationImage, not
                    // locationImage itself, so locationImage stays available for a later call with
                    // true and is recycled only in destroy.
                    if (locationImage != null) {
                        Bitmap bitmap = Bitmap.createBitmap(
                                locationImage.getWidth(), locationImage.getHeight(),
                                Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        canvas.drawBitmap(locationImage, 0, 0, null);
                        super.setAnnotationImage(bitmap);
                    }
                    startUserLocation();
                } catch (OutOfMemoryError e) {
                    // If the copy runs out of memory, startUserLocation is skipped too, so no
                    // updates are registered by this call.
                    System.gc();
                }
            } else {
                // Turning off clears the drawn image, drops the parent's image and unregisters, in
                // that order.
                clearImage();
                super.setAnnotationImage(null);
                stopUserLocation();
            }
        }
    }

    /**
     * アノテーションに描画するビットマップを指定します。<br>
     * specify bitmap drawing on annotation.<br>
     *
     * @param image イメージ
     */
    @Override
    public void setAnnotationImage(Bitmap image) {
        // Only stores the image; it takes effect at the next setOnLocation(true), which passes a
        // copy to the parent.
        this.locationImage = image;
    }

    /**
     * 吹き出し表示オンオフ<br>
     * trun on/off to callout.<br>
     *
     * @param state 吹き出し表示可否
     */
    public void canShowUserLocationCallout(boolean state) {
        // Kept in the field so an annotation created on a later fix gets the same setting.
        canShowCallout = state;
        if (_userLocation != null) {
            _userLocation.canShowCallout = canShowCallout;
            // Turning callouts off also clears the highlight and redraws, so an open callout
            // disappears at once.
            if (!_userLocation.canShowCallout) {
                _userLocation.setHighlighted(false);
                invalidate();
            }
        }
    }

    /**
     * View位置表示の開始<br>
     * start to view location.<br>
     */
    private void startUserLocation() {
        setVisibility(VISIBLE);
        for (String provider : locationManager.getProviders(true)) {
            // minTime 0 and minDistance 0 ask each enabled provider for every update; all
            // registrations use this object, so the single removeUpdates(this) in stopUserLocation
            // cancels them all.
            locationManager.requestLocationUpdates(provider, 0, 0, this);
        }
    }

    /**
     * View位置表示の終了<br>
     * stop to view location.<br>
     */
    private void stopUserLocation() {
        locationManager.removeUpdates(this);
        if (_userLocation != null) {
            try {
                removeAnnotation(_userLocation);
                // The callout layout is a child view only while highlighted, so it is removed only
                // in that case.
                if (_userLocation.getHighlighted()) {
                    removeView(_userLocation.getAnnotationLayout());
                }
                _userLocation.setHighlighted(false);
            } catch (GAException e) {
                e.printStackTrace();
            }
        }
        // Cleared even when removal throws, so the next fix builds a new annotation.
        _userLocation = null;
        invalidate();
    }

    /**
     * ロケーションに変更があった時に呼び出されるイベントです。<br>
     * event of updating location for dynamic.<br>
     *
     * @param location 位置 [in]:位置
     */

    public void onLocationChanged(Location location) {

        if (_userLocation == null) {
            // First fix only: the annotation starts with longitude as x and latitude as y under a
            // fixed title, and takes the current callout setting.
            _userLocation = new AnnotationItem("現在地", new DPoint(
                    location.getLongitude(), location.getLatitude()), null);
            _userLocation.canShowCallout = canShowCallout;
            try {
                addAnnotation(_userLocation);
            } catch (GAException e) {
                e.printStackTrace();
            }
        }
        // Later fixes move the annotation only while a base map is set; the point object is
        // updated in place rather than replaced.
        if (this.baseMap != null) {
            int srid = this.baseMap.getSrid();
            // For SRIDs 30161 to 30179 inclusive, the fix is converted from the Japan geodetic
            // datum to the Tokyo datum before it is stored; every other SRID stores the raw
            // longitude and latitude.
            if (30161 <= srid && srid <= 30179) {
                DPoint gpsTokyo = CoordinateConverter.bl2bl(location.getLongitude(), location.getLatitude(), GeoAccessEnum.GeodeticDatum.Japan, GeoAccessEnum.GeodeticDatum.Tokyo);
                _userLocation.getPoint().x = gpsTokyo.x;
                _userLocation.getPoint().y = gpsTokyo.y;
            } else {
                _userLocation.getPoint().x = location.getLongitude();
                _userLocation.getPoint().y = location.getLatitude();
            }
        }
        invalidate();

        // The listener gets the raw Location, not the converted point.
        if (locationListener != null) {
            locationListener.updateLocation(location);
        }
    }

    /*
     * (非 Javadoc) 状態変化<br>
     * @see android.location.LocationListener#onStatusChanged(java.lang.String,
     * int, android.os.Bundle)
     */
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /*
     * (非 Javadoc) Provider有効時<br>
     * @see
     * android.location.LocationListener#onProviderEnabled(java.lang.String)
     */
    public void onProviderEnabled(String provider) {
    }

    /*
     * (非 Javadoc) Provider無効時<br>
     * @see
     * android.location.LocationListener#onProviderDisabled(java.lang.String)
     */
    public void onProviderDisabled(String provider) {
    }

    /**
     * メモリの解放<br>
     * release memory.<br>
     */
    @Override
    public void destroy() throws DestroyFailedException {

        // Recycled before stopUserLocation and the parent's destroy; nulling it means a later
        // setOnLocation(true) skips the image copy.
        if (locationImage != null) {
            locationImage.recycle();
        }
        locationImage = null;

        stopUserLocation();

        super.destroy();
    }

}
