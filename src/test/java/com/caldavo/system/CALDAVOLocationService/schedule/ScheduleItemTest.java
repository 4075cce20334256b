package com.caldavo.system.CALDAVOLocationService.schedule;

import static com.caldavo.system.CALDAVOLocationService.common.message.MessageSteps.text;
import static org.junit.Assert.assertEquals;
import static standin.AppStart.step;
import static standin.AppStart.top;
import static standin.AppStart.until;

import android.app.Activity;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.location.ActLocationSearch;
import com.caldavo.system.CALDAVOLocationService.map.MapSteps;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AppStart;
import standin.business.BusinessServer;

/** Schedule items of company AO1506your (the only one offered item entry), from its worker's login, against the business stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScheduleItemTest {

    private static final long WAIT = 60_000;

    private BusinessServer server;

    @After
    public void stop() throws Exception {
        AppStart.stopStandIns();
    }

    /** A shown item's amount changed with + and −, then deleted; items added with a new schedule. */
    @Test
    public void itemChangedAndDeletedThenItemsAddedWithNewSchedule() throws Exception {
        server = MapSteps.standIns();
        Activity menu = MapSteps.topMenu("AO1506your", "A001", "pass5678");
        menu.findViewById(R.id.btn_schedule).performClick();
        Activity list = until(() -> top() instanceof ActScheduleList && MapSteps.rows(top(), R.id.lst_Schedule) == 3, WAIT);

        // the seeded schedule's details (info tab first): its item row opens the item screen with the amount shown
        ListView schedules = list.findViewById(R.id.lst_Schedule);
        schedules.performItemClick(schedules.getChildAt(0), 0, 0);
        Activity details = until(() -> top() instanceof ActScheduleDetails && text(top(), R.id.txt_LocationName).equals("練馬倉庫"), WAIT);
        details.findViewById(R.id.BtnDelivery).performClick();
        Activity change = openItem(details);
        TextView amount = ((View) change.findViewById(R.id.btn_Up).getParent()).findViewById(R.id.txt_Mount); // the one between − and +
        assertEquals("1", amount.getText().toString());
        change.findViewById(R.id.btn_Up).performClick();
        change.findViewById(R.id.btn_Up).performClick();
        change.findViewById(R.id.btn_Up).performClick();
        change.findViewById(R.id.btn_Down).performClick();
        assertEquals("3", amount.getText().toString());
        change.findViewById(R.id.btn_Entry).performClick();
        until(() -> top() == details && "3".equals(field("scheduleItems", "1", "Mount")) && !ActScheduleDetails.mProgressDialog.isShowing(), WAIT);

        // then deleted (the redraw closed the item list, which has no chilled row)
        details.findViewById(R.id.BtnDelivery).performClick();
        openItem(details).findViewById(R.id.btn_Delete).performClick();
        until(() -> top() == details && field("scheduleItems", "1", "ManagementNo") == null, WAIT);

        // back in the list, a new schedule at a picked location with its items entered on the item screen
        details.findViewById(R.id.IbnHistoryBack).performClick();
        Activity items = newScheduleItems(list);
        View row = ((ListView) items.findViewById(R.id.lst_Item)).getChildAt(0);
        ((Spinner) row.findViewById(R.id.spn_ItemName)).setSelection(2);
        step();
        row.findViewById(R.id.btn_Up).performClick();
        row.findViewById(R.id.btn_Up).performClick();
        items.findViewById(R.id.btn_Save).performClick();
        until(() -> top() == list && field("scheduleItems", "4", "Mount") != null, WAIT); // the edit screen closed itself once the items were saved
        assertEquals("L002", field("schedules", "4", "LocationId"));
        assertEquals("I002", field("scheduleItems", "4", "ManagementNo"));
        assertEquals("2", field("scheduleItems", "4", "Mount"));
    }

    /** Amounts set on a reused row of a list longer than the screen: the count the row shows is the one sent. */
    @Test
    public void amountSetAfterScrollingIsSent() throws Exception {
        server = MapSteps.standIns();
        MapSteps.topMenu("AO1506your", "A001", "pass5678").findViewById(R.id.btn_schedule).performClick();
        Activity list = until(() -> top() instanceof ActScheduleList && MapSteps.rows(top(), R.id.lst_Schedule) == 3, WAIT);
        Activity items = newScheduleItems(list);
        ListView lines = items.findViewById(R.id.lst_Item);
        for (int drags = 0; drags < 10 && lines.getLastVisiblePosition() < lines.getCount() - 1; drags++) {
            drag(lines, lines.getHeight() / 2);
        }
        assertEquals(15, lines.getLastVisiblePosition()); // the last of the sixteen rows
        View row = lines.getChildAt(lines.getChildCount() - 1);
        ((Spinner) row.findViewById(R.id.spn_ItemName)).setSelection(16);
        step();
        ViewGroup bar = (ViewGroup) row.findViewById(R.id.btn_Up).getParent();
        TextView amount = (TextView) bar.getChildAt(bar.indexOfChild(row.findViewById(R.id.btn_Up)) - 1); // the one between − and +
        for (int press = 0; press < 99 && !amount.getText().toString().equals("3"); press++) {
            row.findViewById(R.id.btn_Up).performClick();
        }
        items.findViewById(R.id.btn_Save).performClick();
        until(() -> top() == list && field("scheduleItems", "4", "Mount") != null, WAIT);
        assertEquals("I016", field("scheduleItems", "4", "ManagementNo"));
        assertEquals("3", field("scheduleItems", "4", "Mount"));
    }

    /** A finger's drag up the view by that many pixels, its touches coming into the window as the touch screen's do; it stops before it lifts. */
    private static void drag(View view, int by) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() - 1f;
        long down = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] moved = {0, by / 2f, by, by, by};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent touch = MotionEvent.obtain(down, down + i * 500L, actions[i], x, y - moved[i], 0);
            touch.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            view.getViewRootImpl().dispatchInputEvent(touch);
            step();
        }
    }

    /** From the schedule list, a new schedule at the second location, to its item screen. */
    private static Activity newScheduleItems(Activity list) {
        until(() -> top() == list, WAIT).findViewById(R.id.btn_NewSchedule).performClick();
        Activity edit = until(() -> top() instanceof ActScheduleEdit && top().findViewById(R.id.btn_Item_Entry) != null, WAIT);
        edit.findViewById(R.id.IbnLocationSearch).performClick();
        ListView locations = until(() -> top() instanceof ActLocationSearch && MapSteps.rows(top(), R.id.LstLocation) == 3, WAIT)
                .findViewById(R.id.LstLocation);
        locations.performItemClick(locations.getChildAt(1), 1, 1);
        until(() -> top() == edit && text(edit, R.id.txt_LocationId).equals("L002"), WAIT);
        edit.findViewById(R.id.btn_Item_Entry).performClick();
        return until(() -> top() instanceof ActScheduleEditItem && MapSteps.rows(top(), R.id.lst_Item) > 0, WAIT);
    }

    /** Taps the info tab's first item row and returns the item screen it opens. */
    private static Activity openItem(Activity details) {
        until(() -> details.findViewById(R.id.ScheduleItem1).isShown(), WAIT);
        details.findViewById(R.id.ScheduleItem1).performClick();
        return until(() -> top() instanceof ActEditItem && top().findViewById(R.id.btn_Entry) != null, WAIT);
    }

    /** A field of the stand-in's row of A001 for today's schedule no. */
    private String field(String section, String scheduleNo, String name) {
        synchronized (server) {
            for (JsonElement e : server.rows(section)) {
                JsonObject r = e.getAsJsonObject();
                if ("A001".equals(BusinessServer.str(r, "UserId")) && ComOther.getNowDate().equals(BusinessServer.str(r, "BusinessDate"))
                        && scheduleNo.equals(BusinessServer.str(r, "ScheduleNo"))) {
                    return BusinessServer.str(r, name);
                }
            }
        }
        return null;
    }
}
