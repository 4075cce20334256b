package com.caldavo.system.CALDAVOLocationService.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.AppStart.top;
import static standin.AppStart.until;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ELTEVAN.tracking.Prefs;
import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.message.MessageSteps;
import com.caldavo.system.CALDAVOLocationService.map.ActMap;
import com.caldavo.system.CALDAVOLocationService.map.MapSteps;
import com.caldavo.system.CALDAVOLocationService.message.ActMessageList;
import com.caldavo.system.CALDAVOLocationService.schedule.ActScheduleList;
import com.caldavo.system.CALDAVOLocationService.schedule.ActTemplateList;
import com.caldavo.system.CALDAVOLocationService.settings.ActApplicationLog;
import com.caldavo.system.CALDAVOLocationService.settings.ActApplicationSettings;
import com.caldavo.system.CALDAVOLocationService.tempsensor.ActTempSensor;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.zip.ZipFile;

import standin.AppStart;
import standin.business.BusinessServer;
import standin.tracking.TrackingServer;

/** The top menu's other jobs, each from the top menu (reached from the launcher) against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class TopmenuJobsTest {

    private static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());
    private final Application app = RuntimeEnvironment.getApplication();
    private BusinessServer server;
    private TrackingServer tracking;
    private ActTopmenu menu;

    /** U001 logs in, takes the day, himself and the first course: the top menu. */
    @Before
    public void toTopmenu() throws Exception {
        tracking = AppStart.standIns();
        server = BusinessServer.reset();
        AppStart.device();
        // free storage, as on a device (LOG deletes the oldest log files while StatFs reports less than 50 MB free)
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        Steps.loggedIn("U001", "pass1234").findViewById(R.id.BtnEntry).performClick();
        until(() -> top() instanceof ActUserSelect, Steps.WAIT).findViewById(R.id.btn_user_entry).performClick();
        ListView courses = until(() -> top() instanceof ActTemplateList && top().findViewById(R.id.lst_Template) != null, Steps.WAIT)
                .findViewById(R.id.lst_Template);
        courses.performItemClick(courses.getChildAt(0), 0, 0);
        top().findViewById(R.id.btn_GoNext).performClick();
        menu = (ActTopmenu) until(() -> top() instanceof ActTopmenu && ((TextView) top().findViewById(R.id.txt_car)).length() > 0, Steps.WAIT);
    }

    @After
    public void tearDown() throws Exception {
        AppStart.stopStandIns();
    }

    /** A car found through the search is sent, shown and kept in the history; a car the server no longer holds is refused (12). */
    @Test
    public void carChangedThroughTheSearch() {
        menu.findViewById(R.id.txt_car).performClick();
        // the buttons answer once the history is in the spinner (ActCarSelect sets them up after loading it)
        Activity select = until(() -> top() instanceof ActCarSelect && ((Spinner) top().findViewById(R.id.SpnCarSelect)).getAdapter() != null, Steps.WAIT);
        select.findViewById(R.id.btn_car_serch).performClick();
        Activity search = until(() -> top() instanceof ActCarSearch && ((ListView) top().findViewById(R.id.lst_car)).getCount() == 3, Steps.WAIT);
        ((EditText) search.findViewById(R.id.txt_search)).setText("3号");
        search.findViewById(R.id.IbnSearch).performClick();
        ListView cars = until(() -> ((ListView) search.findViewById(R.id.lst_car)).getCount() == 1, Steps.WAIT).findViewById(R.id.lst_car);
        cars.performItemClick(cars.getAdapter().getView(0, null, cars), 0, 0);
        // pressed once the spinner shows the found car: the settings task reads the spinner's views from its own thread
        until(() -> top() == select && "C003".equals(((TextView) select.findViewById(R.id.TxtSelectingCarId)).getText().toString())
                && !select.findViewById(R.id.SpnCarSelect).isLayoutRequested(), Steps.WAIT);
        select.findViewById(R.id.btn_settings).performClick();
        until(() -> top() == menu && "3号車".equals(((TextView) menu.findViewById(R.id.txt_car)).getText().toString()), Steps.WAIT);
        assertEquals("C003", BusinessServer.str(server.find("users", "UserId", "U001"), "CarId"));

        synchronized (server) {
            server.rows("cars").remove(server.find("cars", "CarId", "C001"));
        }
        menu.findViewById(R.id.txt_car).performClick();
        Activity again = until(() -> top() instanceof ActCarSelect && top() != select
                && ((Spinner) top().findViewById(R.id.SpnCarSelect)).getCount() == 3, Steps.WAIT);
        Spinner history = again.findViewById(R.id.SpnCarSelect);
        assertEquals(1, history.getSelectedItemPosition());
        history.setSelection(2);
        AppStart.step();
        again.findViewById(R.id.btn_settings).performClick();
        Steps.alert("PD00A01017W");
        assertTrue(top() == again);
        assertEquals("C003", BusinessServer.str(server.find("users", "UserId", "U001"), "CarId"));
    }

    /** The other workers are downloaded and searched locally; a row opens that worker's schedule list. */
    @Test
    public void otherWorkerFoundAndHisScheduleListOpened() {
        menu.findViewById(R.id.btn_other_user).performClick();
        Activity search = until(() -> top() instanceof ActOtherUserSearch && top().findViewById(R.id.LstRowStringUser) != null
                && ((ListView) top().findViewById(R.id.LstRowStringUser)).getCount() == 2, Steps.WAIT);
        assertEquals(1, count("SELECT * FROM T_OTHER_USER WHERE UserId = 'U004' AND ScheduleTotalCount = 1"));
        ((EditText) search.findViewById(R.id.txt_search)).setText("タカハシ");
        search.findViewById(R.id.IbnSearch).performClick();
        ListView found = until(() -> ((ListView) search.findViewById(R.id.LstSearchStringUser)).getCount() == 1, Steps.WAIT)
                .findViewById(R.id.LstSearchStringUser);
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        Intent opened = shadowOf(app).peekNextStartedActivity();
        assertEquals(ActScheduleList.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("UserMode", 0));
        assertEquals("U004", opened.getStringExtra("OtherUserId"));
        ListView day = until(() -> top() instanceof ActScheduleList && MapSteps.rows(top(), R.id.lst_Schedule) == 1, Steps.WAIT)
                .findViewById(R.id.lst_Schedule);
        assertEquals("練馬倉庫", ((TextView) day.getChildAt(0).findViewById(R.id.txt_LocationName)).getText().toString());
        assertEquals(View.GONE, top().findViewById(R.id.grp_ListButton).getVisibility()); // his day is read-only
    }

    /** Toggles saved and uploaded on leaving; the master data downloaded again; the chosen log files zipped and sent. */
    @Test
    public void settingsSavedMasterDataRefreshedLogsSent() throws Exception {
        menu.findViewById(R.id.btn_setting).performClick();
        Activity settings = until(() -> top() instanceof ActApplicationSettings && top().findViewById(R.id.tgl_Auto) != null, Steps.WAIT);
        AppSettings prefs = new AppSettings(app);
        settings.findViewById(R.id.tgl_Auto).performClick();
        settings.findViewById(R.id.rdo_Large).performClick();
        assertEquals("1", prefs.AutoLoginOnOff());
        assertEquals("3", prefs.FontSize());

        synchronized (server) {
            server.find("statuses", "StatusNo", "2").addProperty("StatusName", "配送中");
        }
        settings.findViewById(R.id.button_GetMasterData).performClick();
        until(() -> count("SELECT * FROM M_STATUS WHERE StatusName = '配送中'") == 1, Steps.WAIT);

        settings.findViewById(R.id.button_SendLog).performClick();
        Steps.press(Steps.alert(settings.getString(R.string.ApplicationSettingsSendLogDlgTitle)), AlertDialog.BUTTON_POSITIVE);
        until(() -> server.rows("logfiles").size() == 1, Steps.WAIT);
        File zip = File.createTempFile("logs", ".zip");
        try (InputStream in = new URL(BusinessServer.str(server.rows("logfiles").get(0).getAsJsonObject(), "Url")).openStream()) {
            Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        try (ZipFile files = new ZipFile(zip)) {
            assertTrue(files.getEntry(TODAY + ".log") != null); // the day's log the app writes
        }

        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        JsonObject user = server.find("users", "UserId", "U001");
        until(() -> top() instanceof ActTopmenu && "1".equals(BusinessServer.str(user.getAsJsonObject("TerminalSetting"), "AutoLoginType")), Steps.WAIT);
    }

    /** The log viewer pages through the access rows the screens wrote to T_SYSTEM_LOG. */
    @Test
    public void logViewerPagesThroughTheSystemLog() {
        menu.findViewById(R.id.btn_temperature_sensor).performClick();
        Activity sensor = until(() -> top() instanceof ActTempSensor && count("SELECT * FROM T_SYSTEM_LOG WHERE ScreenId = 'PLSA08410'") == 1, Steps.WAIT);
        sensor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        until(() -> top() instanceof ActTopmenu, Steps.WAIT).findViewById(R.id.btn_message).performClick();
        until(() -> top() instanceof ActMessageList && count("SELECT * FROM T_SYSTEM_LOG WHERE ScreenId = 'PLSA02010'") == 1, Steps.WAIT);

        // nothing in the app opens the viewer: it is started as its manifest entry allows (am start)
        app.startActivity(new Intent(app, ActApplicationLog.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Activity viewer = until(() -> top() instanceof ActApplicationLog, Steps.WAIT);
        assertEquals("PLSA02010", text(viewer, R.id.txt_ScreenId));
        viewer.findViewById(R.id.btn_back).performClick();
        assertEquals("PLSA08410", text(viewer, R.id.txt_ScreenId));
        viewer.findViewById(R.id.btn_next).performClick();
        assertEquals("PLSA02010", text(viewer, R.id.txt_ScreenId));
    }

    /**
     * Each options-menu entry opens its screen; a schedule notice lets go of the screen's wake lock once posted; logout from
     * the action bar's menu: confirmed, the last schedule's battery alert shown first, sent, local data and notices cleared;
     * logged out, the options menu offers only logout.
     */
    @Test
    public void optionsMenuAndLogout() throws Exception {
        Object[][] entries = {{R.id.item_optionmenu_schedule, ActScheduleList.class}, {R.id.item_optionmenu_map, ActMap.class},
                {R.id.item_optionmenu_message, ActMessageList.class}, {R.id.item_optionmenu_temperature_sensor, ActTempSensor.class},
                {R.id.item_optionmenu_application_settings, ActApplicationSettings.class}, {R.id.item_optionmenu_topmenu, ActTopmenu.class}};
        for (Object[] entry : entries) {
            shadowOf(menu).clickMenuItem((Integer) entry[0]);
            assertEquals(((Class<?>) entry[1]).getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }

        synchronized (server) { // the day's notes as a collection check with a weak logger leaves them at the server (UpdateNote)
            server.rows("schedules").forEach(r -> r.getAsJsonObject().addProperty("Note", "!1 SN001 冷凍庫"));
        }
        until(() -> Prefs.getDeviceId() != null && tracking.isConnected(Prefs.getDeviceId()), Steps.WAIT);
        tracking.pushCenterMessage(Prefs.getDeviceId(), "KEY-U001", "S02" + TODAY + "1");
        // the schedule notice (beside the tracking service's notice and the group summary, posted with it)
        String title = app.getString(R.string.NOTIFICATION_SCHEDULE_TITLE);
        until(() -> shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))).count() == 1
                && count("SELECT * FROM T_SCHEDULE WHERE Note LIKE '!1%'") > 0, Steps.WAIT);
        // the screen's wake lock, taken to post the notice, is let go again
        until(() -> ShadowPowerManager.getLatestWakeLock() != null && !ShadowPowerManager.getLatestWakeLock().isHeld(), Steps.WAIT);
        String plsKey = new AppSettings(app).PlsKey();
        runningTask();
        menu.findViewById(R.id.IbnOptionmenu).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.BtnOptionMenuLogout).performClick();
        Steps.press(Steps.alert("PD00A09004Q"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(Steps.alert("電池残量アラート")).getMessage().toString().contains("冷凍庫"));
        assertTrue(server.sessions.containsKey(plsKey));
        Steps.press(Steps.shown(), AlertDialog.BUTTON_POSITIVE);
        until(() -> menu.isFinishing() && "0".equals(new AppSettings(app).LogInOut()), Steps.WAIT);
        assertFalse(server.sessions.containsKey(plsKey));
        assertEquals("", new AppSettings(app).PlsKey());
        assertEquals(0, count("SELECT * FROM M_STATUS"));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());

        Activity login = Steps.toLogin();
        Menu options = new RoboMenu(app);
        login.onCreateOptionsMenu(options);
        for (int i = 0; i < options.size(); i++) {
            assertEquals(options.getItem(i).getItemId() == R.id.item_optionmenu_logout, options.getItem(i).isVisible());
        }
    }

    /** The logout's battery alert still lists the low sensors when its screen is recreated; OK closes it. */
    @Test
    public void batteryAlertKeptWhenItsScreenIsRecreated() throws Exception {
        synchronized (server) {
            server.rows("schedules").forEach(r -> r.getAsJsonObject().addProperty("Note", "!1 SN001 冷凍庫"));
        }
        until(() -> Prefs.getDeviceId() != null && tracking.isConnected(Prefs.getDeviceId()), Steps.WAIT);
        tracking.pushCenterMessage(Prefs.getDeviceId(), "KEY-U001", "S02" + TODAY + "0");
        until(() -> count("SELECT * FROM T_SCHEDULE WHERE Note LIKE '!1%'") > 0, Steps.WAIT);
        runningTask();
        menu.findViewById(R.id.IbnOptionmenu).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.BtnOptionMenuLogout).performClick();
        Steps.press(Steps.alert("PD00A09004Q"), AlertDialog.BUTTON_POSITIVE);
        AlertDialog first = Steps.alert("電池残量アラート");
        menu.recreate();
        until(() -> top() instanceof ActTopmenu && top() != menu && Steps.shown() != null && Steps.shown() != first, Steps.WAIT);
        AlertDialog again = Steps.alert("電池残量アラート");
        assertTrue(shadowOf(again).getMessage().toString().contains("冷凍庫"));
        Steps.press(again, AlertDialog.BUTTON_POSITIVE);
    }

    /** A status picked in the action bar (with its comment where asked) is sent; one picked while the server can't be reached is kept and sent later. */
    @Test
    public void statusSentOrKeptUntilTheServerIsReached() throws Exception {
        pickStatus(1);
        until(() -> sent("2") != null && "2".equals(new AppSettings(app).StatusNo()), Steps.WAIT);
        pickStatus(2);
        AlertDialog comment = Steps.alert("作業中コメント");
        ((EditText) comment.findViewById(R.id.editText_Comment)).setText("点検作業");
        Steps.press(comment, AlertDialog.BUTTON_POSITIVE);
        until(() -> sent("3") != null && "点検作業".equals(BusinessServer.str(sent("3"), "StatusComment")), Steps.WAIT);

        BusinessServer.down();
        pickStatus(3);
        until(() -> count("SELECT * FROM T_STATUS_HISTORY WHERE StatusNo = '4' AND SendFlag = '0'") == 1, Steps.WAIT);
        BusinessServer.up();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until(() -> sent("4") != null && count("SELECT * FROM T_STATUS_HISTORY WHERE SendFlag = '0'") == 0, Steps.WAIT);
    }

    /** A status picked while the server can't be reached shows the send-failure message and the bar keeps the status it had. */
    @Test
    public void statusPutBackWhenTheServerCannotBeReached() throws Exception {
        pickStatus(1);
        until(() -> sent("2") != null && "2".equals(new AppSettings(app).StatusNo()), Steps.WAIT);

        BusinessServer.down();
        try {
            pickStatus(3);
            MessageSteps.okAlert(menu, "PD00A00010W");
            assertEquals("2", MessageSteps.text(menu, R.id.txt_StatusNo));
        } finally {
            BusinessServer.up();
        }
    }

    /** Opens the top menu's status list and picks a row (M_STATUS in StatusNo order: 1, 2, 3, 4, 9). */
    private void pickStatus(int row) {
        menu.findViewById(R.id.LlyStatus).performClick();
        ListView list = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.LstStatus);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        AppStart.step();
    }

    /** The last status of that number the server got through SendStatus, or null. */
    private JsonObject sent(String statusNo) {
        JsonObject found = null;
        synchronized (server) {
            for (JsonElement e : server.rows("statusHistory")) {
                JsonObject r = e.getAsJsonObject();
                if ("SendStatus".equals(BusinessServer.str(r, "Page")) && statusNo.equals(BusinessServer.str(r, "StatusNo"))) {
                    found = r;
                }
            }
        }
        return found;
    }

    /** ActivityManager.getRunningTasks(1) names the screen in front, as on a device (Robolectric's list is empty). */
    private void runningTask() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, top().getClass());
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    private int count(String sql) {
        SQLiteDatabase db = null;
        try {
            db = new ComSQLite(app).getReadableDatabase();
            try (Cursor c = db.rawQuery(sql, null)) {
                return c.getCount();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
