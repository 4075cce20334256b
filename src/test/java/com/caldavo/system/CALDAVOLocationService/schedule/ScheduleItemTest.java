package com.caldavo.system.CALDAVOLocationService.schedule;

import static com.caldavo.system.CALDAVOLocationService.common.message.MessageSteps.text;
import static org.junit.Assert.assertEquals;
import static standin.AppStart.step;
import static standin.AppStart.top;
import static standin.AppStart.until;

import android.app.Activity;
import android.view.View;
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

    /** A shown item's amount changed with + and − (issue 19), then deleted; items added with a new schedule. */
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
        until(() -> top() == list, WAIT).findViewById(R.id.btn_NewSchedule).performClick();
        Activity edit = until(() -> top() instanceof ActScheduleEdit && top().findViewById(R.id.btn_Item_Entry) != null, WAIT);
        edit.findViewById(R.id.IbnLocationSearch).performClick();
        ListView locations = until(() -> top() instanceof ActLocationSearch && MapSteps.rows(top(), R.id.LstLocation) == 3, WAIT)
                .findViewById(R.id.LstLocation);
        locations.performItemClick(locations.getChildAt(1), 1, 1);
        until(() -> top() == edit && text(edit, R.id.txt_LocationId).equals("L002"), WAIT);
        edit.findViewById(R.id.btn_Item_Entry).performClick();
        Activity items = until(() -> top() instanceof ActScheduleEditItem && MapSteps.rows(top(), R.id.lst_Item) > 0, WAIT);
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
