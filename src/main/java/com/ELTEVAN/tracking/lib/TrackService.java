/*
 * Base service that receives locations from a subclass through locationChanged, filters them by
 * provider priority and fans them out to listeners. A location whose implied speed reaches a
 * configured limit is flagged for correction. Clients reach the service through the ITrackService
 * binder returned by onBind, and start and stop forward to the subclass hooks under a lock so each
 * runs once per state change. The last accepted location and its receipt time are shared between
 * the binder calls and locationChanged. A corrected location keeps the previous coordinates and is
 * not stored as the last one. Update listeners get every accepted location, while single listeners
 * are notified once and then cleared.
 */
package com.ELTEVAN.tracking.lib;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 位置取得サービス基底クラス
 */
public abstract class TrackService extends Service {
    // タグバリュー
    private static final String TAG = "TrackService";

    /**
     * Lock that serialises start and stop, so the subclass hooks never run concurrently or twice
     * for the same state change.
     */
    private final Object mSync = new Object();
    /**
     * Volatile so the unlocked first check in start and stop sees the latest value; the second
     * check inside mSync is the one that decides.
     */
    private volatile boolean mStarted;
    private final IDMap<ITrackListener> mListeners = new IDMap<>();
    private final Map<String, Integer> mProviderPriorities = new HashMap<>();
    /**
     * One-shot listeners, guarded by their own monitor and emptied after each delivery in
     * setLastLocation.
     */
    private final List<ITrackListener> mSingleListeners = new ArrayList<>();
    private final ITrackService.Stub mBinder = new ITrackService.Stub() {
        @Override
        public void start() throws RemoteException {
            if (mStarted)
                return;

            synchronized (mSync) {
                if (mStarted)
                    return;

                TrackService.this.start();

                AppSettings aset = new AppSettings(TrackService.this.getApplicationContext());
                // Correction is suppressed until the current time plus the configured
                // PositionCorrection_Time; locationChanged compares against this moment.
                mStartPositionCorrectionTime =  ComOther.TimeAdd(ComOther.toDate(ComOther.getNowDateTimeMils()),aset.PositionCorrection_Time()).getTime();

                // Set only after the subclass hook and the correction time succeed, so an
                // exception leaves the service stopped and a later start tries again.
                mStarted = true;
            }
        }

        @Override
        public void stop() throws RemoteException {
            if (!mStarted)
                return;

            synchronized (mSync) {
                if (!mStarted)
                    return;

                TrackService.this.stop();

                mStarted = false;
            }
        }

        @Override
        public void requestUpdates(ID id, ITrackListener listener) throws RemoteException {
            mListeners.add(id, listener);
        }

        @Override
        public void requestSingle(ITrackListener listener) throws RemoteException {
            synchronized (mSingleListeners) {
                mSingleListeners.add(listener);
            }
        }

        @Override
        public void removeUpdates(ID id) throws RemoteException {
            mListeners.remove(id);
        }

        @Override
        public void setMinSpanMillis(long millis) throws RemoteException {
            Log.v(TAG, "setMinSpanMillis:millis=" + millis);
            mMinMillis = millis;
        }

        @Override
        public void setMinDistanceMeter(float distance) throws RemoteException {
            mMinMeter = distance;
        }

        @Override
        public Location getLastKnownLocation() throws RemoteException {
            return mLastLocation;
        }

        @Override
        public void removeRequestSingleListener() throws RemoteException {
            synchronized (mSingleListeners) {
                mSingleListeners.clear();
            }
        }

        @Override
        public long getMinSpanMillis() throws RemoteException {
            // Unset values read as 0 rather than null, because the interface returns primitives.
            return mMinMillis != null ? mMinMillis : 0;
        }

        @Override
        public float getMinDistanceMeter() throws RemoteException {
            return mMinMeter != null ? mMinMeter : 0;
        }
    };
    /**
     * Time when mLastLocation was accepted, taken from the current clock rather than the fix's own
     * timestamp; it starts the interval used for the speed check.
     */
    private long mLastLocatoinTime;
    private Location mLastLocation;
    /**
     * Stays 0 until start runs, so before then the time check in locationChanged always passes.
     */
    private long mStartPositionCorrectionTime;
    private Long mMinMillis;
    private Float mMinMeter;

    /**
     * コンストラクタ
     */
    public TrackService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onBind, so the subclass fills the priority map before any client
        // can start tracking.
        setProviderPriorities(mProviderPriorities);
    }

    @Override
    final public IBinder onBind(Intent intent) {
        LOG.ProcessLog(TAG,"位置取得サービス","","接続　action=" + intent.getAction());
        // Every client receives the same binder instance.
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        LOG.ProcessLog(TAG,"位置取得サービス","","再接続　action=" + intent.getAction());
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LOG.ProcessLog(TAG,"位置取得サービス","","切断　action=" + intent.getAction());
        // Returning false means the system does not call onRebind when clients bind again.
        return false;
    }

    final protected void locationChanged(Location location) {
        Location lastKnownLocation = mLastLocation;
        // Drops a location whose provider ranks below the last accepted one, while equal rank
        // passes. For example, if the last location came from a provider mapped to 2 and the new
        // one from a provider mapped to 1, the new one is ignored.
        if ((lastKnownLocation != null) && (priority(lastKnownLocation) > priority(location))) {
            return;
        }

        //----------------------------------------------------------
        //補正処理
        //----------------------------------------------------------
        long  locationDt = 0;
        boolean PositionCorrectionFlg = false;
        //----------------------------------------------------------
        //現在日時
        locationDt = ComOther.toDate(ComOther.getNowDateTimeMils()).getTime();
        //----------------------------------------------------------
        if( (mLastLocation!=null) && (location!=null)){
            //----------------------------------------------------------
            //直線距離計算
            //----------------------------------------------------------
            double distanceKm = getStraightLineDistance(mLastLocation.getLatitude(),mLastLocation.getLongitude(),
                                                            location.getLatitude() ,location.getLongitude()) /1000.0; //km
            //----------------------------------------------------------
            //スピード計算
            //----------------------------------------------------------
            double speed = 0;
            // Zero distance skips the speed check entirely, so identical positions, or positions
            // at (0,0), are never corrected.
            if(distanceKm != 0 ){
                //----------------------------------------------------------
                //ミリセカンド => 秒
                double sec = ((locationDt - mLastLocatoinTime) / 1000.0);
                double hours = sec / 3600;

                // Example: 0.5 km covered 30 000 ms after the last accepted fix gives 30 s,
                // 0.00833 h and 60 km/h. With a configured limit of 50, that location is
                // corrected.
                speed = distanceKm / hours;
                //----------------------------------------------------------
                //補正時間を過ぎていれば
                //----------------------------------------------------------
                if( mStartPositionCorrectionTime <=  ComOther.toDate(ComOther.getNowDateTimeMils()).getTime()){
                    //----------------------------------------------------------
                    //スピードオーバーチェック
                    //----------------------------------------------------------
                    AppSettings aset = new AppSettings(this.getApplicationContext());

                    // Compares in km/h as computed above; a speed exactly equal to the limit also
                    // triggers correction.
                    if(Double.valueOf(aset.PositionCorrection_Speed()) <= speed ){
                        //スピードオーバーなので位置補正
                        PositionCorrectionFlg = true;
                    }
                }
            }
        }
        // Runs before the listener loop, so update listeners receive the location already
        // corrected.
        setLastLocation(location, locationDt, PositionCorrectionFlg);

        for (IDEntry<ITrackListener> entry : mListeners) {
            try {
                // A RemoteException is logged and that listener's registration is removed by its
                // id.
                entry.value.onLocationChangedUnConditional(location);
            } catch (RemoteException e) {
                LOG.ErrorLog(TAG,"位置取得サービス",e);
                mListeners.remove(entry.id);
            }
        }
    }


    /**
     * Ranks a location by its provider's entry in mProviderPriorities; unknown providers get the
     * lowest possible rank, so they never displace a ranked last location.
     */
    private int priority(Location location) {
        Integer priority = mProviderPriorities.get(location.getProvider());
        return priority != null ? priority : Integer.MIN_VALUE;
    }

    protected abstract void setProviderPriorities(Map<String, Integer> priorities);

    protected abstract void start();

    protected abstract void stop();

    /**
     * 位置情報設定
     * @param location          位置情報
     * @param locatoinTime      位置情報時刻
     * @param PositionCorrectionFlg 位置補正 true:補正 false:未補正
     */
    private void setLastLocation(Location location,long locatoinTime,boolean PositionCorrectionFlg){
        LOG.ProcessLog(TAG,"位置取得サービス","","最終位置："
                                        + "latitude="               + location.getLatitude()
                                        +", longitude="             + location.getLongitude()
                                        +", accuracy="              + location.getAccuracy()
                                        +", provider="              + location.getProvider()
                                        +", speed="                 + location.getSpeed()
                                        +", locationDt="            + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(location.getTime())
        );
        //----------------------------------------------------------
        //補正処理
        if (!PositionCorrectionFlg) {
            // Only uncorrected locations become the reference for the next distance and speed
            // check, so a run of too-fast fixes is all measured from the same last good position.
            mLastLocation = location;
            mLastLocatoinTime = locatoinTime;
        }else{
            //補正
            location.setProvider(location.getProvider() + " CORRECTION");
            // Mutates the caller's Location: the provider gets " CORRECTION" appended and the
            // coordinates are replaced with the last accepted ones. mLastLocation is non-null here
            // because correction is only flagged when it exists.
            location.setLatitude(mLastLocation.getLatitude());
            location.setLongitude(mLastLocation.getLongitude());
        }
        // Single listeners get this location once, corrected or not; a failure is only logged, and
        // the whole list is cleared afterwards.
        if (mSingleListeners.size() > 0) {
            synchronized (mSingleListeners) {
                for (ITrackListener trackListener : mSingleListeners) {
                    try {
                        trackListener.onLocationChanged(location);
                    } catch (RemoteException e) {
                        LOG.ErrorLog(TAG,"位置取得サービス",e);
                    }
                }
                mSingleListeners.clear();
            }
        }
    }
    /**
     * 直線距離計算
     * @param dGpsBeforLat 最終位置の緯度
     * @param dGpsBeforLng 最終位置の経度
     * @param dGpsLat      対象位置の緯度
     * @param dGpsLng      対象位置の経度
     * @return 距離(m)
     */
    private double getStraightLineDistance(double dGpsBeforLat,double dGpsBeforLng,
                                            double dGpsLat ,double dGpsLng){
        //----------------------------------------
        //小数点第6位に調整
        dGpsBeforLat = Math.round(dGpsBeforLat * 1000000) / 1000000.0;
        dGpsBeforLng = Math.round(dGpsBeforLng * 1000000) / 1000000.0;
        dGpsLat      = Math.round(dGpsLat      * 1000000) / 1000000.0;
        dGpsLng      = Math.round(dGpsLng      * 1000000) / 1000000.0;
        //----------------------------------------
        if(    (dGpsBeforLat == dGpsLat)
            && (dGpsBeforLng == dGpsLng)
        ){//緯度、経度ともに同じ数値の場合
            // Because coordinates are rounded to six decimal places first, points that differ by
            // less than about 0.000001 degree in both coordinates count as the same and yield 0.
            return 0;
        }
        // A (0,0) coordinate on either side yields 0, so such a point never produces a distance or
        // a speed.
        if(    (dGpsBeforLat == 0) && (dGpsBeforLng == 0)){//最終位置情報:緯度、経度がゼロの場合
            return 0;
        }
        if(    (dGpsLat      == 0) && (dGpsLng      == 0)){//対象のGPS位置情報:緯度、経度がゼロの場合
            return 0;
        }

        //----------------------------------------
        //緯度の平均値を求める
        double m_RadLatAVE = (dGpsBeforLat + dGpsLat) / 2 * Math.PI / 180;
        //緯度差
        double m_RadLat = (dGpsBeforLat - dGpsLat) * Math.PI / 180;
        //経度差
        double m_RadLon = (dGpsBeforLng - dGpsLng) * Math.PI / 180;
        //----------------------------------------
        //楕円体による近似計算
        //測地系:世界測地系
        // 赤道半径(長半径)
        double m_a = 6378137.0;
        // 第一離心率の二乗
        double m_E2 = 0.00669437999019758;

        //計算用
        double m_W = Math.sqrt(1 - m_E2 * Math.sin(m_RadLatAVE) * Math.sin(m_RadLatAVE));
        //子午線曲線半径 (分子は 長半径 * (1 - 第一離心率の二乗))
        double m_M = 6335439.32729246 / (m_W * m_W * m_W);
        //卯酉線曲線半径
        double m_N = m_a / m_W;

        //東西方向（経度）
        double numeric4 = m_RadLon * m_N * Math.cos(m_RadLatAVE);
        // 南北方向（緯度）
        double numeric5 = m_RadLat * m_M;
        // Ellipsoid plane approximation: the east-west leg is the longitude difference times N
        // times cos(mean latitude), the north-south leg is the latitude difference times M, and
        // Pythagoras combines them into metres. Example: 0.001° of latitude at the equator is
        // 1.745e-5 rad × 6 335 439 m, about 110.6 m.
        return Math.sqrt((numeric4 * numeric4) + (numeric5 * numeric5));
    }

}
