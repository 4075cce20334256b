/*
 * Drives the app under Robolectric from login through its temperature-logger screens, using
 * TrLoggerDevice loggers and the BusinessServer rows. Each test starts logged in as U001 on a
 * chosen business date, then opens screens through the option-menu popup. The tests pair loggers,
 * run a collection check and send store-arrival temperatures, then check both the views and the
 * server rows. Screen changes happen asynchronously, so the helpers poll AppStart.top() or the
 * latest dialog with a time limit. Each poll step lets queued work run before the next check.
 */
package com.caldavo.system.CALDAVOLocationService.tempsensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.login.ActBusinessDateSelect;
import com.caldavo.system.CALDAVOLocationService.login.ActLoginCertify;
import com.caldavo.system.CALDAVOLocationService.login.ActTopmenu;
import com.caldavo.system.CALDAVOLocationService.login.ActUserSelect;
import com.caldavo.system.CALDAVOLocationService.schedule.ActScheduleDetails;
import com.caldavo.system.CALDAVOLocationService.schedule.ActScheduleList;
import com.caldavo.system.CALDAVOLocationService.schedule.ActTempShow;
import com.caldavo.system.CALDAVOLocationService.schedule.ActTemplateList;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AppStart;
import standin.ble.TrLoggerDevice;
import standin.business.BusinessServer;

/** The temperature loggers through the app's screens after a login, against the stand-in loggers. */
@RunWith(RobolectricTestRunner.class)
public class TempLoggerJobsTest {
    /**
     * Epoch seconds half an hour before the run; both loggers are built with it as their START
     * argument.
     */
    private static final long START = System.currentTimeMillis() / 1000 - 1800;
    private Application app;
    private BusinessServer server;
    private String day;
    /** Frozen-item logger: -20.0, -19.5, -19.0 °C logged, then -23.0 °C now (range of the selected item: -30 to -18). */
    private TrLoggerDevice frozen;
    /** Refrigerated-item logger: 3.0, 4.0 °C logged, 12.0 °C now (range of the selected item: 0 to 10). */
    private TrLoggerDevice chilled;

    /**
     * The order matters: AppStart.standIns, the server reset and AppStart.device run before the
     * loggers are powered on and before AppStart.launch.
     */
    @Before
    public void loggedIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppStart.standIns();
        server = BusinessServer.reset();
        AppStart.device();
        // Bluetooth scan and connect permissions are granted before launch, so the app's scanning
        // and connecting are not refused.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        frozen = new TrLoggerDevice("AA:BB:CC:00:00:01", 0x5A000001L, "TR41_01", 4, 600, START, 800, 805, 810).powerOn(app);
        // currentRaw is the live value a logger reports as now, separate from the values passed to
        // its constructor.
        frozen.currentRaw = 770;
        chilled = new TrLoggerDevice("AA:BB:CC:00:00:02", 0x5A000002L, "TR42_02", 1, 600, START, 1030, 1040).powerOn(app);
        chilled.currentRaw = 1120;
        AppStart.launch();
        // Waits up to 90 s until the login screen is in front and its button exists.
        Activity a = AppStart.until(() -> AppStart.top() instanceof ActLoginCertify && AppStart.top().findViewById(R.id.BtnLogin) != null, 90_000);
        ((EditText) a.findViewById(R.id.ExtCompanyId)).setText("1000");
        ((EditText) a.findViewById(R.id.ExtUserId)).setText("U001");
        ((EditText) a.findViewById(R.id.ExtPassword)).setText("pass1234");
        a.findViewById(R.id.BtnLogin).performClick();
        Spinner date = AppStart.until(() -> AppStart.top() instanceof ActBusinessDateSelect
                && AppStart.top().findViewById(R.id.SpnBusinessDateSelect) != null, 60_000).findViewById(R.id.SpnBusinessDateSelect);
        // Moves the spinner two entries past its preselected one; the business date shown there is
        // kept in day, which schedule() uses to match rows.
        date.setSelection(date.getSelectedItemPosition() + 2); // the round of the day after tomorrow, with temperature-logged items
        day = (String) date.getSelectedItem();
        // Date entry, then user entry; the wait that follows accepts either the top menu or the
        // template list, as long as it has the option-menu button.
        click(ActBusinessDateSelect.class, R.id.BtnEntry);
        click(ActUserSelect.class, R.id.btn_user_entry);
        AppStart.until(() -> (AppStart.top() instanceof ActTopmenu || AppStart.top() instanceof ActTemplateList)
                && AppStart.top().findViewById(R.id.IbnOptionmenu) != null, 60_000);
    }

    @After
    public void stopStandIns() throws Exception {
        // Finishes the front screen and steps until none is left, so each finish is processed
        // before the next screen is looked up.
        for (Activity a; (a = AppStart.top()) != null; AppStart.step()) {
            a.finish(); // the device's screens are closed, so the next test starts from none
        }
        AppStart.stopStandIns();
    }

    @Test
    public void sensorScreenPairsAScannedLoggerAndShowsItsLiveReading() throws Exception {
        Activity a = menu(R.id.BtnOptionMenuTemperatureSensor, ActTempSensor.class, R.id.btn_pairing);
        // The range view is found before pairing and read after it, so the same view must be
        // reused rather than rebuilt.
        TextView range = a.findViewById(R.id.vw_item_sensor_1).findViewById(R.id.txt_temp_range);
        pair(a, 0, frozen);
        TextView temperature = a.findViewById(R.id.vw_item_sensor_1).findViewById(R.id.txt_temperature);
        // A new live value is advertised and one step processes it; raw 1050 must show as 5.0 ℃.
        frozen.currentRaw = 1050;
        frozen.advertise(app);
        AppStart.step();
        assertEquals("5.0 \u2103", temperature.getText().toString());
        // 5.0 ℃ lies outside the frozen item's -30 to -18 range, so the reading must turn red.
        assertEquals(Color.RED, temperature.getCurrentTextColor());
        assertEquals("基準温度：-30.0 ～ -18.0", range.getText().toString());
        // The pairing is saved under FROZEN_ITEM as MAC, serial in decimal and name, separated by
        // tabs.
        assertEquals("AA:BB:CC:00:00:01\t" + 0x5A000001L + "\tTR41_01", app.getSharedPreferences(
                TempSensorManager.class.getName(), Context.MODE_PRIVATE).getString("FROZEN_ITEM", null));
    }

    @Test
    public void collectionCheckConnectsEachLoggerAndMarksTheDaysSchedules() throws Exception {
        // The schedule list is opened before the sensor screen, so the sensor screen here is
        // reached from the schedule list's menu.
        menu(R.id.BtnOptionMenuSchedule, ActScheduleList.class, R.id.lst_Schedule);
        Activity a = menu(R.id.BtnOptionMenuTemperatureSensor, ActTempSensor.class, R.id.btn_pairing);
        // Advertised during pairing, but, unlike frozen and chilled, it is never given powerOn.
        TrLoggerDevice gone = new TrLoggerDevice("AA:BB:CC:00:00:03", 0x5A000003L, "TR43_03", 3, 600, START);
        // Usage position 0 gets frozen and position 2 gets gone; chilled is left unpaired in this
        // test.
        pair(pair(a, 0, frozen), 2, gone);
        click(ActTempSensor.class, R.id.btn_bulk_upload);
        click(ActSensorCollect.class, R.id.btn_temp_collect);
        // The pattern accepts any of the three result titles, so a wrong outcome fails at the
        // title assertion below rather than by timing out.
        AlertDialog done = dialog("接続失敗|接続成功|登録失敗");
        assertEquals("接続失敗", shadowOf(done).getTitle().toString());
        // The failure message names the failed logger's serial in hex; frozen's serial must not
        // appear, so it connected.
        assertTrue(shadowOf(done).getMessage().toString().contains("シリアル番号 5A000003"));
        assertFalse(shadowOf(done).getMessage().toString().contains("5A000001"));
        // Schedules 1 and 2 of U001 for the chosen day must both carry the collection-check mark
        // in their Note.
        for (int no = 1; no <= 2; no++) {
            assertTrue(schedule(String.valueOf(no)).get("Note").getAsString().contains("回収確認"));
        }
    }

    @Test
    public void storeArrivalTemperaturesAreSentAndShown() throws Exception {
        Activity a = menu(R.id.BtnOptionMenuTemperatureSensor, ActTempSensor.class, R.id.btn_pairing);
        pair(pair(a, 0, frozen), 1, chilled);
        menu(R.id.BtnOptionMenuSchedule, ActScheduleList.class, R.id.lst_Schedule);
        // Waits until both of the day's schedules are listed before the first one is tapped.
        ListView list = AppStart.until(() -> ((ListView) AppStart.top().findViewById(R.id.lst_Schedule)).getCount() == 2, 30_000)
                .findViewById(R.id.lst_Schedule);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // the details open on the map tab (U001's terminal setting); the info tab is tapped once they are ready
        a = AppStart.until(() -> AppStart.top() instanceof ActScheduleDetails && !ActScheduleDetails.mProgressDialog.isShowing(), 60_000);
        ((TabHost) a.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(0).performClick();
        // The info tab is ready once the location name shows the first schedule's shop.
        AppStart.until(() -> AppStart.top() instanceof ActScheduleDetails && AppStart.top().findViewById(R.id.txt_LocationName) != null
                && "丸の内ビル".equals(((TextView) AppStart.top().findViewById(R.id.txt_LocationName)).getText().toString()), 30_000);
        a = click(ActScheduleDetails.class, R.id.btn_temp_send);
        // Confirms the send prompt with its positive button.
        dialog("温度送信行います。").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog sent = dialog("データを送信しました。|正常終了|エラー|確認");
        assertEquals("データを送信しました。", shadowOf(sent).getTitle().toString());
        // Chilled's 12.0 ℃ lies outside its 0.0–10.0 range, so the result message must list it.
        assertTrue(shadowOf(sent).getMessage().toString().contains("乳製品：0.0～10.0℃\n測定温度：12.0℃"));
        // Frozen's three logged values plus chilled's two give 5 temperature rows.
        assertEquals(5, server.rows("temperatures").size());
        assertEquals(600, frozen.recIntervalSec);
        // Once sent, frozen's log is empty, while its recording interval is still 600.
        assertEquals(0, frozen.log.size());
        // The Note must begin with @, a date and time, then the frozen and refrigerated live
        // values, -23.0 and 12.0; (?s) lets the trailing .* run across line breaks.
        assertTrue(schedule("1").get("Note").getAsString().matches("(?s)@\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d -23\\.0 12\\.0.*"));
        assertTrue(((TextView) a.findViewById(R.id.txt_ScheduleNote)).getText().toString().startsWith("@"));
        sent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        click(ActScheduleDetails.class, R.id.btn_temp_show);
        // The arrival screen counts as loaded once its arrival-time label has text.
        a = AppStart.until(() -> AppStart.top() instanceof ActTempShow && ((TextView) AppStart.top().findViewById(R.id.label_arrivetime)).length() > 0, 30_000);
        assertEquals("-23.0 ℃", ((TextView) a.findViewById(R.id.label_arrivefrozentemp)).getText().toString());
        assertEquals("アイスクリーム", ((TextView) a.findViewById(R.id.label_arrivefrozenitem)).getText().toString());
        assertEquals("12.0 ℃", ((TextView) a.findViewById(R.id.label_arriverefrigeratedtemp)).getText().toString());
        assertEquals("丸の内ビル", ((TextView) a.findViewById(R.id.label_arriveshopname)).getText().toString());
    }

    /** Pairs the logger to the usage at that spinner position through the pairing screen; back on the sensor screen. */
    private Activity pair(Activity sensorScreen, int usage, TrLoggerDevice logger) throws InterruptedException {
        sensorScreen.findViewById(R.id.btn_pairing).performClick();
        // Waits until the pairing screen is in front with its connect button.
        Activity a = AppStart.until(() -> AppStart.top() instanceof ActTempSensorPairing && AppStart.top().findViewById(R.id.btn_connect) != null, 30_000);
        ((Spinner) a.findViewById(R.id.spn_sensor_type)).setSelection(usage);
        logger.advertise(app);
        AppStart.step();
        ListView list = a.findViewById(R.id.lst_available_sensors);
        // Exactly one logger is listed, the one just advertised; a second entry would make row 0
        // ambiguous.
        assertEquals(1, list.getCount());
        // Selects row 0 with the adapter's item id, as a real tap would pass.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        a.findViewById(R.id.btn_connect).performClick();
        // Whatever the confirmation's title, its positive button is pressed; the helper then waits
        // to be back on the sensor screen.
        dialog(".*").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return AppStart.until(() -> AppStart.top() instanceof ActTempSensor, 30_000);
    }

    /** Opens a screen through the action bar's option menu. */
    private Activity menu(int item, Class<? extends Activity> screen, int view) {
        // The activity manager's task list is set to name the front screen, for code that looks up
        // the top activity that way.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = AppStart.top().getComponentName(); // the device's task list names the screen in front
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        AppStart.top().findViewById(R.id.IbnOptionmenu).performClick();
        // The menu item is found in the most recently shown popup window, which the button click
        // just opened.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        return AppStart.until(() -> screen.isInstance(AppStart.top()) && AppStart.top().findViewById(view) != null, 30_000);
    }

    /** Clicks a view of the screen once it is shown; the foremost screen after the click has been handled. */
    private Activity click(Class<? extends Activity> screen, int view) {
        // The view must exist and also be shown, since a view can be inflated but hidden, for
        // example behind a tab.
        Activity a = AppStart.until(() -> screen.isInstance(AppStart.top()) && AppStart.top().findViewById(view) != null
                && AppStart.top().findViewById(view).isShown(), 60_000);
        a.findViewById(view).performClick();
        // One step runs what the click queued, so the returned screen reflects the click.
        AppStart.step();
        return AppStart.top();
    }

    /** Waits for a dialog whose title matches; the device's clock keeps up with real time (the loggers' timeouts run on it). */
    private static AlertDialog dialog(String title) throws InterruptedException {
        // Fails after 90 s of wall-clock time.
        long end = System.currentTimeMillis() + 90_000;
        for (long last = System.currentTimeMillis(), now; ; last = now) {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // String.valueOf turns a missing title into the text "null", so the match never
            // throws.
            if (d != null && d.isShowing() && String.valueOf(shadowOf(d).getTitle()).matches(title)) {
                return d;
            }
            // Checked before each wait step, so a missing dialog ends the test with its title
            // pattern in the message.
            assertTrue("no dialog " + title, System.currentTimeMillis() < end);
            AppStart.step();
            Thread.sleep(10);
            now = System.currentTimeMillis();
            // Advances the main looper's clock by the real time since the last pass, e.g. about 10
            // ms per loop, so timeouts posted on it keep pace with real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
        }
    }

    /**
     * Finds the server's schedule row for U001 on the chosen day with the given number; with no
     * match it fails the test with an AssertionError.
     */
    private JsonObject schedule(String no) {
        for (JsonElement e : server.rows("schedules")) {
            JsonObject s = e.getAsJsonObject();
            if ("U001".equals(BusinessServer.str(s, "UserId")) && day.equals(BusinessServer.str(s, "BusinessDate"))
                    && no.equals(BusinessServer.str(s, "ScheduleNo"))) {
                return s;
            }
        }
        throw new AssertionError("no schedule " + no);
    }
}
