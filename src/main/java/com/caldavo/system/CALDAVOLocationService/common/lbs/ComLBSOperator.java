/*
 * Wraps a single shared LbsTrackingManager connection for the app. bindLbsService connects and,
 * once the callback supplies the manager, stores it in the static mTracking and configures the
 * interval, tracking, sending and listeners. Most other methods check mTracking first, so they do
 * nothing or return empty before the connection is made or after unbindLbsService clears it.
 * Library location updates pass through mTrackListener to the registered
 * OnLocationChangedListener, and center pushes pass through mCenterPushListener to the
 * OnCenterPushListener. getLastLocation polls the manager for a fix, converts it with wgs2tokyo
 * and fills a DeviceLocation.
 */
package com.caldavo.system.CALDAVOLocationService.common.lbs;

import android.content.Context;
import android.location.Location;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.ELTEVAN.tracking.lib.CenterPushListener;
import com.ELTEVAN.tracking.lib.CenterPushMessage;
import com.ELTEVAN.tracking.lib.DeviceLocation;
import com.ELTEVAN.tracking.lib.LbsTrackingManager;
import com.ELTEVAN.tracking.lib.TrackListener;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.coordconverter.ComCoordConverter;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.location.OnLocationChangedListener;

import java.util.OptionalInt;

/**
 * 共通部品LBS操作
 *
 */
public class ComLBSOperator {
    private static final String TAG = ComLBSOperator.class.getSimpleName();

    // インターフェースを外部に見せる
    public interface OnCenterPushListener {
        // センタープッシュを受信した際、呼び出すイベント
        void onCenterpush(String centerPushId, String contents);
    }

    // 変数
    // singleton
    private static ComLBSOperator instance = new ComLBSOperator();

    // LbsTracking
    private static LbsTrackingManager mTracking;

    // 座標変換
    private ComCoordConverter CoordConverter = new ComCoordConverter();

    // センタープッシュイベント
    private OnCenterPushListener listener = null;
    // 位置情報変更リスナ
    private OnLocationChangedListener locationListener = null;
    // コンテキスト
    private Context context = null;

    // 設定情報
    private AppSettings AppSettings = null;

    /**
     * @return ComLBSOperatorのインスタンス
     */
    public static ComLBSOperator getInstance() {
        return instance;
    }

    /**
     * LBSサービスとの接続（Bind）
     *
     * @param activity           コンテキスト
     * @param mainView           メインViewのインスタンス
     * @param iLbsAuthKey        最新の認証コード
     * @param iPointSendInterval 位置情報送信の間隔
     */
    public void bindLbsService(final Context activity, FragmentActivity mainView, String iLbsAuthKey, final int iPointSendInterval) {
        LOG.ProcessLog(TAG, "LBSサービスの接続（Bind）", "", "");
        // コンテキストの保持
        context = activity;

        // mTracking is assigned only inside this callback, so until it runs the guarded methods
        // below are no-ops.
        LbsTrackingManager.connect(activity, iLbsAuthKey, new LbsTrackingManager.ConnectCallback() {

            @Override
            public void onConnected(LbsTrackingManager tracking) {
                LOG.FunctionLog(TAG, "LBSサービス接続（Bind）確立イベント", "", "start");

                AppSettings = new AppSettings(activity);

                mTracking = tracking;

                // 定期位置送信間隔をセット
                LOG.ProcessLog(TAG, "定期位置間隔をセット", "", "PLS->LBS set interval = " + iPointSendInterval);
                // The interval is applied before tracking is switched on, so tracking starts with
                // the requested interval.
                mTracking.setTrackInterval(iPointSendInterval);
                mTracking.setTrackingEnabled(true);

                // Lbs位置取得結果受領
                mTracking.setTrackListener(mTrackListener);
                mTracking.setSendTracking(true);
                mTracking.addListener(iLbsAuthKey);
                mTracking.setCenterPushListener(mCenterPushListener);

                LOG.FunctionLog(TAG, "LBSサービス接続（Bind）確立イベント", "", "end");
            }
        });
    }

    /**
     * LBSサービスとの切断
     */
    public void unbindLbsService() {
        // Teardown order: stop sending, stop tracking, detach the push listener, then disconnect.
        // A RuntimeException is logged and rethrown, and if it happens before the last step
        // mTracking keeps its old value.
        try {
            // 接続されていたら切断
            if (mTracking != null) {
                // 送信処理を止める
                LOG.ProcessLog(TAG, "定期位置送信の終了", "", "");
                Log.v(TAG, "定期位置送信の終了");
                mTracking.setSendTracking(false);

                // 位置取得処理を止める
                LOG.ProcessLog(TAG, "位置取得の終了", "", "");
                Log.v(TAG, "位置取得の終了");
                mTracking.setTrackingEnabled(false);

                // センタープッシュ受信のリスナを止める
                LOG.ProcessLog(TAG, "センタープッシュ受信の終了", "", "");
                Log.v(TAG, "センタープッシュ受信の終了");
                mTracking.setCenterPushListener(null);

                LOG.ProcessLog(TAG, "位置サービスの切断", "", "");
                Log.v(TAG, "位置サービスの切断");

                LbsTrackingManager.disconnect(mTracking);

                // Clearing the handle makes later calls no-ops and lets a new bindLbsService start
                // from scratch.
                mTracking = null;
            }
        } catch (RuntimeException re) {
            Log.e(TAG, "LBSサービスの切断:" + re);
            LOG.ErrorLog(TAG, "LBSサービスの切断", re);
            throw re;
        }
    }

    /**
     * 位置取得の再開
     */
    public void rebootTrackService() {
        if (mTracking != null) {
            mTracking.rebootTrackService();
        }
    }

    /**
     * 定期位置取得のON/OFFをセット
     *
     * @param isEnable true:開始　false:終了
     */
    public void setTrackingEnabled(boolean isEnable) {
        if (mTracking != null) {
            // 位置取得の開始/停止のセット
            mTracking.setTrackingEnabled(isEnable);
        }
    }

    /**
     * 定期位置送信のON/OFFをセット
     *
     * @param isEnable true:開始　false:終了
     */
    public void setSendTracking(boolean isEnable) {
        if (mTracking != null) {
            // 位置送信の開始/停止のセット
            mTracking.setSendTracking(isEnable);
        }
    }

    /**
     * 定期位置間隔の取得
     */
    public OptionalInt getTrackingInterval() {
        // Returns empty when not connected or when the manager reports a negative interval; zero
        // is returned as a real value.
        if (mTracking == null) {
            return OptionalInt.empty();
        }
        int interval = mTracking.getTrackInterval();

        if (interval < 0) {
            return OptionalInt.empty();
        }
        return OptionalInt.of(interval);
    }

    /**
     * 直近の位置情報を取得する
     *
     * @param timeout 取得できなかった際のタイムアウト
     */
    public void setRequestLocationListener(long timeout) {
        if (mTracking == null) {
            return;
        }
        // The result goes to mLocationListener, which discards it, so this only prompts the
        // manager to fetch a location.
        mTracking.requestLocation(timeout, mLocationListener);
    }

    /**
     * センタープッシュイベント
     *
     * @param listener センタープッシュリスナ
     */
    public void setCenterpushListener(OnCenterPushListener listener) {
        this.listener = listener;
    }

    /**
     * 位置情報取得共通リスナ
     *
     * @param locationListener 位置情報リスナ
     */
    public void setLocationListener(OnLocationChangedListener locationListener) {
        this.locationListener = locationListener;
    }

    /**
     * センタプッシュ発行（UI）
     *
     * @param centerPushId センタプッシュID
     * @param contents     コンテンツ文言
     */
    public void raiseCenterPush(String centerPushId, String contents) {
        LOG.ProcessLog(TAG, "raiseCenterPush", "", "centerPushId=" + centerPushId + ", contents=" + contents);
        // Calls the registered listener directly, so setCenterpushListener must have been called
        // first.
        listener.onCenterpush(centerPushId, contents);
    }

    /**
     * センター送付
     *
     * @param messageJson メッセージ
     * @param location    位置情報
     */
    public void callSendTrack(String messageJson, DeviceLocation location) {
        // Passes straight through to the manager and needs bindLbsService to have completed.
        mTracking.callSendTrack(messageJson, location);
    }

    public DeviceLocation getLastLocation() throws Exception {
        // Defaults are filled first, so a caller gets a usable object with zero or empty fields
        // when there is no connection or no fix arrives.
        DeviceLocation location = new DeviceLocation();
        try {
            location.setLongitude(0.0);
            location.setAccuracy("");
            location.setBearing(0.0f);
            location.setProvider("");
            location.setSpeed(0.0f);
            location.setAltitude(0.0);
            location.setTerminalFlag(ComOther.getTerminalFlag("1"));
            location.setMileage(0.0);
            location.setEngineSpeed(0);
            location.setTemperature1(null);
            location.setTemperature2(null);
            location.setAccelerationX(0);
            location.setAccelerationY(0);
            location.setAccelerationZ(0);
            location.setAngularVelocity(0);
            location.setDoor("");
            location.setSimpleEquipment(0);
            location.setStateRecord("");
            location.setRouteMode("");
            location.setToll("");

            if (mTracking == null) {
                return location;
            }

            // Up to six attempts with a one-second sleep between them. If every attempt returns
            // null, sleeps follow attempts 0 to 4 and attempt 5 returns the defaults, about five
            // seconds of waiting in total.
            for (int i = 0; i < 6; i++) {
                Location loc = mTracking.getLastLocation();
                if (loc != null) {
                    double[] result = new double[]{0, 0};
                    // 座標変換
                    if (loc.getLatitude() != 0 && loc.getLongitude() != 0) {
                        result = CoordConverter.wgs2tokyo(loc.getLatitude(), loc.getLongitude());
                    }
                    location.setLatitude(result[0]);
                    location.setLongitude(result[1]);
                    // An accuracy of 0 becomes an empty string. Otherwise it is truncated to whole
                    // metres, for example 12.7 becomes "12m".
                    if (String.valueOf(loc.getAccuracy()) == null || loc.getAccuracy() == 0) {
                        location.setAccuracy("");
                    } else {
                        location.setAccuracy(String.valueOf((int) loc.getAccuracy()) + "m");
                    }
                    location.setSpeed(loc.getSpeed());
                    // The bearing is truncated to an int, for example 359.8 becomes 359.
                    location.setBearing((int) loc.getBearing());
                    location.setProvider(loc.getProvider());
                    location.setAltitude(loc.getAltitude());

                    // オプション
                    if (AppSettings == null) {
                        AppSettings = new AppSettings(context);
                    }
                    String mov = AppSettings.Movement();
                    location.setRouteMode(mov);
                    String toll = AppSettings.TollRoad();
                    location.setToll(toll);

                    Log.v(TAG, "getLastLocation(wgs): lat=" + loc.getLatitude() + ", lon=" + loc.getLongitude()
                            + ", accuracy=" + loc.getAccuracy() + ", speed=" + loc.getSpeed() + ", direction=" + loc.getBearing()
                            + ", provider=" + loc.getProvider());
                    return location;
                }
                Log.v(TAG, "getLastLocation() = false(" + i + "秒経過)");
                // 最後の試行後は待機しない
                if (i >= 5) {
                    return location;
                }
                // Blocks the calling thread. An InterruptedException falls into the catch below
                // and is rethrown.
                Thread.sleep(1000);
            }
        } catch (Exception ex) {
            // Any failure, including one from coordinate conversion or settings, is logged and
            // rethrown to the caller.
            LOG.ErrorLog(TAG, "直近位置取得", ex);
            throw ex;
        }
        return location;
    }

    /**
     * Forwards each push's id and contents to the registered listener. Any exception is logged
     * here and does not propagate to the tracking library.
     */
    private final CenterPushListener mCenterPushListener = new CenterPushListener() {

        /**
         * センタプッシュ受信
         * @param message メッセージ
         */
        @Override
        public void onReceive(CenterPushMessage message) {
            try {
                String centerPushId = message.getCenterPushId();
                String contents = message.getContents();

                listener.onCenterpush(centerPushId, contents);
            } catch (Exception e) {
                LOG.ErrorLog(TAG, "センタープッシュ受信", e);
            }
        }
    };

    /**
     * Receives one-off requestLocation results. Both callbacks intentionally drop the location.
     */
    private final TrackListener mLocationListener = new TrackListener() {

        /**
         * ロケーションリスナ（アプリ内に認識させるイベントを記載）
         */
        @Override
        public void onChange(Location loc) {
            if (loc == null) {
                return;
            }
            // 現在地取得の機能はないのでここでは何もしない
        }

        @Override
        public void onChangeUnConditional(Location loc) {
        }
    };

    /**
     * Registered as the ongoing track listener. Only unconditional updates are forwarded.
     * Conditional onChange calls, null locations, and updates that arrive when no listener is set
     * are dropped.
     */
    private final TrackListener mTrackListener = new TrackListener() {

        @Override
        public void onChange(Location loc) {
        }

        @Override
        public void onChangeUnConditional(Location loc) {
            if (loc == null) {
                return;
            }
            if (locationListener != null) {
                locationListener.onLocationChanged(loc);
            }
        }
    };
}
