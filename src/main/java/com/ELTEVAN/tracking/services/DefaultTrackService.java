/*
 * Runs a location-tracking service on top of the fused location provider. The client is created in
 * onCreate. start asks for high-accuracy updates every 5 seconds when fine or coarse location
 * permission is held, and each result is logged and then passed to the base class through
 * locationChanged. stop removes that same callback, and onDestroy calls it so that updates end
 * with the service. setProviderPriorities fills the map the base class passes in, with network 1,
 * GPS 2 and the fused provider 3.
 */
package com.ELTEVAN.tracking.services;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;

import com.ELTEVAN.tracking.lib.TrackService;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

/**
 * 位置取得サービス
 */
public class DefaultTrackService extends TrackService {

    /**
     * サービス名
     */
    public static final String SERVICE_NAME = DefaultTrackService.class.getName();

    private static final String TAG = DefaultTrackService.class.getSimpleName();

    private static final String FUSED_PROVIDER = "fused";

    private static final int MIN_TIME_MILLIS = 5000;
    /**
     * One shared request with a 5000 ms interval at high-accuracy priority; it is public and
     * static, so every start call reuses this single instance.
     */
    public static final LocationRequest LOCATION_REQUEST =
        LocationRequest.create()
            .setInterval(5000) // 5秒
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    /**
     * Assigned in onCreate; start and stop dereference it, so neither may run before onCreate.
     */
    private FusedLocationProviderClient client;

    @Override
    public void onCreate() {
        super.onCreate();

        client = LocationServices.getFusedLocationProviderClient(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LOG.ProcessLog(TAG, "位置取得サービス", "", "サービス破棄");
        // Removes the callback so no further locations reach a service that is being destroyed.
        stop();
    }

    /**
     * Callbacks are delivered through the looper of the thread that calls start.
     */
    @Override
    protected void start() {
        // ロケーションの取得を開始する
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            LOG.ProcessLog(TAG, "位置取得サービス", "", "パーミッションがないため中止");
            return;
        }
        client.requestLocationUpdates(LOCATION_REQUEST, locationCallback, Looper.myLooper());
    }

    @Override
    protected void stop() {
        LOG.ProcessLog(TAG, "位置取得サービス", "", "Locationマネージャー　位置取得停止");
        client.removeLocationUpdates(locationCallback);
    }

    /**
     * Only the newest location of each result batch is used; its fix time is formatted to the
     * millisecond for the log before the location is forwarded.
     */
    private final LocationCallback locationCallback =
        new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location location = locationResult.getLastLocation();
            LOG.ProcessLog(TAG, "位置取得サービス", "", "現在位置：" +
                    "latitude=" + location.getLatitude() +
                    ", longitude=" + location.getLongitude() +
                    ", accuracy=" + location.getAccuracy() +
                    ", provider=" + location.getProvider() +
                    ", speed=" + location.getSpeed() +
                    ", locationDt=" + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.JAPAN)
                    .format(location.getTime()));
            // 位置情報更新イベントの発行
            locationChanged(location);
        }
    };

    /**
     * FUSED_PROVIDER supplies the fused provider's name as a plain string, next to the two
     * LocationManager constants.
     */
    @Override
    protected void setProviderPriorities(Map<String, Integer> providerPriorities) {
        providerPriorities.put(LocationManager.NETWORK_PROVIDER, 1);
        providerPriorities.put(LocationManager.GPS_PROVIDER, 2);
        providerPriorities.put(FUSED_PROVIDER, 3);
    }
}
