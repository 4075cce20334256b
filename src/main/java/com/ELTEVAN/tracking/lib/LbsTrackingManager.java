/*
 * Keeps a client-side handle on a bound Android location tracking service. The static connect
 * builds an instance from an application context and auth key and binds to the service. When
 * binding completes, it registers a listener under this instance's ID and key, then posts the
 * caller's connect callback to the main thread. Each public query or setter forwards one binder
 * call, falling back to false, -1, null or nothing when unbound. Pushes and location updates from
 * the service reach the caller's listeners on the main looper through post; disconnect removes the
 * listener and unbinds.
 */
package com.ELTEVAN.tracking.lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.ELTEVAN.tracking.services.LbsTrackingService;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

public class LbsTrackingManager {

	private static String TAG = "LbsTrackingManager";
	// サービスデータ
	private static final String PACKAGE_NAME = "com.ELTEVAN.tracking.services";
	/**
	 * PACKAGE_NAME is both the bind intent's package and the name isInstalled looks for, while
	 * SERVICE_NAME is the intent action and appears in log messages.
	 */
	private static final String SERVICE_NAME = "com.ELTEVAN.tracking.services.LbsTrackingService";
	// スレッドプール
	private static final ExecutorService sThreadPool = Executors.newCachedThreadPool();

	private final Context mContext;

	/**
	 * Bound to the main looper, so every posted callback runs on the UI thread even though binder
	 * callbacks arrive on binder threads.
	 */
	private final Handler mHandler;

	public interface ConnectCallback {
		void onConnected(LbsTrackingManager manager);
	}

	/**
	 * True from a successful bindService until unbindService succeeds; it stops a second bind and
	 * makes unbind a logged no-op when nothing is bound.
	 */
	boolean isBoot = false;

	/**
	 * Walks the whole installed-application list comparing package names, returning false when no
	 * entry matches, including on an empty list.
	 */
	public static boolean isInstalled(Context context) {
		PackageManager packageManager = context.getPackageManager();
		List<ApplicationInfo> apps = packageManager.getInstalledApplications( PackageManager.GET_META_DATA);
		for (ApplicationInfo app : apps) {
			if (PACKAGE_NAME.equals(app.packageName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The new instance is not returned here; the caller receives it only through the callback
	 * after binding. A null context or empty key throws IllegalArgumentException, and a refused
	 * bind throws RuntimeException.
	 */
	public static void connect(Context context, String aut, ConnectCallback callback) {
		new LbsTrackingManager(context, aut).connect(callback);
		LOG.Debug(TAG, "位置管理サービス", "位置取得サービス　接続");
	}

	public static void disconnect(LbsTrackingManager manager) {
		LOG.Debug(TAG, "位置管理サービス", "位置取得サービス　切断");
		if (manager == null) {
			return;
		}
		manager.disconnect();
	}

	private LbsTrackingManager(Context context, final String authKey) {
		if (context == null) throw new IllegalArgumentException("context is null");
		if (TextUtils.isEmpty(authKey)) throw new IllegalArgumentException("authKey is empty");
		// Keeping the application context stops the manager from holding an Activity or other
		// short-lived context across the binding.
		mContext = context.getApplicationContext();
		mAuthKey = authKey;
		mHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * The callback must be stored before binding so that onServiceConnected can find it.
	 */
	private void connect(ConnectCallback callback) {
		mConnectCallback = callback;
		bindService();
	}

	private void disconnect() {
		if (mService == null) return;
		try {
			LOG.ProcessLog(TAG, "位置管理サービス", "", "位置取得サービスリスナー削除");
			mService.removeListener(mServiceListenerId);
		} catch (RemoteException e) {
			LOG.ErrorLog(TAG, "位置管理サービス", e);
		}
		unbindService();
		// Clearing the reference after unbinding sends later calls down their fallback path.
		mService = null;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		disconnect();
	}

	/**
	 * 位置管理サービス：再起動
	 */
	public void rebootTrackService() {
		// The field is read once into a local so a concurrent disconnect that nulls it cannot slip
		// between the null check and the call; the other forwarding methods follow the same
		// pattern.
		ILbsTrackingService mService = this.mService;
		if (mService == null) {
			LOG.Error(TAG, "位置管理サービス", "位置取得サービス" + SERVICE_NAME + "との接続が切れています。");
			return;
		}
		try {
			LOG.ProcessLog(TAG, "位置管理サービス", "", "位置取得サービス　再起動");
			mService.rebootTrackService();
		} catch (final RemoteException e) {
			LOG.ErrorLog(TAG, "位置管理サービス", e);
		}
	}

	/**
	 * GPS取得状態取得
	 */
	public boolean isTrackingEnabled() {
		ILbsTrackingService mService = this.mService;
		if (mService == null) {
			LOG.Error(TAG, "位置管理サービス", "位置取得サービス" + SERVICE_NAME + "との接続が切れています。");
			return false;
		}
		try {
			return mService.isTrackingEnabled();
		} catch (RemoteException e) {
			LOG.ErrorLog(TAG, "位置管理サービス", e);
		}
		return false;
	}

	/**
	 * GPS取得状態設定
	 */
	public void setTrackingEnabled(boolean b) {
		ILbsTrackingService mService = this.mService;
		if (mService == null) {
			LOG.Error(TAG, "位置管理サービス", "位置取得サービス" + SERVICE_NAME + "との接続が切れています。");
			return;
		}
		try {
			LOG.ProcessLog(TAG, "位置管理サービス", "", "GPS取得フラグ設定=" + b);
			mService.setTrackingEnabled(b);
		} catch (RemoteException e) {
			LOG.ErrorLog(TAG, "位置管理サービス", e);
		}
	}

	public void setTrackListener(TrackListener l) {
		mTrackListener = l;
	}

	public void setCenterPushListener(CenterPushListener l) {
		mCenterPushListener = l;
	}

	/**
	 * 定期位置送信の間隔設定
	 */
	public void setTrackInterval(int interval) {
		ILbsTrackingService mService = this.mService;
		if (mService == null) {
			LOG.Error(TAG, "位置管理サービス", "位置取得サービス" + SERVICE_NAME + "との接続が切れています。");
			return;
		}
		try {
			LOG.ProcessLog(TAG, "位置管理サービス", "", "定期位置送信間隔設定=" + interval);
			mService.setTrackInterval(interval);
		} catch (RemoteException e) {
			LOG.ErrorLog(TAG, "位置管理サービス", e);
		}
	}

	/**
	 * 定期位置送信の間隔取得
	 * 取得エラー時は-1
	 */
	public int getTrackInterval() {
		ILbsTrackingService mService = this.mService;
		if (mService == null) {
			LOG.Error(TAG, "位置管理サービス", "位置取得サービス" + SERVICE_NAME + "との接続が切れています。");
			return -1;
		}
		try {
			int interval = mService.getTrackInterval();
			LOG.ProcessLog(TAG, "位置管理サービス", "", "定期位置送信間隔=" + interval);
			return interval;
		} catch (RemoteException e) {
			LOG.ErrorLog(TAG, "位置管理サービス", e);
		}
		return -1;
	}

	public boolean isConnected() {
		ILbsTrackingService mService = this.mService;
		if (mService == null) {
			LOG.Error(TAG, "位置管理サービス", "位置取得サービス" + SERVICE_NAME + "との接続が切れています。");
			return false;
		}
		try {
			return mService.isConnected();
		} catch (RemoteException e) {
			LOG.ErrorLog(TAG, "位置管理サービス", e);
		}
		return false;
	}

	/**
	 * Returns true as soon as the request is placed, not when a location arrives. With
	 * timeoutMillis 5000 and no fix in 5 s, poll returns null and the listener is called with
	 * onChange(null) on the main thread.
	 */
	public boolean requestLocation(final long timeoutMillis, final TrackListener listener) {
		final ILbsTrackingService service = mService;
		if (service == null) {
			LOG.Error(TAG, "位置管理サービス", "位置取得サービス" + SERVICE_NAME + "との接続が切れています。");
			return false;
		}
		try {
			// A SynchronousQueue is a direct handoff: the service callback's offer hands the
			// location over only while the pool thread's poll is waiting for it.
			final SynchronousQueue<Location> que = new SynchronousQueue<Location>();
			// The waiting task is submitted before requestSingle so its poll can already be
			// waiting when the service callback offers a fix.
			sThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					final Location sendLocation;
					try {
						LOG.ProcessLog(TAG, "位置管理サービス", "", "GPS位置取得　タイムアウト秒=" + timeoutMillis + "ミリ秒");
						// Blocks a pool thread for up to timeoutMillis; the cached pool creates
						// threads as needed, so overlapping requests each get their own waiter.
						sendLocation = que.poll(timeoutMillis, TimeUnit.MILLISECONDS);
						if (sendLocation == null) {
							Log.v(TAG, "que.poll: location = null");
						}
					} catch (final InterruptedException e) {
						LOG.ErrorLog(TAG, "位置管理サービス", e);
						// On interrupt or runtime failure the task returns without posting, so
						// neither the listener nor removeRequestSingleListener is called.
						return;
					} catch (final RuntimeException e) {
						LOG.ErrorLog(TAG, "位置管理サービス", e);
						return;
					}
					post(new Runnable() {
						@Override
						public void run() {
							try {
								LOG.ProcessLog(TAG, "位置管理サービス", "", "リスナー解除");
								// Removal comes before notification; if removal throws, the
								// exception is logged and the listener is not told.
								service.removeRequestSingleListener();
								LOG.ProcessLog(TAG, "位置管理サービス", "", "リスナーに位置取得できたことを通知");
								listener.onChange(sendLocation);
							} catch (final Exception e) {
								LOG.ErrorLog(TAG, "位置管理サービス", e);
							}
						}
					});
				}
			});
			service.requestSingle(new ITrackListener.Stub() {
				@Override
				public void onLocationChanged(Location location) throws RemoteException {
					try {
						LOG.ProcessLog(TAG, "位置管理サービス", "", "onLocationChanged: Latitude=" + location.getLatitude()
								+ ",Longitude=" + location.getLongitude() + ",Provider=" + location.getProvider());
						// With a zero timeout the offer fails at once unless the poll is waiting,
						// and the result is ignored, so fixes after the first handoff or after the
						// timeout are dropped.
						que.offer(location, 0, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						LOG.ErrorLog(TAG, "位置管理サービス", e);
					}
				}

				@Override
				public void onLocationChangedUnConditional(Location location) throws RemoteException {
				}
			});
			return true;
		} catch (final RemoteException e) {
			LOG.ErrorLog(TAG, "位置管理サービス", e);
		} catch (final Exception e) {
			LOG.ErrorLog(TAG, "位置管理サービス", e);
		}
		return false;
	}

	public Location getLastLocation() {
		ILbsTrackingService mService = this.mService;
		if (mService == null) {
			LOG.Error(TAG, "位置管理サービス", "位置取得サービス" + SERVICE_NAME + "との接続が切れています。");
			return null;
		}
		try {
			return mService.getLastKnownLocation();
		} catch (RemoteException e) {
			LOG.ErrorLog(TAG, "位置管理サービス", e);
		}
		return null;
	}

	/**
	 * 定期位置送信フラグ設定
	 */
	public void setSendTracking(boolean send) {
		ILbsTrackingService mService = this.mService;
		if (mService == null) {
			LOG.Error(TAG, "位置管理サービス", "位置取得サービス" + SERVICE_NAME + "との接続が切れています。");
			return;
		}
		try {
			LOG.ProcessLog(TAG, "位置管理サービス", "", "定期位置送信フラグ設定=" + send);
			mService.setSendTracking(send);
		} catch (RemoteException e) {
			LOG.ErrorLog(TAG, "位置管理サービス", e);
		}
	}

	/**
	 * 位置送信
	 */
	public void callSendTrack(String autKey, DeviceLocation deviceLocation) {
		ILbsTrackingService mService = this.mService;
		if (mService == null) {
			LOG.Error(TAG, "位置管理サービス", "位置取得サービス" + SERVICE_NAME + "との接続が切れています。");
			return;
		}
		try {
			mService.callSendTrack(autKey, deviceLocation);
		} catch (RemoteException e) {
			LOG.ErrorLog(TAG, "位置管理サービス", e);
		}
	}

	private void bindService() {
		// Already bound, so no second binding is made.
		if (isBoot) {
			LOG.ProcessLog(TAG, "位置管理サービス", "", "位置取得サービス" + SERVICE_NAME + "に接続済です。");
			return;
		}
		Intent intent = new Intent(mContext.getApplicationContext(), LbsTrackingService.class);
		intent.setPackage(PACKAGE_NAME);
		intent.setAction(SERVICE_NAME);
		// BIND_AUTO_CREATE lets the system create the service if it is not running; a false return
		// is logged and turned into a RuntimeException.
		isBoot = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		if (!isBoot) {
			LOG.BusinessErrorLog(TAG, "位置管理サービス", "", "位置取得サービス" + SERVICE_NAME + "に接続出来ません。");
			throw new RuntimeException("位置取得サービス" + SERVICE_NAME + "に接続出来ません。");
		}
	}

	private void unbindService() {
		if (!isBoot) {
			LOG.ProcessLog(TAG, "位置管理サービス", "", "位置取得サービス" + SERVICE_NAME + "との接続が解除されています。");
			return;
		}
		try {
			// If unbinding throws, the cause is replaced by a new RuntimeException and isBoot
			// stays true.
			mContext.unbindService(mServiceConnection);
			isBoot = false;
		} catch (final Exception e) {
			throw new RuntimeException("位置取得サービス" + SERVICE_NAME + "との接続を解除出来ません。");
		}
	}

	private void connectedService(ILbsTrackingService service) {
		try {
			LOG.ProcessLog(TAG, "位置管理サービス", "", "位置取得サービスリスナー登録");
			// The listener is registered before mService is set, so a RemoteException leaves
			// mService null and escapes onServiceConnected as a RuntimeException.
			service.addListener(mServiceListenerId, mAuthKey, mServiceListener);
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		}
		mService = service;
	}

	private void disconntectedService() {
		try {
			LOG.ProcessLog(TAG, "位置管理サービス", "", "位置取得サービスリスナー解除");
			mService.removeListener(mServiceListenerId);
		} catch (RemoteException e) {
			LOG.ErrorLog(TAG, "位置管理サービス", e);
		}
		mService = null;
		// isBoot is still true here, so bindService returns at once; the original binding stays
		// registered, and the platform calls onServiceConnected again if the service comes back.
		bindService();
	}

	/**
	 * Re-registers the same listener ID with a new key; mAuthKey changes only when the call
	 * succeeds, so a later reconnection registers with the last key the service accepted.
	 */
	public void addListener(String authKey) {
		ILbsTrackingService mService = this.mService;
		if (mService == null) {
			LOG.Error(TAG, "位置管理サービス", "位置取得サービス" + SERVICE_NAME + "との接続が切れています。");
			return;
		}
		try {
			mService.addListener(mServiceListenerId, authKey, mServiceListener);
			mAuthKey = authKey;
		} catch (RemoteException e) {
			LOG.ErrorLog(TAG, "位置管理サービス", e);
		}
	}

	// region メンバー定義

	/** サービス */
	private ILbsTrackingService mService;

	/** 呼び出し元から設定された位置情報リスナー */
	private TrackListener mTrackListener;

	/** 呼び出し元から設定されたセンタープッシュリスナー */
	private CenterPushListener mCenterPushListener;

	/** サービス接続イベント */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			LOG.Debug(TAG, "位置管理サービス", "位置取得サービス　正常起動");
			connectedService(ILbsTrackingService.Stub.asInterface(service));
			// The callback is copied, then cleared, so it fires only for the first connection;
			// reconnections after a drop skip it.
			final ConnectCallback callback = mConnectCallback;
			if (callback != null) {
				post(new Runnable() {
					@Override
					public void run() {
						callback.onConnected(LbsTrackingManager.this);
					}
				});
				mConnectCallback = null;
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			LOG.Error(TAG, "位置管理サービス", "位置取得サービス　切断（深刻なエラー）");
			disconntectedService();
		}
	};

	/** サービス接続コールバック（コネクトのタイミング等一回のみ保持する） */
	private ConnectCallback mConnectCallback;

	private String mAuthKey;

	/**
	 * One ID per manager, passed unchanged to addListener and removeListener so registration and
	 * removal refer to the same entry.
	 */
	private final ID mServiceListenerId = ID.create();

	/**
	 * Each binder callback hands its argument to a raise method, which reposts it to the main
	 * thread instead of calling the caller's listener on the binder thread.
	 */
	private final ILbsTrackingListener mServiceListener = new ILbsTrackingListener.Stub() {
		@Override
		public void onCenterPush(CenterPushMessage pushMessage) throws RemoteException {
			raiseOnCenterPush(pushMessage);
		}

		@Override
		public void onLocationChanged(Location location) throws RemoteException {
			raiseOnLocationChanged(location);
		}

		@Override
		public void onLocationChangedUnConditional(Location location) throws RemoteException {
			raiseOnLocationChangedUnConditional(location);
		}
	};

	//endregion

	private void raiseOnCenterPush(final CenterPushMessage pushMessage) {
		// The listener is read once so the null check and the later call use the same object; with
		// no listener set, the push is dropped.
		final CenterPushListener listener = mCenterPushListener;
		if (listener != null) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onReceive(pushMessage);
				}
			});
		}
	}

	private void raiseOnLocationChanged(final Location location) {
		final TrackListener listener = mTrackListener;
		if (listener != null) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onChange(location);
				}
			});
		}
	}

	private void raiseOnLocationChangedUnConditional(final Location location) {
		final TrackListener listener = mTrackListener;
		if (listener != null) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onChangeUnConditional(location);
				}
			});
		}
	}

	/**
	 * Any exception thrown by a caller's listener is logged here rather than propagating out of
	 * the main looper.
	 */
	private void post(final Runnable command) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					command.run();
				} catch (final Exception e) {
					LOG.ErrorLog(TAG, "位置管理サービス", e);
				}
			}
		});
	}
}
