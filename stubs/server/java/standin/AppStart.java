/*
 * The app's start on this machine (README, "Start the app"). It brings up the stand-ins on their fixed ports, prepares
 * the Robolectric device as a real one is at the first start (permissions granted, location on, storage mounted,
 * overlay and battery exemption allowed, its data folder there, the tracking services and the media store hosted),
 * launches the launcher login/ActPermission and then every activity the app starts, in turn, as the device's activity
 * manager would (results of screens started for a result go back to their caller), until the app waits for the user at
 * the login screen; it writes a PNG of that screen to target/app-start.png.
 *   mvn -B -o test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * Its static helpers drive the app the same way in the tests. Surefire's default includes (*Test) leave it out of the
 * normal test run.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.login.ActLoginCertify;
import com.caldavo.system.CALDAVOLocationService.login.ActPermission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import standin.business.BusinessServer;
import standin.media.MediaStoreProvider;
import standin.tiles.TileServer;
import standin.tracking.TrackingServer;
import standin.tracking.TrackingServices;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        standIns();
        device();
        launch();
        Activity screen = until(() -> top() instanceof ActLoginCertify && top().findViewById(R.id.BtnLogin) != null, 90_000);
        step();
        File png = new File("target/app-start.png");
        screenshot(screen, png);
        System.out.println("AppStart: the app reached " + screen.getClass().getName() + "; its screen is in " + png.getAbsolutePath());
    }

    /**
     * The stand-ins of the servers the app talks to, on 127.0.0.1: the business web service (18080) as it is, and a new
     * tracking server (18081) and map tile server (18082); the tracking server is returned.
     */
    public static TrackingServer standIns() throws Exception {
        BusinessServer.start();
        fresh("standin.tiles.running", TileServer::start);
        return fresh("standin.tracking.running", TrackingServer::start);
    }

    /** Stops the tracking and tile servers standIns() started (for a test's @After: other tests start their own). */
    public static void stopStandIns() throws Exception {
        stop("standin.tiles.running");
        stop("standin.tracking.running");
    }

    /** Stops the server kept under key (a test's sandbox may differ from the one that started it) and starts a new one. */
    private static <T> T fresh(String key, Callable<T> start) throws Exception {
        stop(key);
        T server = start.call();
        System.getProperties().put(key, server);
        return server;
    }

    private static void stop(String key) throws Exception {
        Object server = System.getProperties().remove(key);
        if (server != null) {
            server.getClass().getMethod("stop").invoke(server);
        }
    }

    /** The device at the app's first start: what a user allows once, and the hardware state. */
    public static void device() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // one storage, as on a device: its public folders (DCIM) lie in it (Robolectric gives them another root)
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1c0de0a1b2c3d4");
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // A device has one storage root; Robolectric gives each test another while FileProvider keeps its first one.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The device's data folder (Environment.getDataDirectory() + "/data", the map's cache root; surefire's ANDROID_DATA
        // names the device's /data) holds the app's own data folder: this start's, linked in at once (the last start's
        // map threads may still write there).
        Path own = Files.createDirectories(new File(Environment.getDataDirectory(), "data").toPath()).resolve(app.getPackageName());
        Path link = own.resolveSibling(app.getPackageName() + ".new");
        Files.deleteIfExists(link);
        Files.move(Files.createSymbolicLink(link, app.getDataDir().toPath()), own, StandardCopyOption.ATOMIC_MOVE);
        TrackingServices.install(app);
    }

    // ------------------------------------------------------------------ the activity manager of the device

    /** A started activity of the app, with the screen that started it. */
    private static final class Screen {
        ActivityController<? extends Activity> controller;
        Intent intent;
        Screen caller;
        boolean paused;
        /** Stopped under an opaque screen: it restarts when it comes back. */
        boolean stopped;
    }

    private static final List<Screen> screens = new ArrayList<>();
    private static final List<Intent> external = new ArrayList<>();

    /** Launches login/ActPermission as the launcher does (a new start: earlier screens are forgotten). */
    public static Activity launch() {
        screens.clear();
        external.clear();
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), ActPermission.class.getName()), null);
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent, Screen caller) {
        try {
            if (caller != null && !caller.paused && !caller.controller.get().isFinishing()) {
                caller.controller.pause();
                caller.paused = true;
            }
            Screen s = new Screen();
            s.intent = intent;
            s.caller = caller;
            s.controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
            screens.add(s);
            // The launch is one turn of the device: what comes meanwhile (a start-up task here ends at once) waits
            // behind the window's first layout, as a result that comes once the screen is shown does on a device.
            int launching = Looper.getMainLooper().getQueue().postSyncBarrier();
            s.controller.setup();
            Looper.getMainLooper().getQueue().removeSyncBarrier(launching);
            TypedArray window = s.controller.get().getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
            if (caller != null && caller.paused && !caller.stopped && !window.getBoolean(0, false)) {
                caller.controller.stop();
                caller.stopped = true;
            }
            window.recycle();
            return s.controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The foremost activity that is not finishing, or null. */
    public static Activity top() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).controller.get().isFinishing()) {
                return screens.get(i).controller.get();
            }
        }
        return null;
    }

    /** Intents the app started that no activity of the app answers (settings, installer, mail, browser...). */
    public static List<Intent> external() {
        return external;
    }

    /**
     * One turn of the device: runs what the main looper holds, closes the finished screens (their result goes to the
     * caller, the caller comes back), and launches the activities the app started. True when something changed.
     */
    public static boolean step() {
        shadowOf(Looper.getMainLooper()).idle();
        boolean changed = false;
        for (Screen s : new ArrayList<>(screens)) {
            Activity a = s.controller.get();
            if (!a.isFinishing()) {
                continue;
            }
            screens.remove(s);
            changed = true;
            if (!s.paused) {
                s.controller.pause();
            }
            (s.stopped ? s.controller : s.controller.stop()).destroy();
            if (s.caller != null && screens.contains(s.caller)) {
                try {
                    shadowOf(s.caller.controller.get()).receiveResult(s.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // started with startActivity: no result to hand back
                }
            }
        }
        Activity top = top();
        for (Screen s : screens) {
            if (s.controller.get() == top && s.paused) {
                (s.stopped ? s.controller.restart() : s.controller).resume();
                s.paused = false;
                s.stopped = false;
                changed = true;
            }
        }
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            changed = true;
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                Screen caller = null;
                for (int i = screens.size() - 1; i >= 0 && caller == null; i--) {
                    caller = screens.get(i).controller.get().isFinishing() ? null : screens.get(i);
                }
                start(next, caller);
            } else {
                external.add(next);
            }
        }
        return changed;
    }

    /** Runs the device until the condition holds (the app's background work runs meanwhile); the foremost activity. */
    public static Activity until(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            boolean changed = step();
            if (condition.getAsBoolean()) {
                return top();
            }
            if (System.currentTimeMillis() > end) {
                StringBuilder dialogs = new StringBuilder();
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    if (d instanceof AlertDialog && d.isShowing()) {
                        dialogs.append(" / alert: ").append(shadowOf((AlertDialog) d).getTitle()).append(' ').append(shadowOf((AlertDialog) d).getMessage());
                    }
                }
                throw new AssertionError("the app did not get there; it shows " + top() + dialogs);
            }
            if (!changed) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Writes the activity's window as a PNG. */
    public static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
