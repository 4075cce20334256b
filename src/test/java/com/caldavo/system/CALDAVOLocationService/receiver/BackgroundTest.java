package com.caldavo.system.CALDAVOLocationService.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.AppStart.device;
import static standin.AppStart.standIns;
import static standin.AppStart.stopStandIns;
import static standin.AppStart.top;
import static standin.AppStart.until;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.widget.Spinner;
import android.widget.TextView;

import com.ELTEVAN.tracking.App;
import com.ELTEVAN.tracking.Prefs;
import com.ELTEVAN.tracking.models.DB;
import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.login.ActCarSelect;
import com.caldavo.system.CALDAVOLocationService.login.ActStartApplication;
import com.caldavo.system.CALDAVOLocationService.login.ActTopmenu;
import com.caldavo.system.CALDAVOLocationService.map.MapSteps;
import com.caldavo.system.CALDAVOLocationService.schedule.ActScheduleList;
import com.caldavo.system.CALDAVOLocationService.settings.ActApplicationSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import standin.business.BusinessServer;
import standin.tracking.TrackingServer;

/** Centre pushes, notices and their taps, kept data sent when back online, boot and Play services update. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());
    private TrackingServer tracking;
    private BusinessServer server;
    private AppSettings settings;

    @Before
    public void setUp() throws Exception {
        tracking = standIns();
        server = BusinessServer.reset();
        device();
        settings = new AppSettings(App.get());
    }

    @After
    public void tearDown() throws Exception {
        stopStandIns();
    }

    /** A push goes to the screen in front, also after going back to it: E01 logs the worker out and closes it. */
    @Test
    public void centrePushReachesTheScreenInFront() throws Exception {
        Activity menu = loggedIn();
        String plsKey = settings.PlsKey();
        menu.findViewById(R.id.txt_car).performClick();
        // the back button answers once the history is in the spinner (ActCarSelect sets up its action bar after loading it)
        Activity cars = until(() -> top() instanceof ActCarSelect && ((Spinner) top().findViewById(R.id.SpnCarSelect)).getAdapter() != null, 20_000);
        cars.findViewById(R.id.IbnHistoryBack).performClick();
        until(() -> top() == menu, 20_000);

        push("E01");
        until(() -> "0".equals(settings.LogInOut()) && top() == null, 20_000);
        assertFalse(server.sessions.containsKey(plsKey));
        assertEquals("", settings.PlsKey());
    }

    /** The long-stop notice's tap sends SendWarningRelease; the schedule notice's tap opens that day's list. */
    @Test
    public void noticeTapsReleaseTheWarningAndOpenTheSchedule() throws Exception {
        loggedIn();
        push("S02" + TODAY + "1");
        push(String.format("W01024%5d%5d%5d%s%8s%-10s0", 40, 0, 0, TODAY, "1", "GRP01"));
        until(() -> notices("Schedule").size() == 1 && notices("LongStop").size() == 1, 20_000);
        assertTrue((notices("LongStop").get(0).getNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);

        tap(notices("LongStop").get(0));
        until(() -> server.rows("warningReleases").size() == 1, 20_000);
        assertEquals("GRP01", BusinessServer.str(server.rows("warningReleases").get(0).getAsJsonObject(), "GroupId"));

        tap(notices("Schedule").get(0));
        Activity list = until(() -> top() instanceof ActScheduleList, 20_000);
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()), list.getIntent().getStringExtra("BusinessDate"));
    }

    /** Terminal settings changed while the server cannot be reached are kept and go out when the connection comes back. */
    @Test
    public void keptTerminalSettingsAreSentWhenTheConnectionReturns() throws Exception {
        loggedIn().findViewById(R.id.btn_setting).performClick();
        Activity screen = until(() -> top() instanceof ActApplicationSettings && top().findViewById(R.id.tgl_StartUp) != null, 20_000);
        BusinessServer.down();
        screen.findViewById(R.id.tgl_StartUp).performClick(); // start-up off (U001's setting from the server is on)
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        until(() -> top() instanceof ActTopmenu && "0".equals(settings.TerminalSettingSendFlag()), 20_000);

        BusinessServer.up();
        App.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until(() -> "1".equals(settings.TerminalSettingSendFlag()), 20_000);
        assertEquals("0", BusinessServer.str(server.find("users", "UserId", "U001").getAsJsonObject("TerminalSetting"), "StartUpType"));
    }

    /** L01: a log upload the centre asks for while the server is out of reach keeps its zip (in pls/log/save, which the device did not have yet); it goes out when the connection comes back. */
    @Test
    public void failedLogUploadIsKeptAndSentWhenTheConnectionReturns() throws Exception {
        loggedIn();
        BusinessServer.down();
        push("L01" + String.format("%-56s", TODAY));
        File kept = new File(LOG.getStoragePath() + LOG.LOG_ESCAPE_DIR, "U001.zip");
        until(kept::exists, 20_000);
        assertEquals("0", settings.ForceLogSendFlag());

        BusinessServer.up();
        App.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until(() -> !kept.exists(), 20_000);
        assertEquals("1", settings.ForceLogSendFlag());
        assertEquals(1, server.rows("logfiles").size());
    }

    /** S03: the status the centre sets (one character in the push) shows by its name in the action bar. */
    @Test
    public void statusPushShowsTheStatusNameInTheActionBar() {
        Activity menu = loggedIn();
        push("S03" + TODAY + "00000001" + "0" + "2");
        until(() -> "移動中".equals(((TextView) menu.findViewById(R.id.txt_StatusName)).getText().toString()), 20_000);
    }

    /** The hub's location request (command 2) is answered with a track of the last fix that carries the request's id. */
    @Test
    public void locationRequestIsAnsweredWithATrack() {
        loggedIn();
        String device = Prefs.getDeviceId();
        MapSteps.gps(35.681, 139.767);
        until(() -> !tracking.tracks(device).isEmpty(), 20_000);
        String id = tracking.pushLocationRequest(device, "KEY-U001");
        until(() -> tracking.isAcknowledged(id)
                && tracking.tracks(device).stream().anyMatch(t -> id.equals(t.optString("CenterPushId"))), 20_000);
    }

    /** A location request the hub pushes before the device has any fix is answered with the first fix's track, carrying the request's id. */
    @Test
    public void locationRequestBeforeAnyFixIsAnsweredWithTheFirstFix() {
        loggedIn();
        String device = Prefs.getDeviceId();
        String id = tracking.pushLocationRequest(device, "KEY-U001");
        DB kept = new DB(App.get());
        until(() -> kept.getCenterPushByCenterPushId(id) == 1, 20_000);
        MapSteps.gps(35.681, 139.767);
        until(() -> tracking.isAcknowledged(id) && tracking.tracks(device).stream()
                .anyMatch(t -> id.equals(t.optString("CenterPushId")) && t.optDouble("Latitude") == 35.681), 20_000);
    }

    /** The boot starts the app (start-up on, as U001's setting from the server has it); a Play services update restarts the track service. */
    @Test
    public void bootStartsTheAppAndPlayServicesUpdateRestartsTracking() throws Exception {
        loggedIn();
        App app = App.get();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActStartApplication.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        LocationManager gps = app.getSystemService(LocationManager.class);
        List<Object> before = new ArrayList<>(shadowOf(gps).getLocationUpdateListeners());
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.google.android.gms")));
        shadowOf(Looper.getMainLooper()).idle();
        List<Object> after = new ArrayList<>(shadowOf(gps).getLocationUpdateListeners());
        assertEquals(1, after.size());
        assertFalse(before.contains(after.get(0)));
    }

    /** From AppStart's launch through the login (1000 / U001 / pass1234) to the top menu, in front and connected to the hub. */
    private Activity loggedIn() {
        Activity menu = MapSteps.topMenu();
        front(menu);
        until(() -> Prefs.getDeviceId() != null && tracking.isConnected(Prefs.getDeviceId()), 20_000);
        return menu;
    }

    private void push(String contents) {
        String id = tracking.pushCenterMessage(Prefs.getDeviceId(), "KEY-U001", contents);
        until(() -> tracking.isAcknowledged(id), 20_000);
    }

    private static List<StatusBarNotification> notices(String action) {
        List<StatusBarNotification> found = new ArrayList<>();
        for (StatusBarNotification n : shadowOf(App.get().getSystemService(NotificationManager.class)).getActiveNotifications()) {
            Intent tap = n.getNotification().contentIntent == null ? null : shadowOf(n.getNotification().contentIntent).getSavedIntent();
            if (tap != null && action.equals(tap.getAction())) {
                found.add(n);
            }
        }
        return found;
    }

    /** A tap as the system does it: an auto-cancel notice goes, then its intent is sent. */
    private static void tap(StatusBarNotification n) throws Exception {
        if ((n.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            App.get().getSystemService(NotificationManager.class).cancel(n.getId());
        }
        n.getNotification().contentIntent.send();
    }

    /** The activity manager's running task shows this screen on top (login.md §6 risk 5). */
    private static void front(Activity activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(activity, activity.getClass());
        shadowOf(activity.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }
}
