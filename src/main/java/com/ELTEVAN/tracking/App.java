/*
 * Application subclass that sets up process-wide services and exposes its instance through the
 * static get(), which Prefs relies on. onCreate records the instance, starts logging, wraps the
 * default uncaught-exception handler, and creates a single-thread scheduler and a
 * TempSensorManager. It also registers two receivers at run time. start() runs its body only once
 * per instance: it launches LbsTrackingService, clears the database when a setting requests it,
 * and begins a vacuum that reschedules itself on the scheduler. Background tasks posted after the
 * scheduler has been stopped are silently dropped.
 */
package com.ELTEVAN.tracking;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.ELTEVAN.tracking.models.DB;
import com.ELTEVAN.tracking.services.LbsTrackingService;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.NotificationUtils;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.receiver.RecCommunicationWithIn;
import com.caldavo.system.CALDAVOLocationService.receiver.RecUpdate;
import com.caldavo.system.CALDAVOLocationService.tempsensor.TempSensorManager;

import java.text.SimpleDateFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class App extends Application {
    private static final String TAG = App.class.getSimpleName();

    /**
     * Assigned in onCreate; until then get() returns null.
     */
    private static App sInstance;

    /**
     * A single thread, so posted tasks run one at a time in the order they were submitted.
     */
    private ScheduledExecutorService mBackgroundThread;

    private boolean mStarted;
    private TempSensorManager mTempSensorManager;

    public static App get() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");
        super.onCreate();

        sInstance = this;

        // プログラム共通ログ出力機能の初期化
        LOG.start(this);

        // The previous handler is captured before it is replaced, so the wrapper can pass each
        // exception on to it.
        final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // The finally block makes the previous handler run even if logging or cancelling
                // notifications throws, so the usual crash handling still happens.
                try {
                    errorHandler(ex);
                    NotificationUtils.cancelAll();
                } finally {
                    handler.uncaughtException(thread, ex);
                }
            }
        });

        // The scheduler is created before anything can post work to it.
        startBackgroundThread();

        mTempSensorManager = new TempSensorManager(App.this);

        // Data kept while the server could not be reached is sent when the connection comes
        // back; from targetSdk 24 this broadcast reaches only receivers registered at run time.
        registerReceiver(new RecCommunicationWithIn(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // RecUpdate restarts the track service when Play services is updated; from targetSdk 26
        // the update of another package reaches only receivers registered at run time.
        IntentFilter packageReplaced = new IntentFilter(Intent.ACTION_PACKAGE_REPLACED);
        packageReplaced.addDataScheme("package");
        registerReceiver(new RecUpdate(), packageReplaced);
    }

    @Override
    public void onTerminate() {
        Log.v(TAG, "onTerminate");

        // shutdownNow also cancels the pending delayed vacuum.
        stopBackgroundThread();

        Trace.stop();

        super.onTerminate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.v(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        Log.v(TAG, "onLowMemory");
        super.onLowMemory();

        // メモリ開放時のログを出力する
        LOG.ProcessLog(TAG, "メモリ開放要求", "", ComOther.getMemoryInfo(this));
    }

    public void start() {
        Log.v(TAG, "start");

        if (mStarted) {
            return;
        }
        mStarted = true;

        Intent service = new Intent(this, LbsTrackingService.class);
        // From API 26 (O), a service started from the background must use startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(service);
        } else {
            startService(service);
        }

        AppSettings AppSettings = new AppSettings(getApplicationContext());
        // The flag is reset to "0" after clearing, so each "1" causes one clear only.
        if(AppSettings.LBSDbClear().equals("1")){
            Log.i(TAG, "Database clear");
            DB.clear(this);
            AppSettings.LBSDbClear("0");
        }

        // The first vacuum runs right away on the background thread and then repeats.
        startVacuum();
    }

    public void postBackgroundTask(Runnable r) {
        // The field is copied to a local, so a concurrent stopBackgroundThread cannot null it
        // between the check and the call.
        ScheduledExecutorService backgroundThread = mBackgroundThread;
        if (backgroundThread != null) {
            backgroundThread.execute(r);
        }
    }

    public void postBackgroundTaskDelayed(Runnable r, long delay) {
        ScheduledExecutorService backgroundThread = mBackgroundThread;
        if (backgroundThread != null) {
            backgroundThread.schedule(r, delay, TimeUnit.MILLISECONDS);
        }
    }

    public TempSensorManager getTempSensorManager() {
        return mTempSensorManager;
    }

    private void startBackgroundThread() {
        // Calling this again replaces the existing scheduler after shutting it down.
        if (mBackgroundThread != null) {
            stopBackgroundThread();
        }
        mBackgroundThread = Executors.newSingleThreadScheduledExecutor();
    }

    private void stopBackgroundThread() {
        ScheduledExecutorService backgroundThread = mBackgroundThread;
        if (backgroundThread != null) {
            backgroundThread.shutdownNow();
            mBackgroundThread = null;
        }
    }

    private void startVacuum() {
        // One DB instance is created here and reused by every vacuum run.
        final DB db = new DB(this);
        postBackgroundTask(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "DB Vacuum: start");
                db.vacuum();
                Log.i(TAG, "DB Vacuum: end");
                // The task reschedules itself (this) only after the vacuum returns; for example,
                // an interval of 24 gives 24*60*60*1000 = 86400000 ms.
                postBackgroundTaskDelayed(this, Props.getDbVacuumeIntervalHour() * 60 * 60 * 1000);
            }
        });
    }

    /**
     * 未捕捉例外エラーハンドラ<br>
     * 未捕捉例外をログに出力する。
     *
     * @param throwable 未捕捉例外
     */
    private void errorHandler(Throwable throwable) {
        Log.e(TAG, "errorHandler Throwable", throwable);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String errFile = Props.getErrorLog();
         // With no error log path configured, the method returns without making the fatal log
         // call.
         if(TextUtils.isEmpty(errFile)){
            Log.e(TAG, "errorHandler errFile is Empty!!");
            return;
        }
        String message = "";

        StackTraceElement[] stackTraceElements = throwable.getStackTrace();

        for (StackTraceElement traceElement : stackTraceElements) {
            message += String.format("%s#%s:%d",
                                     traceElement.getClassName(),
                                     traceElement.getMethodName(),
                                     traceElement.getLineNumber());
        }
        // A Throwable that is not an Exception, such as an Error, is wrapped so it can be passed
        // as an Exception.
        LOG.FatalErrorLog(TAG, "", throwable instanceof Exception ? (Exception) throwable : new Exception(throwable));
    }

}
