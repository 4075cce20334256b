package com.caldavo.system.CALDAVOLocationService.schedule;

import static com.caldavo.system.CALDAVOLocationService.common.message.MessageSteps.okAlert;
import static com.caldavo.system.CALDAVOLocationService.common.message.MessageSteps.pressOk;
import static com.caldavo.system.CALDAVOLocationService.common.message.MessageSteps.text;
import static com.caldavo.system.CALDAVOLocationService.common.message.MessageSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.image.ActImageView;
import com.caldavo.system.CALDAVOLocationService.image.ShootImage;
import com.caldavo.system.CALDAVOLocationService.login.ActTopmenu;
import com.caldavo.system.CALDAVOLocationService.login.Download;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;

import standin.AppStart;
import standin.business.BusinessServer;

/** The schedule jobs through their screens, against the business stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    private BusinessServer server;
    private Application app;
    private String today;

    /** The device as the login of U001 (authority 3, car C001) leaves it. */
    @Before
    public void loggedIn() throws Exception {
        AppStart.standIns();
        server = BusinessServer.reset();
        AppStart.device();
        app = RuntimeEnvironment.getApplication();
        // one shared storage, as on a device (the sandbox gives the public folders another root)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        LOG.start(app);
        today = ComOther.getNowDate();
        AppSettings s = new AppSettings(app);
        s.WebServiceUrl(BusinessServer.BASE_URL);
        s.UserId("U001");
        s.PlsKey(server.login(server.find("users", "UserId", "U001")));
        s.CompanyId("1000");
        s.UserAuthority("3");
        s.CarId("C001");
        s.CarName("1号車");
        s.CarNo("品川 400 あ 1001");
        s.BusinessDate(today);
        s.LogInOut("1");
        s.ScheduleInitialScreen("1");
        Download.downloadSystem(app);
        Download.downloadAccount(app);
        Download.downloadItem(app);
        Download.downloadStatus(app);
        ComSchedule.downloadSchedule(app, today);
    }

    @After
    public void stopStandIns() throws Exception {
        AppStart.stopStandIns();
    }

    @Test
    public void listFromTopMenuReorderedAndOpened() {
        ActTopmenu top = Robolectric.buildActivity(ActTopmenu.class).setup().get();
        top.findViewById(R.id.btn_schedule).performClick();
        ActScheduleList list = Robolectric.buildActivity(ActScheduleList.class, shadowOf(top).getNextStartedActivity()).setup().get();
        SortableListView rows = (SortableListView) until(list, () -> {
            ListView lv = list.findViewById(R.id.lst_Schedule);
            return lv != null && lv.getChildCount() == 3;
        }).findViewById(R.id.lst_Schedule);
        assertEquals("丸の内ビル", ((TextView) rows.getChildAt(0).findViewById(R.id.txt_LocationName)).getText().toString());

        drag(rows, 0, 2);
        until(list, () -> "3".equals(field("schedules", "1", "Order")) && "1".equals(field("schedules", "2", "Order")));

        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(ActScheduleDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("2", details.getStringExtra("ScheduleNo"));
        assertEquals(0, details.getIntExtra("UserMode", -1));

        // another worker's day, read-only
        ActScheduleList other = Robolectric.buildActivity(ActScheduleList.class, new Intent(app, ActScheduleList.class)
                .putExtra("UserMode", 1).putExtra("OtherUserId", "U004")).setup().get();
        until(other, () -> rows(other) == 1);
        assertEquals("練馬倉庫", ((TextView) ((ListView) other.findViewById(R.id.lst_Schedule)).getChildAt(0).findViewById(R.id.txt_LocationName)).getText().toString());
        assertEquals(View.GONE, other.findViewById(R.id.grp_ListButton).getVisibility());
    }

    @Test
    public void statusOfAScheduleChangedOnTheManagerTerminalRereadsTheDay() throws Exception {
        ActScheduleDetails d = firstSchedule();
        server.rows("schedules").get(0).getAsJsonObject().addProperty("ManageTerminalUpdateState", "1");
        server.rows("schedules").get(1).getAsJsonObject().addProperty("Note", "時間変更");
        d.findViewById(R.id.btn_Arrive).performClick();
        okDialog(d, "");
        okAlert(d, "PD00A05001I");
        until(d, d::isFinishing);
        assertEquals("0", field("schedules", "1", "ResultStatusNo"));
        SQLiteDatabase db = new ComSQLite(app).getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT Note FROM T_SCHEDULE WHERE ScheduleNo = 2", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("時間変更", c.getString(0));
        } finally {
            db.close();
        }
    }

    @Test
    public void detailsStatusesAttachmentPhotoAndCarNavi() throws Exception {
        AppSettings s = new AppSettings(app);
        s.CarNaviCooperative(CarNaviCooperative.CooperativeMode.YAHOO);
        ComponentName navi = new ComponentName("standin.carnavi", "standin.carnavi.Navi");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(navi);
        IntentFilter scheme = new IntentFilter(Intent.ACTION_VIEW);
        scheme.addCategory(Intent.CATEGORY_DEFAULT);
        scheme.addDataScheme("yjcarnavi");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(navi, scheme);

        ActScheduleDetails d = firstSchedule();
        until(d, () -> d.findViewById(R.id.ScheduleFileAttachItem1).isShown());

        // the attached file: handed from the application server to the public folder, fetched, shown by a viewer
        d.findViewById(R.id.ScheduleFileAttachItem1).findViewById(R.id.TxtFileTitle).performClick();
        Intent view = nextStarted(d, Intent.ACTION_VIEW);
        assertEquals("text/plain", view.getType());
        // car navigation is handed the destination
        d.findViewById(R.id.btn_induction).performClick();
        assertTrue(nextStarted(d, Intent.ACTION_VIEW).getDataString().startsWith("yjcarnavi://navi/select?lat=35.6"));

        // a photo: the camera's result, a title, the upload
        d.findViewById(R.id.btn_shoot_attach_image).performClick();
        Intent camera = nextStarted(d, MediaStore.ACTION_IMAGE_CAPTURE);
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(ShootImage.getImageFilename())) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(d).receiveResult(camera, Activity.RESULT_OK, null);
        okDialog(d, "入口");
        until(d, () -> "入口".equals(field("scheduleAttaches", "1", "ImageTitle")));
        // a tap shows it in the image view, where its title is changed; a long press deletes it, after the question
        GridView grid = d.findViewById(R.id.GrdAttachImageList);
        until(d, () -> grid.getCount() > 1);
        grid.getOnItemClickListener().onItemClick(grid, grid.getChildAt(0), 0, 0);
        ActImageView image = Robolectric.buildActivity(ActImageView.class, shadowOf(d).getNextStartedActivity()).setup().get();
        until(image, () -> image.findViewById(R.id.BtnModImageTitle) != null);
        image.findViewById(R.id.BtnModImageTitle).performClick();
        okDialog(image, "正面入口");
        until(image, () -> "正面入口".equals(field("scheduleAttaches", "1", "ImageTitle")));
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        okAlert(d, "PD00A08102Q");
        until(d, () -> field("scheduleAttaches", "1", "ImageTitle") == null);

        // arrive, then depart with a comment: the statuses reach the server and the next schedule is shown
        d.findViewById(R.id.btn_Arrive).performClick();
        okDialog(d, "");
        until(d, () -> "1".equals(field("schedules", "1", "ResultStatusNo")));
        d.findViewById(R.id.btn_Starting).performClick();
        okDialog(d, "完了");
        until(d, () -> "2".equals(field("schedules", "1", "ResultStatusNo")) && text(d, R.id.txt_LocationName).equals("大手町センター"));
        assertEquals("完了", field("schedules", "1", "ResultsCommentOfDeparture"));
        assertEquals("2", d.mScheduleNo);
    }

    @Test
    public void newScheduleWithPickedLocationAndTimesThenConflictingEdit() throws Exception {
        ActScheduleList list = Robolectric.buildActivity(ActScheduleList.class, new Intent(app, ActScheduleList.class)).setup().get();
        until(list, () -> rows(list) == 3);
        list.findViewById(R.id.btn_NewSchedule).performClick();
        Intent editIntent = shadowOf(list).getNextStartedActivity();
        assertEquals("1", editIntent.getStringExtra("Mode"));
        ActScheduleEdit edit = Robolectric.buildActivity(ActScheduleEdit.class, editIntent).setup().get();
        until(edit, () -> edit.findViewById(R.id.btn_Save) != null);

        // the location comes back from the location search
        edit.findViewById(R.id.IbnLocationSearch).performClick();
        Intent search = shadowOf(edit).getNextStartedActivity();
        assertEquals("com.caldavo.system.CALDAVOLocationService.location.ActLocationSearch", search.getComponent().getClassName());
        shadowOf(edit).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("LocationId", "L002")
                .putExtra("LocationName", "大手町センター").putExtra("WorkingHours", 45).putExtra("Latitude", 35.6865).putExtra("Longitude", 139.7632));
        // date and time pickers; the departure follows the arrival by the location's working hours
        edit.findViewById(R.id.textView_PlanArrivalDate).performClick();
        pressOk();
        edit.findViewById(R.id.textView_PlanArrivalTime).performClick();
        pressOk();
        String departure = text(edit, R.id.textView_PlanStartingTime);
        assertEquals(ComOther.toTimeFormat(ComOther.TimeAdd(ComOther.toDate(text(edit, R.id.textView_PlanArrivalTime), "H:mm"), 45)), departure);
        edit.findViewById(R.id.btn_Save).performClick();
        until(edit, edit::isFinishing);
        assertEquals("L002", field("schedules", "4", "LocationId"));
        assertEquals("4", field("schedules", "4", "Order"));
        assertEquals(today + " " + departure + ":00", field("schedules", "4", "EstimatedTimeOfDeparture"));
        shadowOf(list).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        until(list, () -> rows(list) == 4);

        // an edit of a schedule the manager is changing: refused with 13, the day is read again and the screen closes
        JsonObject managed = server.rows("schedules").get(1).getAsJsonObject();
        managed.addProperty("ManageTerminalUpdateState", "1");
        managed.addProperty("Note", "担当変更");
        ActScheduleEdit conflict = Robolectric.buildActivity(ActScheduleEdit.class, new Intent(app, ActScheduleEdit.class)
                .putExtra("Mode", "3").putExtra("BusinessDate", today).putExtra("ScheduleNo", "2").putExtra("Order", "2")).setup().get();
        until(conflict, () -> conflict.findViewById(R.id.btn_Save) != null);
        conflict.findViewById(R.id.btn_Save).performClick();
        okAlert(conflict, "PD00A05001I");
        until(conflict, conflict::isFinishing);
        assertEquals(5010, shadowOf(conflict).getResultIntent().getIntExtra("BackRequestCode", 0));
        SQLiteDatabase db = new ComSQLite(app).getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT Note FROM T_SCHEDULE WHERE ScheduleNo = 2", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("担当変更", c.getString(0));
        } finally {
            db.close();
        }
    }

    @Test
    public void itemsAddedWithNewScheduleThenChangedAndDeleted() throws Exception {
        new AppSettings(app).CompanyId("AO1506your");
        ActScheduleEdit edit = Robolectric.buildActivity(ActScheduleEdit.class, new Intent(app, ActScheduleEdit.class).putExtra("Mode", "1")
                .putExtra("BusinessDate", today).putExtra("ScheduleNo", "").putExtra("LocationId", "L003").putExtra("LocationName", "練馬倉庫")).setup().get();
        until(edit, () -> edit.findViewById(R.id.btn_Item_Entry) != null);
        edit.findViewById(R.id.btn_Item_Entry).performClick();
        Intent[] next = new Intent[1];
        until(edit, () -> (next[0] = shadowOf(edit).getNextStartedActivity()) != null);
        ActScheduleEditItem items = Robolectric.buildActivity(ActScheduleEditItem.class, next[0]).setup().get();
        until(items, () -> items.findViewById(R.id.lst_Item) != null && ((ListView) items.findViewById(R.id.lst_Item)).getChildCount() > 0);
        View row = ((ListView) items.findViewById(R.id.lst_Item)).getChildAt(0);
        ((Spinner) row.findViewById(R.id.spn_ItemName)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        row.findViewById(R.id.btn_Up).performClick();
        row.findViewById(R.id.btn_Up).performClick();
        items.findViewById(R.id.btn_Save).performClick();
        until(items, items::isFinishing);
        assertEquals("L003", field("schedules", "4", "LocationId"));
        assertEquals("I002", field("scheduleItems", "4", "ManagementNo"));
        assertEquals("2", field("scheduleItems", "4", "Mount"));
        assertTrue(ActScheduleEdit.mFinishFlg.getFinishFlg());

        // the info tab's row of a schedule's item opens it for change, then for delete
        ActScheduleDetails d = firstSchedule();
        d.findViewById(R.id.BtnDelivery).performClick();
        ActEditItem change = openItem(d);
        change.findViewById(R.id.btn_Up).performClick();
        change.findViewById(R.id.btn_Entry).performClick();
        until(change, () -> change.isFinishing() && "2".equals(field("scheduleItems", "1", "Mount")));
        shadowOf(d).receiveResult(change.getIntent(), Activity.RESULT_OK, null);
        until(d, () -> !ActScheduleDetails.mProgressDialog.isShowing());
        if (!d.findViewById(R.id.ScheduleItem1).isShown()) {
            d.findViewById(R.id.BtnDelivery).performClick();
        }
        ActEditItem delete = openItem(d);
        delete.findViewById(R.id.btn_Delete).performClick();
        until(delete, () -> delete.isFinishing() && field("scheduleItems", "1", "ManagementNo") == null);
    }

    /** The details of today's first schedule (the info tab first), once drawn. */
    private ActScheduleDetails firstSchedule() {
        ActScheduleDetails d = Robolectric.buildActivity(ActScheduleDetails.class, new Intent(app, ActScheduleDetails.class)
                .putExtra("BusinessDate", today).putExtra("ScheduleNo", "1").putExtra("UserMode", 0)).setup().get();
        return (ActScheduleDetails) until(d, () -> text(d, R.id.txt_LocationName).equals("丸の内ビル"));
    }

    /** Taps the info tab's first item row and opens the item screen it starts. */
    private static ActEditItem openItem(ActScheduleDetails d) {
        until(d, () -> d.findViewById(R.id.ScheduleItem1).isShown());
        d.findViewById(R.id.ScheduleItem1).performClick();
        Intent intent = shadowOf(d).getNextStartedActivity();
        assertEquals("3", intent.getStringExtra("Mode"));
        ActEditItem item = Robolectric.buildActivity(ActEditItem.class, intent).setup().get();
        until(item, () -> item.findViewById(R.id.btn_Entry) != null);
        return item;
    }

    /** The rows of a schedule list (0 before it is shown). */
    private static int rows(ActScheduleList list) {
        ListView lv = list.findViewById(R.id.lst_Schedule);
        return lv == null ? 0 : lv.getCount();
    }

    /** The next intent the screen started, which must have the action (the background task may still be on its way). */
    private static Intent nextStarted(Activity a, String action) {
        Intent[] found = new Intent[1];
        until(a, () -> (found[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(action, found[0].getAction());
        return found[0];
    }

    /** Types the text into the comment or title dialog on top and presses its OK. */
    private static void okDialog(Activity a, String text) {
        EditText[] edit = new EditText[1];
        until(a, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ((edit[0] = ShadowDialog.getLatestDialog().findViewById(R.id.editText_Comment)) != null
                || (edit[0] = ShadowDialog.getLatestDialog().findViewById(R.id.ExtImageTitle)) != null));
        edit[0].setText(text);
        pressOk();
    }

    /** Long press on row from, move to row to, release: what a finger does on the list. */
    private void drag(SortableListView lv, int from, int to) {
        long down = SystemClock.uptimeMillis();
        float x = lv.getWidth() / 2f;
        View src = lv.getChildAt(from);
        View dst = lv.getChildAt(to);
        lv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, src.getTop() + src.getHeight() / 2f, 0));
        lv.onItemLongClick(lv, src, from, from);
        lv.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, x, dst.getTop() + dst.getHeight() / 2f, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, dst.getTop() + dst.getHeight() / 2f, 0));
    }

    /** A field of the stand-in's row of U001 for today's schedule no. */
    private String field(String section, String scheduleNo, String name) {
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
}
