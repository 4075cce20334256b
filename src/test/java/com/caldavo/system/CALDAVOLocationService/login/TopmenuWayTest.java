/*
 * Robolectric tests for the path a worker takes after logging in: choosing the business date,
 * picking a worker (directly or through ActUserSearch), starting a course and arriving at the top
 * menu. Each test starts fresh servers in setUp and drives the screens through Steps and the
 * private helpers. The helpers are chained: Steps.loggedIn leaves the business-date screen on top,
 * toCourseList continues from there, and startCourse finishes at the top menu. Assertions compare
 * what the app stores in AppSettings or shows on screen with rows read from the BusinessServer
 * data, so the expected values follow that data rather than being fixed in the test.
 */
package com.caldavo.system.CALDAVOLocationService.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.AppStart.device;
import static standin.AppStart.standIns;
import static standin.AppStart.stopStandIns;
import static standin.AppStart.top;
import static standin.AppStart.until;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ELTEVAN.tracking.Prefs;
import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.map.ActMap;
import com.caldavo.system.CALDAVOLocationService.message.ActMessageList;
import com.caldavo.system.CALDAVOLocationService.schedule.ActScheduleList;
import com.caldavo.system.CALDAVOLocationService.schedule.ActTemplateList;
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

import java.util.ArrayList;
import java.util.List;

import standin.business.BusinessServer;
import standin.tracking.TrackingServer;

/** Business date, worker (ActUserSelect / ActUserSearch), course, top menu: the way after the login. */
@RunWith(RobolectricTestRunner.class)
public class TopmenuWayTest {

    /**
     * All AppSettings instances are built on this application, so reads here see what the screens
     * wrote.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppSettings settings = new AppSettings(app);
    private TrackingServer tracking;
    private BusinessServer business;

    @Before
    public void setUp() throws Exception {
        // The returned TrackingServer is kept so tests can check that the device has connected to
        // it.
        tracking = standIns();
        // The business data is reset before each test, so schedules added by one course start do
        // not leak into the next test.
        business = BusinessServer.reset();
        device();
    }

    @After
    public void tearDown() throws Exception {
        // Stops what standIns started, so the next test's setUp can start the servers again.
        stopStandIns();
    }

    @Test
    public void dayWithoutSchedulesIsConfirmedBeforeTheWorkerScreen() {
        Activity screen = Steps.loggedIn("U001", "pass1234");
        Spinner days = screen.findViewById(R.id.SpnBusinessDateSelect);
        // Moves one entry past the default day; the test relies on that next day having no
        // schedules, which makes BtnEntry ask for confirmation first.
        days.setSelection(days.getSelectedItemPosition() + 1);
        screen.findViewById(R.id.BtnEntry).performClick();
        Steps.press(Steps.alert("確認"), AlertDialog.BUTTON_POSITIVE);
        until(() -> top() instanceof ActUserSelect, Steps.WAIT);
        // The stored business date must be the confirmed day, one day after getNowDate rather than
        // today.
        assertEquals(ComOther.DateAdd(ComOther.getNowDate(), 1), settings.BusinessDate());
    }

    @Test
    public void pickedWorkerAndGroupAreKeptTheSetupDataLoadedAndTrackingBound() {
        Steps.loggedIn("U001", "pass1234");
        // Read right after the login, so the later assertion shows that picking another worker and
        // group keeps the same session key.
        String plsKey = settings.PlsKey();
        toCourseList("U004", "G02", "高橋 次郎");
        assertEquals("G02", settings.GroupId());
        assertEquals("U004", settings.UserId());
        assertEquals(plsKey, settings.PlsKey());
        assertEquals("1", settings.LogInOut());
        // The course list holds exactly one course for the picked worker in that group.
        assertEquals(1, ((ListView) top().findViewById(R.id.lst_Template)).getCount());
        // Passing the setup also binds the app to the tracking service; this waits until the
        // server sees the device.
        until(() -> tracking.isConnected(Prefs.getDeviceId()), Steps.WAIT);
    }

    @Test
    public void chosenCourseCreatesTheDaysSchedules() {
        // Counted before the login, so the assertion measures only what starting the course added,
        // e.g. 0 before and 2 after.
        int before = schedulesOfToday();
        toTopmenu();
        assertEquals(before + 2, schedulesOfToday());
    }

    /** The course U001 starts for a worker he picked shows in the schedule list the top menu opens (the server answers for that worker). */
    @Test
    public void pickedWorkersCourseShowsInTheScheduleList() {
        Steps.loggedIn("U001", "pass1234");
        startCourse(toCourseList("U004", "G02", "高橋 次郎"));
        until(() -> top() instanceof ActTopmenu && top().findViewById(R.id.btn_schedule) != null, Steps.WAIT)
                .findViewById(R.id.btn_schedule).performClick();
        ListView list = until(() -> top() instanceof ActScheduleList && top().findViewById(R.id.lst_Schedule) != null
                && ((ListView) top().findViewById(R.id.lst_Schedule)).getChildCount() > 0, Steps.WAIT).findViewById(R.id.lst_Schedule);
        // Expected names come from the server rows for the picked worker and today, kept in the
        // order the server holds them.
        List<String> expected = new ArrayList<>();
        for (JsonElement e : business.rows("schedules")) {
            JsonObject s = e.getAsJsonObject();
            if ("U004".equals(BusinessServer.str(s, "UserId")) && ComOther.getNowDate().equals(BusinessServer.str(s, "BusinessDate"))) {
                expected.add(BusinessServer.str(s, "LocationName"));
            }
        }
        List<String> shown = new ArrayList<>();
        // getChildCount only counts rows that have views, so this relies on both rows being laid
        // out.
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(text(list.getChildAt(i), R.id.txt_LocationName));
        }
        // Checked first so that two empty lists cannot make the next assertion pass.
        assertEquals(2, expected.size());
        assertEquals(expected, shown);
    }

    @Test
    public void topMenuShowsTheDayAndOpensItsScreens() {
        Activity menu = toTopmenu();
        assertEquals("山田 太郎", text(menu, R.id.txt_user));
        assertEquals("1号車", text(menu, R.id.txt_car));
        assertEquals(ComOther.toDateFormat(ComOther.getNowDate(), "yyyy/MM/dd (E)"), text(menu, R.id.txt_date));
        // The badge should equal the number of messages replied to U001 whose ReplyOpenFlag is
        // still "0".
        int unopened = 0;
        for (JsonElement m : business.rows("messages")) {
            unopened += "U001".equals(BusinessServer.str(m.getAsJsonObject(), "ReplyUserId"))
                    && "0".equals(BusinessServer.str(m.getAsJsonObject(), "ReplyOpenFlag")) ? 1 : 0;
        }
        assertEquals(String.valueOf(unopened), text(menu, R.id.txt_unOpened));

        Object[][] buttons = {{R.id.btn_schedule, ActScheduleList.class}, {R.id.btn_map, ActMap.class},
                {R.id.btn_message, ActMessageList.class}, {R.id.btn_temperature_sensor, ActTempSensor.class},
                {R.id.btn_setting, ActApplicationSettings.class}, {R.id.btn_other_user, ActOtherUserSearch.class},
                {R.id.txt_car, ActCarSelect.class}};
        // Each click's intent is taken off the queue, so every assertion sees only the intent of
        // the button just clicked.
        for (Object[] b : buttons) {
            menu.findViewById((Integer) b[0]).performClick();
            assertEquals(((Class<?>) b[1]).getName(), started().getComponent().getClassName());
        }
        menu.findViewById(R.id.btn_contact_email).performClick();
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail and help targets are taken from the server's system row, so they follow
        // whatever that data holds.
        assertEquals("mailto:" + BusinessServer.str(business.data.getAsJsonObject("system"), "MailAddress"), mail.getDataString());
        menu.findViewById(R.id.btn_help).performClick();
        assertEquals(BusinessServer.str(business.data.getAsJsonObject("system"), "AndroidHelpUrl"), started().getDataString());
    }

    /** From the business-date screen: today, then the worker in the group picked through the search: the course list. */
    private Activity toCourseList(String userId, String groupId, String userName) {
        top().findViewById(R.id.BtnEntry).performClick();
        Activity select = until(() -> top() instanceof ActUserSelect, Steps.WAIT);
        select.findViewById(R.id.btn_user_search).performClick();
        ListView users = until(() -> top() instanceof ActUserSearch && top().findViewById(R.id.LstRowStringUser) != null
                && ((ListView) top().findViewById(R.id.LstRowStringUser)).getCount() > 0, Steps.WAIT).findViewById(R.id.LstRowStringUser);
        // Every row matching both user and group is clicked, so a worker listed in several groups
        // is picked in the intended group.
        for (int i = 0; i < users.getCount(); i++) {
            ActUserSearch.clsUserListData row = (ActUserSearch.clsUserListData) users.getItemAtPosition(i);
            if (userId.equals(row.UserId) && groupId.equals(row.GroupId)) {
                users.performItemClick(null, i, i);
            }
        }
        // Clicking a row returns to the worker-select screen; the name check waits until that
        // screen is on top again.
        until(() -> top() == select, Steps.WAIT);
        assertEquals(userName, text(select, R.id.txt_user_name));
        select.findViewById(R.id.btn_user_entry).performClick();
        return until(() -> top() instanceof ActTemplateList && top().findViewById(R.id.lst_Template) != null, Steps.WAIT);
    }

    /** Login as U001 who picks himself in group G01, the first course and 次へ: the top menu once its counts are shown. */
    private Activity toTopmenu() {
        Steps.loggedIn("U001", "pass1234");
        startCourse(toCourseList("U001", "G01", "山田 太郎"));
        // Waits until the unopened-message count is visible, so callers can read the header texts
        // and the count.
        return until(() -> top() instanceof ActTopmenu && top().findViewById(R.id.txt_unOpened) != null
                && top().findViewById(R.id.txt_unOpened).isShown(), Steps.WAIT);
    }

    /** On the course list: the first course and 次へ. */
    private static void startCourse(Activity courses) {
        ListView list = courses.findViewById(R.id.lst_Template);
        // Uses the first visible row, so the course list must already be laid out when this is
        // called.
        list.performItemClick(list.getChildAt(0), 0, 0);
        courses.findViewById(R.id.btn_GoNext).performClick();
    }

    private int schedulesOfToday() {
        int n = 0;
        for (JsonElement e : business.rows("schedules")) {
            JsonObject s = e.getAsJsonObject();
            // Adds one for each server schedule belonging to U001 on today's date.
            n += "U001".equals(BusinessServer.str(s, "UserId")) && ComOther.getNowDate().equals(BusinessServer.str(s, "BusinessDate")) ? 1 : 0;
        }
        return n;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * An overload for views inside list rows, which are not activities.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The activity the last tap started (taken off the device's queue, so it is not launched). */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }
}
