package com.caldavo.system.CALDAVOLocationService.schedule;

import static org.junit.Assert.assertEquals;
import static standin.AppStart.top;
import static standin.AppStart.until;

import android.app.Activity;
import android.graphics.Point;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import caldavo.devcomponent.ga_android.utility.DPoint;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.map.MapSteps;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AppStart;
import standin.business.BusinessServer;

/** The map tab of the schedule details, opened from the day's schedule list, against the stand-ins and the GPS. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FrgScheduleDetailsMapTest {

    @After
    public void stop() throws Exception {
        AppStart.stopStandIns();
    }

    /**
     * From the day's schedule list (U001 opens the details on the map tab): own position, the location's markers and
     * the route via its parking, the location moved and sent; then a location without parking (its parking is the
     * location): the route straight to it, and a parking point registered and sent.
     */
    @Test
    public void mapTabRoutesToTheLocationAndSendsItsNewPosition() throws Exception {
        MapSteps.standIns();
        Activity menu = MapSteps.topMenu();
        MapSteps.gps(35.6812, 139.7671);
        menu.findViewById(R.id.btn_schedule).performClick();
        Activity details = open(0); // 丸の内ビル (L001), with a parking point
        FrgScheduleDetailsMap tab = mapTab(details);
        assertEquals(1, tab.DeviceOverlay.getAnnotations().length);
        assertEquals(1, tab.GoalMarkerOverlay.getAnnotations().length);
        assertEquals(1, tab.ParkingMarkerOverlay.getAnnotations().length);
        assertEquals("現在地→駐車場", text(details, R.id.lbl_route_name_1));
        assertEquals("875 m", text(details, R.id.lbl_route_distance_1));
        assertEquals("駐車場→目的地", text(details, R.id.lbl_route_name_2));
        assertEquals("位置精度：都道府県", text(details, R.id.lbl_matching_level));

        DPoint moved = move(details, R.id.item_edit_location_point);
        JsonObject sent = BusinessServer.start().find("locations", "LocationId", "L001");
        assertEquals(moved.y, Double.parseDouble(BusinessServer.str(sent, "Latitude")), 1e-6);
        assertEquals(moved.x, Double.parseDouble(BusinessServer.str(sent, "Longitude")), 1e-6);
        assertEquals("35.681100", BusinessServer.str(sent, "ParkLatitude"));

        details.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        until(() -> details.isFinishing() && top() instanceof ActScheduleList, 20_000);
        Activity other = open(1); // 大手町センター (L002), no parking
        assertEquals(0, mapTab(other).ParkingMarkerOverlay.getAnnotations().length);
        assertEquals("現在地→目的地", text(other, R.id.lbl_route_name_1));
        assertEquals("1.6 km", text(other, R.id.lbl_route_distance_1));
        DPoint parking = move(other, R.id.item_entry_parking_point);
        sent = BusinessServer.start().find("locations", "LocationId", "L002");
        assertEquals(parking.y, Double.parseDouble(BusinessServer.str(sent, "ParkLatitude")), 1e-6);
        assertEquals(parking.x, Double.parseDouble(BusinessServer.str(sent, "ParkLongitude")), 1e-6);
        assertEquals("35.686500", BusinessServer.str(sent, "Latitude"));
    }

    /**
     * Departure pressed on the map tab while it routes to L001, the next schedule already cancelled on the server: the
     * map tab turns to that schedule without a route (no route bar, menu or markers, only its location icon).
     */
    @Test
    public void departingTowardsACancelledScheduleLeavesTheRoute() throws Exception {
        BusinessServer server = MapSteps.standIns();
        synchronized (server) {
            server.rows("schedules").get(1).getAsJsonObject().addProperty("ResultStatusNo", "3");
        }
        Activity menu = MapSteps.topMenu();
        MapSteps.gps(35.6812, 139.7671);
        menu.findViewById(R.id.btn_schedule).performClick();
        ActScheduleDetails details = (ActScheduleDetails) open(0);
        details.findViewById(R.id.btn_Starting).performClick();
        MapSteps.type(R.id.editText_Comment, "");
        until(() -> "2".equals(details.mScheduleNo) && !ActScheduleDetails.mProgressDialog.isShowing(), 60_000);
        FrgScheduleDetailsMap tab = mapTab(details);
        assertEquals("大手町センター", ActScheduleDetails.mSchedule.LocationName);
        assertEquals(View.GONE, details.findViewById(R.id.map_bar_route_information_sch).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.map_menu_route_search).getVisibility());
        assertEquals(0, tab.GoalMarkerOverlay.getAnnotations().length);
        assertEquals(1, tab.LocationPointOverlay.getAnnotations().length);
    }

    /** Taps that row of the schedule list; its details once the map tab shows the route. */
    private static Activity open(int row) {
        ListView list = until(() -> top() instanceof ActScheduleList && MapSteps.rows(top(), R.id.lst_Schedule) > row, 60_000)
                .findViewById(R.id.lst_Schedule);
        list.performItemClick(list.getChildAt(row), row, row);
        return until(() -> top() instanceof ActScheduleDetails && mapTab(top()) != null
                && top().findViewById(R.id.map_bar_route_information_sch).getVisibility() == View.VISIBLE, 90_000);
    }

    /** Picks that item of the goal's popup, taps the map up and right of the goal and settles it there; that point. */
    private static DPoint move(Activity details, int item) throws Exception {
        FrgScheduleDetailsMap tab = mapTab(details);
        DPoint goal = tab.GoalMarkerOverlay.getAnnotations()[0].getPoint();
        MapSteps.popup(tab.GAMap, goal, item).findViewById(item).performClick();
        View edit = until(() -> details.findViewById(R.id.map_menu_edit_position).getVisibility() == View.VISIBLE, 10_000)
                .findViewById(R.id.map_menu_edit_position);
        Point at = tab.GAMap.L2D(goal);
        DPoint moved = tab.GAMap.D2L(new Point(at.x + 100, at.y - 100));
        MapSteps.tap(tab.GAMap, moved);
        edit.findViewById(R.id.btn_edit_settlement).performClick();
        until(() -> edit.getVisibility() == View.GONE, 20_000);
        return moved;
    }

    private static FrgScheduleDetailsMap mapTab(Activity details) {
        for (Fragment f : ((ActScheduleDetails) details).getSupportFragmentManager().getFragments()) {
            if (f instanceof FrgScheduleDetailsMap && ((FrgScheduleDetailsMap) f).GAMap != null) {
                return (FrgScheduleDetailsMap) f;
            }
        }
        return null;
    }

    private static String text(Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }
}
