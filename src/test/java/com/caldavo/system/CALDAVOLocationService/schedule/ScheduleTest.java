package com.caldavo.system.CALDAVOLocationService.schedule;

import static com.caldavo.system.CALDAVOLocationService.common.message.MessageSteps.okAlert;
import static com.caldavo.system.CALDAVOLocationService.common.message.MessageSteps.pressOk;
import static com.caldavo.system.CALDAVOLocationService.common.message.MessageSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.caldavo.system.CALDAVOLocationService.map.MapSteps.external;
import static com.caldavo.system.CALDAVOLocationService.map.MapSteps.type;
import static standin.AppStart.top;
import static standin.AppStart.until;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.ELTEVAN.tracking.Prefs;
import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress;
import com.caldavo.system.CALDAVOLocationService.image.ActImageView;
import com.caldavo.system.CALDAVOLocationService.location.ActLocationSearch;
import com.caldavo.system.CALDAVOLocationService.login.ActTopmenu;
import com.caldavo.system.CALDAVOLocationService.map.MapSteps;
import com.caldavo.system.CALDAVOLocationService.settings.ActApplicationSettings;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Calendar;

import standin.AppStart;
import standin.business.BusinessServer;
import standin.tracking.TrackingServer;

/** The schedule jobs from the top menu (U001 logged in from the launcher) through their screens, against the business stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    private static final long WAIT = 60_000;
    private BusinessServer server;
    private TrackingServer tracking;
    private Activity menu;
    private final String today = ComOther.getNowDate();

    @Before
    public void topMenu() throws Exception {
        tracking = AppStart.standIns();
        server = BusinessServer.reset();
        AppStart.device();
        menu = MapSteps.topMenu();
    }

    /** Once the details' tasks are done (a map tab left loading would hold the device's shared task queue), the stand-ins stop. */
    @After
    public void stopStandIns() throws Exception {
        try {
            until(() -> !ActScheduleDetails.mProgressDialog.isShowing(), WAIT);
        } finally {
            AppStart.stopStandIns();
        }
    }

    /** The day's list, reordered by a drag (sent), a row opens its details. */
    @Test
    public void listReorderedAndOpened() {
        SortableListView rows = list().findViewById(R.id.lst_Schedule);
        assertEquals("丸の内ビル", ((TextView) rows.getChildAt(0).findViewById(R.id.txt_LocationName)).getText().toString());
        drag(rows, 0, 2);
        until(() -> "3".equals(field("1", "Order")) && "1".equals(field("2", "Order")), WAIT);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        until(() -> top() instanceof ActScheduleDetails && "2".equals(((ActScheduleDetails) top()).mScheduleNo)
                && "大手町センター".equals(ActScheduleDetails.mSchedule.LocationName), WAIT);
    }

    /** Arrive and depart pressed on the map tab (U001's first tab), then on the info tab tapped in the next schedule. */
    @Test
    public void arriveAndDepartOnTheMapTabAndOnTheInfoTab() {
        ActScheduleDetails d = details(0);
        assertEquals("Map", ((TabHost) d.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        d.findViewById(R.id.btn_Arrive).performClick();
        type(R.id.editText_Comment, "");
        until(() -> "1".equals(field("1", "ResultStatusNo")), WAIT);
        tab(d, 1); // back to the map tab (the arrival turned the screen to the info tab)
        d.findViewById(R.id.btn_Starting).performClick();
        type(R.id.editText_Comment, "完了");
        until(() -> "2".equals(field("1", "ResultStatusNo")) && "2".equals(d.mScheduleNo), WAIT);
        assertEquals("完了", field("1", "ResultsCommentOfDeparture"));

        tab(d, 0);
        until(() -> text(d, R.id.txt_LocationName).equals("大手町センター"), WAIT);
        d.findViewById(R.id.btn_Arrive).performClick();
        type(R.id.editText_Comment, "");
        until(() -> "1".equals(field("2", "ResultStatusNo")), WAIT);
        d.findViewById(R.id.btn_Starting).performClick();
        type(R.id.editText_Comment, "");
        until(() -> "2".equals(field("2", "ResultStatusNo")) && "3".equals(d.mScheduleNo), WAIT);
    }

    /** A status refused because the manager's terminal changed the schedule (13): the day is read again, the screen closes. */
    @Test
    public void statusOfAScheduleChangedOnTheManagerTerminalRereadsTheDay() throws Exception {
        ActScheduleDetails d = details(0);
        synchronized (server) {
            server.rows("schedules").get(0).getAsJsonObject().addProperty("ManageTerminalUpdateState", "1");
            server.rows("schedules").get(1).getAsJsonObject().addProperty("Note", "時間変更");
        }
        d.findViewById(R.id.btn_Arrive).performClick();
        type(R.id.editText_Comment, "");
        okAlert(d, "PD00A05001I");
        until(() -> top() instanceof ActScheduleList, WAIT);
        assertEquals("0", field("1", "ResultStatusNo"));
        assertEquals("時間変更", note("2"));
    }

    /** On the info tab: the attached file opened, car navigation (chosen in the settings), a photo shot, zoomed and panned, retitled, deleted. */
    @Test
    public void attachmentCarNaviAndPhotoOnTheInfoTab() throws Exception {
        ComponentName navi = new ComponentName("standin.carnavi", "standin.carnavi.Navi"); // a navigation app on the device
        shadowOf(menu.getPackageManager()).addActivityIfNotPresent(navi);
        IntentFilter scheme = new IntentFilter(Intent.ACTION_VIEW);
        scheme.addCategory(Intent.CATEGORY_DEFAULT);
        scheme.addDataScheme("yjcarnavi");
        shadowOf(menu.getPackageManager()).addIntentFilterForActivity(navi, scheme);
        menu.findViewById(R.id.btn_setting).performClick();
        Activity settings = until(() -> top() instanceof ActApplicationSettings && top().findViewById(R.id.spn_url_scheme) != null, WAIT);
        ((Spinner) settings.findViewById(R.id.spn_url_scheme)).setSelection(CarNaviCooperative.CooperativeMode.YAHOO);
        AppStart.step();
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        menu = until(() -> top() instanceof ActTopmenu, WAIT);

        ActScheduleDetails d = details(0);
        tab(d, 0);
        until(() -> d.findViewById(R.id.ScheduleFileAttachItem1).isShown(), WAIT);
        d.findViewById(R.id.ScheduleFileAttachItem1).findViewById(R.id.TxtFileTitle).performClick();
        assertEquals("text/plain", external(Intent.ACTION_VIEW).getType());
        d.findViewById(R.id.btn_induction).performClick();
        assertTrue(external(Intent.ACTION_VIEW).getDataString().startsWith("yjcarnavi://navi/select?lat=35.6"));

        d.findViewById(R.id.btn_shoot_attach_image).performClick();
        Intent camera = external(MediaStore.ACTION_IMAGE_CAPTURE);
        try (OutputStream out = d.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(1000, 750, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out); // the camera app
        }
        shadowOf(d).receiveResult(camera, Activity.RESULT_OK, null);
        type(R.id.ExtImageTitle, "入口");
        until(() -> "入口".equals(image("ImageTitle")), WAIT);
        // the strip shows the photo (and the add cell) at a third of its width
        GridView grid = until(() -> ((GridView) d.findViewById(R.id.GrdAttachImageList)).getChildCount() == 2, WAIT).findViewById(R.id.GrdAttachImageList);
        assertTrue(grid.getChildAt(0).getWidth() > 50);

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Activity view = until(() -> top() instanceof ActImageView && top().findViewById(R.id.BtnModImageTitle).isShown()
                && top().findViewById(R.id.ImgImage1st).getWidth() > 0, WAIT);
        // the photo, larger than the screen, is fitted below 1; a pinch zooms it in, and a vertical drag then pans it
        // with its title panel still shown
        ImageView photo = view.findViewById(R.id.ImgImage1st);
        float fitted = matrix(photo, Matrix.MSCALE_X);
        assertTrue("the photo is fitted at " + fitted, fitted < 1);
        pinch(photo);
        float zoomed = matrix(photo, Matrix.MSCALE_X);
        assertTrue("the pinch left the photo at " + zoomed + " (fitted at " + fitted + ")", zoomed > 2 * fitted);
        float top = matrix(photo, Matrix.MTRANS_Y);
        swipe(photo, 100);
        assertEquals("the photo's top after a drag 100 px down", top + 100, matrix(photo, Matrix.MTRANS_Y), 1f);
        assertEquals("the title panel after the drag", View.VISIBLE, view.findViewById(R.id.LlyImageInfo).getVisibility());
        view.findViewById(R.id.BtnModImageTitle).performClick();
        type(R.id.ExtImageTitle, "正面入口");
        until(() -> "正面入口".equals(image("ImageTitle")), WAIT);
        view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        until(() -> top() == d, WAIT);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        okAlert(d, "PD00A08102Q");
        until(() -> image("ImageNo") == null, WAIT);
    }

    /** A new schedule at a searched location with picked times; an edit of a schedule the manager is changing is refused (13). */
    @Test
    public void newScheduleWithPickedLocationAndTimesThenConflictingEdit() throws Exception {
        Activity list = list();
        int count = ((ListView) list.findViewById(R.id.lst_Schedule)).getCount();
        String no = String.valueOf(count + 1);
        list.findViewById(R.id.btn_NewSchedule).performClick();
        Activity edit = until(() -> top() instanceof ActScheduleEdit && top().findViewById(R.id.btn_Save) != null, WAIT);
        edit.findViewById(R.id.IbnLocationSearch).performClick();
        Activity search = until(() -> top() instanceof ActLocationSearch && top().findViewById(R.id.txt_search) != null, WAIT);
        ((EditText) search.findViewById(R.id.txt_search)).setText("大手町");
        search.findViewById(R.id.IbnSearch).performClick();
        ListView found = until(() -> ((ListView) search.findViewById(R.id.LstLocation)).getCount() == 1, WAIT).findViewById(R.id.LstLocation);
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        until(() -> top() == edit && text(edit, R.id.txt_LocationName).equals("大手町センター"), WAIT);
        // date and time pickers; the departure follows the arrival by the location's working hours (45 min)
        edit.findViewById(R.id.textView_PlanArrivalDate).performClick();
        pressOk();
        edit.findViewById(R.id.textView_PlanArrivalTime).performClick();
        pressOk();
        String departure = text(edit, R.id.textView_PlanStartingTime);
        assertEquals(ComOther.toTimeFormat(ComOther.TimeAdd(ComOther.toDate(text(edit, R.id.textView_PlanArrivalTime), "H:mm"), 45)), departure);
        edit.findViewById(R.id.btn_Save).performClick();
        until(() -> top() == list && ((ListView) list.findViewById(R.id.lst_Schedule)).getCount() == count + 1, WAIT);
        assertEquals("L002", field(no, "LocationId"));
        assertEquals(no, field(no, "Order"));
        assertEquals(today + " " + departure + ":00", field(no, "EstimatedTimeOfDeparture"));

        synchronized (server) {
            server.rows("schedules").get(1).getAsJsonObject().addProperty("ManageTerminalUpdateState", "1");
            server.rows("schedules").get(1).getAsJsonObject().addProperty("Note", "担当変更");
        }
        ActScheduleDetails d = details(1);
        tab(d, 0);
        until(() -> d.findViewById(R.id.btn_ScheduleModify).isShown(), WAIT).findViewById(R.id.btn_ScheduleModify).performClick();
        Activity conflict = until(() -> top() instanceof ActScheduleEdit && top().findViewById(R.id.btn_Save) != null, WAIT);
        conflict.findViewById(R.id.btn_Save).performClick();
        okAlert((ActScheduleEdit) conflict, "PD00A05001I");
        until(() -> top() == list, WAIT); // the edit and the details close
        assertEquals("担当変更", note("2"));
    }

    /** A date set in the dialog opened again after the edit screen was recreated (turned) with it open shows on the new screen. */
    @Test
    public void dateSetAfterTheEditScreenWasRecreatedShowsOnTheNewScreen() {
        list().findViewById(R.id.btn_NewSchedule).performClick();
        Activity edit = until(() -> top() instanceof ActScheduleEdit && top().findViewById(R.id.btn_Save) != null, WAIT);
        edit.findViewById(R.id.textView_PlanArrivalDate).performClick();
        edit.recreate(); // the dialog goes with the old screen
        Activity turned = until(() -> top() instanceof ActScheduleEdit && top() != edit && top().findViewById(R.id.btn_Save) != null, WAIT);
        turned.findViewById(R.id.textView_PlanArrivalDate).performClick();
        datePicker(((AlertDialog) ShadowDialog.getLatestDialog()).getWindow().getDecorView()).updateDate(2030, Calendar.JANUARY, 15);
        pressOk();
        assertEquals("2030/01/15", text(turned, R.id.textView_PlanArrivalDate));
    }

    /** A schedule change told while the server can't be reached keeps the day: reordered (not sent) and read again, the list still shows it. */
    @Test
    public void scheduleChangeToldWhileTheServerCannotBeReachedKeepsTheDay() throws Exception {
        ActScheduleList list = (ActScheduleList) list();
        until(() -> Prefs.getDeviceId() != null && tracking.isConnected(Prefs.getDeviceId()), WAIT);
        BusinessServer.down();
        try {
            tracking.pushCenterMessage(Prefs.getDeviceId(), "KEY-U001", "S02" + today.replace("/", "") + "0");
            okAlert(list, "PD00A00010W");
            SortableListView rows = list.findViewById(R.id.lst_Schedule);
            int count = rows.getCount();
            drag(rows, 0, 2);
            okAlert(list, "PD00A00010W");
            until(() -> list.getSupportFragmentManager().getFragments().stream()
                    .noneMatch(f -> f instanceof DlgProgress && ((DlgProgress) f).isShowing()), WAIT);
            assertEquals(count, rows.getCount());
            assertEquals("大手町センター", ((TextView) rows.getChildAt(0).findViewById(R.id.txt_LocationName)).getText().toString());
        } finally {
            BusinessServer.up();
        }
    }

    /** The day sent without coordinates for the schedules not visited yet, and a photo sent without a title: listed, the photo shown in the details. */
    @Test
    public void scheduleWithoutCoordinatesAndPhotoWithoutTitleShown() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        String name = today.replace("/", "") + "_1_1.jpg";
        synchronized (server) {
            for (JsonElement e : server.rows("schedules")) {
                JsonObject r = e.getAsJsonObject();
                if ("0".equals(BusinessServer.str(r, "ResultStatusNo"))) {
                    for (String f : new String[]{"ResultsLatitudeOfArrival", "ResultsLongitudeOfArrival", "ResultsLatitudeOfDeparture", "ResultsLongitudeOfDeparture"}) {
                        r.addProperty(f, "");
                    }
                }
            }
            JsonObject photo = new JsonObject();
            photo.addProperty("UserId", "U001");
            photo.addProperty("BusinessDate", today);
            photo.addProperty("ScheduleNo", "1");
            photo.addProperty("ImageNo", 1);
            photo.addProperty("PhotographyDatetime", today + " 08:50:00");
            photo.addProperty("AttachFilename", name);
            photo.addProperty("Url", server.publish("SCH/" + name, jpeg.toByteArray()));
            server.rows("scheduleAttaches").add(photo);
            server.rows("schedules").get(0).getAsJsonObject().addProperty("AttachEntryAmount", "1");
        }
        ActScheduleDetails d = details(0);
        tab(d, 0);
        until(() -> ((GridView) d.findViewById(R.id.GrdAttachImageList)).getChildCount() == 2, WAIT);
    }

    /** The day's schedule list from the top menu, once its rows are shown. */
    private Activity list() {
        menu.findViewById(R.id.btn_schedule).performClick();
        return until(() -> top() instanceof ActScheduleList && MapSteps.rows(top(), R.id.lst_Schedule) > 0, WAIT);
    }

    /** The details of the list's row, once the tab they open on is ready (its progress dialog closed). */
    private ActScheduleDetails details(int row) {
        ListView rows = (top() instanceof ActScheduleList ? top() : list()).findViewById(R.id.lst_Schedule);
        rows.performItemClick(rows.getChildAt(row), row, row);
        return (ActScheduleDetails) until(() -> top() instanceof ActScheduleDetails && !ActScheduleDetails.mProgressDialog.isShowing(), WAIT);
    }

    /** Taps the tab strip's tab (0 info, 1 map) once the screen is ready, and waits until the tab is ready. */
    private static void tab(ActScheduleDetails d, int index) {
        until(() -> !ActScheduleDetails.mProgressDialog.isShowing(), WAIT); // the user waits while it is shown
        ((TabHost) d.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
        until(() -> !ActScheduleDetails.mProgressDialog.isShowing(), WAIT);
    }

    /** The date picker within the view (a dialog's window). */
    private static DatePicker datePicker(View v) {
        if (v instanceof DatePicker) {
            return (DatePicker) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            DatePicker p = datePicker(((ViewGroup) v).getChildAt(i));
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /** Long press on row from, move to row to, release: what a finger does on the list. */
    private static void drag(SortableListView lv, int from, int to) {
        long down = SystemClock.uptimeMillis();
        float x = lv.getWidth() / 2f;
        View src = lv.getChildAt(from);
        View dst = lv.getChildAt(to);
        lv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, src.getTop() + src.getHeight() / 2f, 0));
        lv.onItemLongClick(lv, src, from, from);
        lv.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, x, dst.getTop() + dst.getHeight() / 2f, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, dst.getTop() + dst.getHeight() / 2f, 0));
    }

    /** Two fingers put on the middle of the view, spread apart step by step, and lifted. */
    private static void pinch(View v) {
        long down = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x, y - 20));
        v.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y - 20, x, y + 20));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, x - 5 * i, y - 20 - 15 * i, x + 5 * i, y + 20 + 15 * i));
        }
        v.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - 50, y - 170, x + 50, y + 170));
        v.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x - 50, y - 170));
    }

    /** One finger put on the middle of the view, moved straight down by dy in steps, and lifted. */
    private static void swipe(View v, int dy) {
        long down = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x, y));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, x, y + dy * i / 5f));
        }
        v.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x, y + dy));
    }

    /** A touch screen event with a finger at each of the x, y pairs. */
    private static MotionEvent touch(long down, int action, float... xy) {
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < fingers.length; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
            at[i].pressure = 1;
            at[i].size = 1;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fingers.length, fingers, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** A value of the matrix the view draws its image with. */
    private static float matrix(ImageView v, int which) {
        float[] values = new float[9];
        v.getImageMatrix().getValues(values);
        return values[which];
    }

    /** A field of the stand-in's row of U001 for today's schedule no. */
    private String field(String scheduleNo, String name) {
        return row("schedules", scheduleNo, name);
    }

    /** A field of the stand-in's image of today's schedule 1, or null when it has none. */
    private String image(String name) {
        return row("scheduleAttaches", "1", name);
    }

    private String row(String section, String scheduleNo, String name) {
        synchronized (server) {
            for (JsonElement e : server.rows(section)) {
                JsonObject r = e.getAsJsonObject();
                if ("U001".equals(BusinessServer.str(r, "UserId")) && today.equals(BusinessServer.str(r, "BusinessDate"))
                        && scheduleNo.equals(BusinessServer.str(r, "ScheduleNo"))) {
                    return BusinessServer.str(r, name);
                }
            }
        }
        return null;
    }

    /** The note of today's schedule in the device's database. */
    private static String note(String scheduleNo) throws Exception {
        try (Cursor c = new ComSQLite(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT Note FROM T_SCHEDULE WHERE ScheduleNo = ?", new String[]{scheduleNo})) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }
}
