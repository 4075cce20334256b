/*
 * Runs as a sticky foreground service that connects three event sources: binder calls from
 * LbsTrackingManager, location callbacks from the bound track service, and SignalRApi events from
 * the hub. Binder threads only set volatile flags such as mTrackingEnabled and mTrackIntervalSec,
 * or queue work. The location callback reads those flags to decide whether a fix becomes a track.
 * Storing, sending and push delivery are chained as tasks on App's background thread, where
 * mSending stops a second PostTrack batch while one is outstanding. Until onServiceConnected sets
 * mTrackService, calls that need the track service do nothing, and lastKnownLocation falls back to
 * Prefs.
 */
package com.ELTEVAN.tracking.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import com.ELTEVAN.tracking.App;
import com.ELTEVAN.tracking.Prefs;
import com.ELTEVAN.tracking.Props;
import com.ELTEVAN.tracking.lib.CenterPushMessage;
import com.ELTEVAN.tracking.lib.DeviceLocation;
import com.ELTEVAN.tracking.lib.ID;
import com.ELTEVAN.tracking.lib.IDEntry;
import com.ELTEVAN.tracking.lib.IDMap;
import com.ELTEVAN.tracking.lib.ILbsTrackingListener;
import com.ELTEVAN.tracking.lib.ILbsTrackingService;
import com.ELTEVAN.tracking.lib.ITrackListener;
import com.ELTEVAN.tracking.lib.ITrackService;
import com.ELTEVAN.tracking.models.CenterPush;
import com.ELTEVAN.tracking.models.DB;
import com.ELTEVAN.tracking.models.Track;
import com.ELTEVAN.tracking.serverapi.Connected;
import com.ELTEVAN.tracking.serverapi.PostCenterPush;
import com.ELTEVAN.tracking.serverapi.PostTrack;
import com.ELTEVAN.tracking.serverapi.PutDeviceInfo;
import com.ELTEVAN.tracking.serverapi.PutStatusInfo;
import com.ELTEVAN.tracking.serverapi.SentCenterPush;
import com.ELTEVAN.tracking.serverapi.SignalRApi;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.util.List;

/**
 * 位置管理サービス<br>
 * Started by App.start() and bound by LbsTrackingManager. It runs the TrackService named by
 * Props.getTrackServiceName() and stores a location as a track in tracking.db once per track
 * interval, then posts the stored tracks to the LBS hub (PostTrack) and deletes what the hub took.
 * Centre pushes from the hub are stored, handed to the listeners registered with the push's auth
 * key and acknowledged (SentCenterPush); a location push (command 2) is answered with a track.
 * Database and hub work runs on App's background thread, track service calls on the main looper.
 */
public class LbsTrackingService extends Service implements SignalRApi.Listener {
    private static final String TAG = LbsTrackingService.class.getSimpleName();
    /**
     * The same id names the channel created on O and later, and the builder's channel, so the two
     * must match.
     */
    private static final String CHANNEL_ID = "LBS Tracking";
    /**
     * startForeground rejects 0, so the id must be nonzero.
     */
    private static final int NOTIFICATION_ID = 0x4C4253;

    /**
     * Track service start and stop are posted here, so they always run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the listeners keyed by the caller's ID; location callbacks and push delivery iterate
     * over it, and a listener whose call throws RemoteException is removed.
     */
    private final IDMap<Listener> mListeners = new IDMap<>();
    /**
     * One ID per service instance, so removeUpdates in onDestroy drops the same registration that
     * requestUpdates made.
     */
    private final ID mTrackListenerId = ID.create();
    private DB mDb;
    private SignalRApi mSignalR;
    /**
     * Set on the main thread by the connection callbacks and read from binder and background
     * threads, hence volatile; readers copy it to a local before checking for null.
     */
    private volatile ITrackService mTrackService;
    private volatile boolean mTrackingEnabled;
    /**
     * Starts true, so fixes are stored as tracks before the hub has sent any device info.
     */
    private volatile boolean mDeviceEnabled = true;
    private volatile boolean mSendTracking;
    /** Seconds between stored tracks; 0 stores every location. */
    private volatile int mTrackIntervalSec;
    /**
     * Time in milliseconds of the last stored track; it starts at 0, so the first fix that passes
     * the other checks is always stored.
     */
    private long mLastTrackTime;
    /** Only touched on the background thread. */
    private boolean mSending;

    /** A registered listener and the auth key its centre pushes carry. */
    private static class Listener {
        final String authKey;
        final ILbsTrackingListener listener;

        Listener(String authKey, ILbsTrackingListener listener) {
            this.authKey = authKey;
            this.listener = listener;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LOG.ProcessLog(TAG, "位置管理サービス", "", "サービス生成");
        // The DB is created before the bind and before SignalR starts, because callbacks from both
        // use mDb.
        mDb = new DB(this);
        Intent trackService = new Intent().setClassName(this, Props.getTrackServiceName());
        // BIND_AUTO_CREATE creates the track service if needed; onServiceConnected arrives later
        // on the main thread.
        bindService(trackService, mTrackConnection, BIND_AUTO_CREATE);
        mSignalR = new SignalRApi(this, new AppSettings(this).LbsApiUrl(), this);
        mSignalR.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Required within a few seconds of startForegroundService.
        startForeground(NOTIFICATION_ID, buildNotification());
        // START_STICKY has the system recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        LOG.ProcessLog(TAG, "位置管理サービス", "", "サービス破棄");
        // The hub is stopped first, so no new pushes or connect events queue work while the
        // service shuts down.
        mSignalR.stop();
        ITrackService trackService = mTrackService;
        if (trackService != null) {
            try {
                // Listener registration is removed before the service is stopped, using the same
                // ID given to requestUpdates.
                trackService.removeUpdates(mTrackListenerId);
                trackService.stop();
            } catch (RemoteException e) {
                LOG.ErrorLog(TAG, "位置管理サービス", e);
            }
        }
        unbindService(mTrackConnection);
        super.onDestroy();
    }

    private Notification buildNotification() {
        // Notification channels exist only from Android O on; creating a channel with an existing
        // id does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "位置情報", NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText("位置情報を取得しています")
                .setOngoing(true)
                .build();
    }

    private final ServiceConnection mTrackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ITrackService service = ITrackService.Stub.asInterface(binder);
            // asInterface returns null only for a null binder, in which case mTrackService stays
            // null.
            if (service == null) {
                LOG.Error(TAG, "位置管理サービス", "位置取得サービスに接続出来ません。" + name);
                return;
            }
            try {
                // The listener is registered before mTrackService is published, so if registration
                // throws, the field stays null and callers keep skipping the service.
                service.requestUpdates(mTrackListenerId, mTrackListener);
                mTrackService = service;
                // Applies a setTrackingEnabled call that arrived before the connection did.
                applyTrackingEnabled();
            } catch (RemoteException e) {
                LOG.ErrorLog(TAG, "位置管理サービス", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, every path that reads mTrackService skips the track service
            // until onServiceConnected runs again.
            mTrackService = null;
        }
    };

    /** Starts or stops the track service as mTrackingEnabled says; runs on the main looper. */
    private void applyTrackingEnabled() {
        // The volatile field is read once, so the null check and the calls below use the same
        // instance.
        ITrackService service = mTrackService;
        if (service == null) {
            return;
        }
        try {
            if (mTrackingEnabled) {
                service.start();
            } else {
                service.stop();
            }
        } catch (RemoteException e) {
            LOG.ErrorLog(TAG, "位置管理サービス", e);
        }
    }

    private final ITrackListener mTrackListener = new ITrackListener.Stub() {
        @Override
        public void onLocationChanged(Location location) {
            // Only one-shot requests get this; they go straight to the track service.
        }

        @Override
        public void onLocationChangedUnConditional(Location location) {
            // Every unconditional location goes to all listeners, whatever the tracking flags, the
            // interval or the device setting say.
            for (IDEntry<Listener> entry : mListeners) {
                try {
                    entry.value.listener.onLocationChangedUnConditional(location);
                } catch (RemoteException e) {
                    LOG.ErrorLog(TAG, "位置管理サービス", e);
                    mListeners.remove(entry.id);
                }
            }
            // A location request that came before any fix is answered with this one.
            App.get().postBackgroundTask(new Runnable() {
                @Override
                public void run() {
                    deliverCenterPushes();
                }
            });
            // For example, with a 30 s interval and the last track at 100000 ms, a fix at 125000
            // ms returns (25000 < 30000) and one at 130000 ms is stored; an interval of 0 lets
            // every fix through. When tracking or the device is off, it returns without updating
            // mLastTrackTime.
            long now = System.currentTimeMillis();
            if (!mTrackingEnabled || !mDeviceEnabled || now - mLastTrackTime < mTrackIntervalSec * 1000L) {
                return;
            }
            // The time is updated here on the callback thread, before the background task runs, so
            // fixes that follow soon after are already throttled.
            mLastTrackTime = now;
            // The Location copy constructor gives the listeners and the background task their own
            // object.
            final Location fix = new Location(location);
            for (IDEntry<Listener> entry : mListeners) {
                try {
                    entry.value.listener.onLocationChanged(fix);
                } catch (RemoteException e) {
                    LOG.ErrorLog(TAG, "位置管理サービス", e);
                }
            }
            App.get().postBackgroundTask(new Runnable() {
                @Override
                public void run() {
                    // Storing and sending run in one task, so the new track is part of the next
                    // batch.
                    storeTrack(null, fix);
                    sendTracks();
                }
            });
        }
    };

    private Location lastKnownLocation() {
        ITrackService service = mTrackService;
        Location location = null;
        if (service != null) {
            try {
                location = service.getLastKnownLocation();
            } catch (RemoteException e) {
                LOG.ErrorLog(TAG, "位置管理サービス", e);
            }
        }
        // Falls back to the location saved in Prefs when the service is missing, fails or has no
        // fix; the result can still be null.
        return location != null ? location : Prefs.getLastLocation();
    }

    /** Stores one location as a track and keeps it as the last location. */
    private void storeTrack(String centerPushId, Location location) {
        AppSettings settings = new AppSettings(this);
        // Missing altitude, speed and bearing become NaN. Accuracy is truncated to whole metres
        // with "m" appended, so 12.7 gives "12m"; with no accuracy it is an empty string.
        DeviceLocation deviceLocation = new DeviceLocation(location.getProvider(), location.getTime(),
                location.getLatitude(), location.getLongitude(),
                location.hasAltitude() ? location.getAltitude() : Double.NaN,
                location.hasSpeed() ? location.getSpeed() : Float.NaN,
                location.hasBearing() ? location.getBearing() : Float.NaN,
                location.hasAccuracy() ? (int) location.getAccuracy() + "m" : "",
                ComOther.getTerminalFlag(settings.ConnectFlag()));
        // The status id is read once, so the track and the saved last state use the same value.
        Integer statusId = Prefs.getLastStatusId();
        mDb.insertTrack(new Track(centerPushId, System.currentTimeMillis(), statusId, deviceLocation, settings.MobileId()));
        Prefs.setLastStatusAndLocation(statusId, location);
    }

    /**
     * Posts the oldest stored tracks, at most Props.getTrackSendSize() at a time, and deletes them
     * once the hub took them; runs again until none is left. Background thread only.
     */
    private void sendTracks() {
        String deviceId = Prefs.getDeviceId();
        // Sending stops when a batch is already outstanding, sending is switched off, there is no
        // device id, or the hub is not connected.
        if (mSending || !mSendTracking || deviceId == null || !mSignalR.isConnected()) {
            return;
        }
        int size = Props.getTrackSendSize();
        List<Track> tracks = mDb.getTracksOrderById(size);
        if (tracks.isEmpty()) {
            return;
        }
        mSending = true;
        // The first and last ids of the batch fetched in id order mark the range to delete once
        // the hub has taken it.
        final long from = tracks.get(0).getTrackId();
        final long to = tracks.get(tracks.size() - 1).getTrackId();
        // The second argument is true when the batch is full: with a send size of 50, fetching 50
        // tracks gives true and fetching 12 gives false.
        PostTrack.Request request = new PostTrack.Request(deviceId, tracks.size() >= size, System.currentTimeMillis(), tracks);
        mSignalR.invokePostTrack(request, new SignalRApi.InvokeCallback() {
            @Override
            public void onSuccess() {
                // The result is handled as a task on the background thread, where mDb and mSending
                // are used.
                App.get().postBackgroundTask(new Runnable() {
                    @Override
                    public void run() {
                        mDb.deleteTracks(from, to);
                        mSending = false;
                        // Calls itself again until no tracks are left or a guard stops it, so a
                        // backlog goes out batch by batch.
                        sendTracks();
                    }
                });
            }

            @Override
            public void onError() {
                App.get().postBackgroundTask(new Runnable() {
                    @Override
                    public void run() {
                        // On error the tracks stay stored and are sent again on the next trigger:
                        // a stored fix, a hub connect, setSendTracking(true), callSendTrack or
                        // push delivery.
                        mSending = false;
                    }
                });
            }
        });
    }

    /**
     * Hands every unsubmitted centre push on: a message to the listeners with its auth key, a
     * location request as a track. A push handed on is acknowledged and marked submitted; a
     * message waits for a listener with its key, a location request for a fix. Background thread only.
     */
    private void deliverCenterPushes() {
        for (CenterPush push : mDb.getCenterPushByStatus(CenterPush.STATUS_UNSUBMIT, -1)) {
            boolean handled = false;
            if (push.command == CenterPush.COMMAND_LOCATION) {
                // A location push is answered from the last known location; if there is none it
                // stays unsubmitted, and the next unconditional fix runs this method again.
                Location location = lastKnownLocation();
                if (location != null) {
                    storeTrack(push.centerPushId, location);
                    handled = true;
                }
            } else {
                for (IDEntry<Listener> entry : mListeners) {
                    // A message push goes only to listeners registered with the same auth key as
                    // the push.
                    if (!push.authKey.equals(entry.value.authKey)) {
                        continue;
                    }
                    try {
                        entry.value.listener.onCenterPush(new CenterPushMessage(push.centerPushId, push.contents));
                        handled = true;
                    } catch (RemoteException e) {
                        LOG.ErrorLog(TAG, "位置管理サービス", e);
                        mListeners.remove(entry.id);
                    }
                }
            }
            // A push counts as handled once at least one listener took it, or once a location
            // track was stored; it is then acknowledged and marked submitted, so later passes skip
            // it.
            if (handled) {
                mSignalR.invokeSentCenterPush(new SentCenterPush.Request(Prefs.getDeviceId(), push.centerPushId),
                        SignalRApi.NopInvokeCallback);
                mDb.updateCenterPushStatus(push.centerPushId, CenterPush.STATUS_SUBMIT);
            }
        }
        // Sends the tracks that location pushes just stored.
        sendTracks();
    }

    // region SignalRApi.Listener (main looper)

    @Override
    public void onConnected(SignalRApi signalr) {
        LOG.ProcessLog(TAG, "位置管理サービス", "", "LBSサーバ接続");
        // Tracks are sent only after the hub has acknowledged the Connected call, not as soon as
        // the socket opens.
        signalr.invokeConnected(new Connected.Request(Prefs.getDeviceId()), new SignalRApi.InvokeCallback() {
            @Override
            public void onSuccess() {
                App.get().postBackgroundTask(new Runnable() {
                    @Override
                    public void run() {
                        sendTracks();
                    }
                });
            }
        });
    }

    @Override
    public void onDisconnected(SignalRApi signalr) {
        LOG.ProcessLog(TAG, "位置管理サービス", "", "LBSサーバ切断");
        App.get().postBackgroundTask(new Runnable() {
            @Override
            public void run() {
                // Clears mSending on the background thread, so a batch whose callback never came
                // cannot block sending after a reconnect.
                mSending = false;
            }
        });
    }

    @Override
    public void onPutDeviceInfo(SignalRApi signalr, PutDeviceInfo.Request request) {
        LOG.ProcessLog(TAG, "位置管理サービス", "", "端末情報受信 enable=" + request.device.enable
                + ", trackIntervalSec=" + request.device.trackIntervalSec);
        mDeviceEnabled = request.device.enable;
        // This overwrites any interval set through setTrackInterval; whichever write comes last
        // takes effect.
        mTrackIntervalSec = request.device.trackIntervalSec;
    }

    @Override
    public void onPutStatusInfo(SignalRApi signalr, PutStatusInfo.Request request) {
        LOG.ProcessLog(TAG, "位置管理サービス", "", "ステータス情報受信 件数=" + request.status.length);
    }

    @Override
    public void onPostCenterPush(SignalRApi signalr, PostCenterPush.Request request) {
        final CenterPush push = request.centerPush;
        LOG.ProcessLog(TAG, "位置管理サービス", "", "センタープッシュ受信 centerPushId=" + push.centerPushId);
        App.get().postBackgroundTask(new Runnable() {
            @Override
            public void run() {
                // A push sent again by the hub is stored once.
                if (mDb.getCenterPushByCenterPushId(push.centerPushId) == 0) {
                    mDb.insertCenterPush(push);
                }
                deliverCenterPushes();
            }
        });
    }

    // endregion

    private final ILbsTrackingService.Stub mBinder = new ILbsTrackingService.Stub() {
        @Override
        public void rebootTrackService() {
            // Stop and restart are posted to the main looper, like every other track service start
            // and stop.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ITrackService service = mTrackService;
                    if (service == null) {
                        return;
                    }
                    try {
                        // Stopping first and then applying the flag restarts the service only when
                        // tracking is enabled; otherwise it stays stopped.
                        service.stop();
                    } catch (RemoteException e) {
                        LOG.ErrorLog(TAG, "位置管理サービス", e);
                    }
                    applyTrackingEnabled();
                }
            });
        }

        @Override
        public boolean isTrackingEnabled() {
            return mTrackingEnabled;
        }

        @Override
        public void setTrackingEnabled(boolean enabled) {
            // The flag is set at once, so isTrackingEnabled and the location filter see it even
            // before the posted start or stop runs.
            mTrackingEnabled = enabled;
            // DefaultTrackService takes its updates on the looper of the thread that starts it.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    applyTrackingEnabled();
                }
            });
        }

        @Override
        public void setTrackInterval(int sec) {
            // Takes effect from the next location callback, which reads the interval again for
            // each fix.
            mTrackIntervalSec = sec;
        }

        @Override
        public int getTrackInterval() {
            return mTrackIntervalSec;
        }

        @Override
        public boolean isConnected() {
            return mSignalR.isConnected();
        }

        @Override
        public void requestSingle(ITrackListener listener) throws RemoteException {
            ITrackService service = mTrackService;
            if (service != null) {
                // The caller's listener is passed straight to the track service, which calls it
                // directly; without a connection the request is dropped.
                service.requestSingle(listener);
            }
        }

        @Override
        public void removeRequestSingleListener() throws RemoteException {
            ITrackService service = mTrackService;
            if (service != null) {
                service.removeRequestSingleListener();
            }
        }

        @Override
        public Location getLastKnownLocation() {
            return lastKnownLocation();
        }

        @Override
        public void setSendTracking(boolean send) {
            // The flag is set before the task is posted, so the sendTracks guard sees it as true.
            mSendTracking = send;
            if (send) {
                App.get().postBackgroundTask(new Runnable() {
                    @Override
                    public void run() {
                        sendTracks();
                    }
                });
            }
        }

        @Override
        public void callSendTrack(String authKey, final DeviceLocation location) {
            // The mobile id is read on the binder thread; the track is built and stored later on
            // the background thread.
            final String mobileId = new AppSettings(LbsTrackingService.this).MobileId();
            App.get().postBackgroundTask(new Runnable() {
                @Override
                public void run() {
                    // The track has no centre push id, and the caller's location is stored as it
                    // was passed.
                    mDb.insertTrack(new Track(null, System.currentTimeMillis(), Prefs.getLastStatusId(), location, mobileId));
                    sendTracks();
                }
            });
        }

        @Override
        public void addListener(ID id, String authKey, ILbsTrackingListener listener) {
            // The listener is added before delivery is queued, so pushes already waiting for its
            // auth key reach it.
            mListeners.add(id, new Listener(authKey, listener));
            // Pushes that arrived while no listener had their key are handed on now.
            App.get().postBackgroundTask(new Runnable() {
                @Override
                public void run() {
                    deliverCenterPushes();
                }
            });
        }

        @Override
        public void removeListener(ID id) {
            // Only removes the listener; pushes already handed on stay marked submitted.
            mListeners.remove(id);
        }
    };
}
