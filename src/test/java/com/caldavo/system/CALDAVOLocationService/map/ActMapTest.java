/*
 * Drives the map screen end to end under Robolectric. Each test resets the servers and device
 * through MapSteps, logs in to the top menu and opens the map. It then clicks buttons, feeds GPS
 * fixes and taps the map, polling with until for the asynchronous outcome before checking
 * overlays, labels, saved settings or the business server's rows. The tests share no fields: the
 * running servers and app are the only shared state, and the @After method stops them. openMap
 * waits until the company overlay holds its one icon, which these tests treat as loading being
 * finished.
 */
package com.caldavo.system.CALDAVOLocationService.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.AppStart.top;
import static standin.AppStart.until;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ELTEVAN.tracking.App;
import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.coordconverter.ComCoordConverter;
import com.caldavo.system.CALDAVOLocationService.location.ActLocationDetails;
import com.caldavo.system.CALDAVOLocationService.login.ActTopmenu;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import caldavo.devcomponent.ga_android.utility.DPoint;
import standin.AppStart;
import standin.business.BusinessServer;

/** The map screen as the top menu opens it, against the business, tile and tracking stand-ins and the GPS. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActMapTest {

    /**
     * Runs after every test, failed ones included, so servers started by standIns do not carry
     * over into the next test.
     */
    @After
    public void stop() throws Exception {
        AppStart.stopStandIns();
    }

    /** Icons, tiles, following the GPS, zoom, address search, a route to a tapped point and to the company. */
    @Test
    public void mapShowsIconsFollowsGpsSearchesAndRoutes() throws Exception {
        MapSteps.standIns();
        // Added before openMap so the row is among those the map loads on opening; the photo
        // overlay check below expects exactly this one.
        JsonObject photo = new JsonObject();
        photo.addProperty("PhotoId", "P900");
        photo.addProperty("Latitude", "35.683000");
        photo.addProperty("Longitude", "139.766000");
        BusinessServer.start().rows("photos").add(photo);
        ActMap map = openMap();
        // Counts come from the business server's reset rows plus the photo added above: one
        // company, three locations, one photo.
        assertEquals(1, map.CompanyOverlay.getAnnotations().length);
        assertEquals(3, map.LocationPointOverlay.getAnnotations().length);
        assertEquals(1, map.MapPhotoPointOverlay.getAnnotations().length);

        // The GPS fix is WGS84 while the map holds Tokyo datum coordinates, so the expectation is
        // converted first; the result is [latitude, longitude], hence tokyo[1] against x and
        // tokyo[0] against y.
        double[] tokyo = new ComCoordConverter().wgs2tokyo(35.6812, 139.7671);
        MapSteps.gps(35.6812, 139.7671);
        // The device icon appears only after the location update is processed, so the test polls
        // for up to 20 s.
        until(() -> map.DeviceOverlay.getAnnotations().length == 1, 20_000);
        assertEquals(tokyo[1], map.DeviceOverlay.getAnnotations()[0].getPoint().x, 1e-6);
        // The centre following the fix shows the map tracks the GPS; 1e-6 allows for six-decimal
        // rounding.
        assertEquals(tokyo[0], map.GAMap.getCenter().y, 1e-6);

        float scale = map.GAMap.getScale();
        ((ViewGroup) map.findViewById(R.id.zoomControls_Map)).getChildAt(1).performClick(); // zoom in
        // Zooming in halves the scale, e.g. 1000 becomes 500; the 0.5 tolerance absorbs float
        // rounding.
        assertEquals(scale / 2, map.GAMap.getScale(), 0.5);

        map.findViewById(R.id.map_menu).findViewById(R.id.btn_address_search).performClick();
        ((EditText) map.findViewById(R.id.txt_address)).setText("大手町1-9-2");
        map.findViewById(R.id.btn_search).performClick();
        // The search bar hides once the search completes, so the centre is read only after that.
        until(() -> map.findViewById(R.id.map_bar_address_search).getVisibility() == View.GONE, 20_000);
        // Only latitude is compared: the geocoded WGS84 point, converted to Tokyo datum as for the
        // GPS fix.
        assertEquals(new ComCoordConverter().wgs2tokyo(35.6848, 139.7661)[0], map.GAMap.getCenter().y, 1e-6);

        // Screen pixel (100, 150) is turned into map coordinates; popup returns whichever shown
        // dialog holds the optional-route item.
        Dialog optional = MapSteps.popup(map.GAMap, map.GAMap.D2L(new Point(100, 150)), R.id.item_route_search_optional);
        optional.findViewById(R.id.item_route_search_optional).performClick();
        until(() -> map.findViewById(R.id.map_bar_route_information).getVisibility() == View.VISIBLE, 20_000);
        // Accepts a number with m or km, e.g. "1.2 km" or "653 m", since the tapped point's
        // distance is not fixed.
        assertTrue(text(map, R.id.lbl_distance).matches("[0-9.]+ k?m"));
        // Tapping the goal marker opens a popup titled like the optional-point one; it is only
        // checked and dismissed, so none of its items runs.
        Dialog destination = MapSteps.popup(map.GAMap, map.GoalMarkerOverlay.getAnnotations()[0].getPoint(), R.id.item_result_report_unscheduled_visit);
        assertEquals(map.getString(R.string.MapPopupOptionalTitle), shadowOf((AlertDialog) destination).getTitle());
        destination.dismiss();

        map.findViewById(R.id.map_menu_route_search).findViewById(R.id.btn_route_clear).performClick();
        // Clearing the route brings the main menu back; the company button lives there, so the
        // test waits for it.
        until(() -> map.findViewById(R.id.map_menu).getVisibility() == View.VISIBLE, 20_000);
        map.findViewById(R.id.map_menu).findViewById(R.id.btn_go_back_company).performClick();
        until(() -> map.findViewById(R.id.map_bar_route_information).getVisibility() == View.VISIBLE, 20_000);
        // Fixed values from the route server's reply for a route from the GPS point given earlier
        // to the company.
        assertEquals("653 m", text(map, R.id.lbl_distance));
        assertEquals("1分", text(map, R.id.lbl_route_time_1));
    }

    /** The settings opened from the route menu are saved and the map searches the route again with them. */
    @Test
    public void settingsAreSavedAndTheRouteIsSearchedAgain() throws Exception {
        MapSteps.standIns();
        ActMap map = openMap();
        MapSteps.gps(35.6812, 139.7671);
        until(() -> map.DeviceOverlay.getAnnotations().length == 1, 20_000);
        // A route to the company is searched first so the route menu, which holds the settings
        // button, is on screen.
        map.findViewById(R.id.map_menu).findViewById(R.id.btn_go_back_company).performClick();
        until(() -> map.findViewById(R.id.map_bar_route_information).getVisibility() == View.VISIBLE, 20_000);

        map.findViewById(R.id.map_menu_route_search).findViewById(R.id.btn_settings).performClick();
        // Waits for both the settings activity and its inflated layout before clicking its radio
        // buttons.
        Activity settings = until(() -> top() instanceof ActMapSettings && top().findViewById(R.id.RdoMovementWalk) != null, 20_000);
        settings.findViewById(R.id.RdoMovementWalk).performClick();
        settings.findViewById(R.id.RdoTollRoadEvasion).performClick();
        settings.findViewById(R.id.rdo_destination).performClick();
        // Back both saves the settings and returns to the map, which then searches the route
        // again.
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The route time changing from "1分" to "8分" shows that the search ran again with walking
        // selected.
        until(() -> top() == map && "8分".equals(text(map, R.id.lbl_route_time_1)), 20_000);

        AppSettings saved = new AppSettings(map);
        // Each clicked radio button is stored as its code: walking "2", toll road avoidance "1",
        // destination view "2".
        assertEquals("2", saved.Movement());
        assertEquals("1", saved.TollRoad());
        assertEquals("2", saved.SearchRouteResultMap());
        // With the destination view chosen the map centres on the company, compared by longitude.
        assertEquals(saved.CompanyLon(), map.GAMap.getCenter().x, 1e-6); // centred on the destination
    }

    /** L001 moved while the business server is down reaches it with the full coordinates once the connection returns. */
    @Test
    public void positionMovedOfflineIsSentInFullOnReconnection() throws Exception {
        // The server is kept so its stored row can be read after the resend.
        BusinessServer server = MapSteps.standIns();
        ActMap map = openMap();
        // Taken down before the move so the first send fails; move still returns, since its
        // progress dialog also closes on failure.
        BusinessServer.down();
        DPoint moved = MapSteps.move(map, "L001");
        BusinessServer.up();
        // The connectivity broadcast is what prompts the app to resend the unsent position.
        App.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        JsonObject sent = server.find("locations", "LocationId", "L001");
        // sent is fetched once, so this poll passes only when the server updates that same row
        // object, moving Latitude off its reset value.
        until(() -> !"35.681382".equals(BusinessServer.str(sent, "Latitude")), 20_000);
        // Full coordinates means the six-decimal rounded values of the moved point, as strings.
        assertEquals(String.valueOf(GaMapTools.roundingOff6Scale(moved.y)), BusinessServer.str(sent, "Latitude"));
        assertEquals(String.valueOf(GaMapTools.roundingOff6Scale(moved.x)), BusinessServer.str(sent, "Longitude"));
    }

    /** L002 (no parking) moved and its details opened again: the map opened again routes straight to it, no parking marker. */
    @Test
    public void locationWithoutParkingStaysWithoutParkingWhenMoved() throws Exception {
        MapSteps.standIns();
        ActMap map = openMap();
        MapSteps.gps(35.6812, 139.7671);
        MapSteps.move(map, "L002");
        // Opening L002's details after the move reloads it from the server, checked by its name
        // appearing.
        MapSteps.popup(map.GAMap, MapSteps.item(map, "L002").getPoint(), R.id.item_show_location_detail)
                .findViewById(R.id.item_show_location_detail).performClick();
        Activity details = until(() -> top() instanceof ActLocationDetails && "大手町センター".equals(text(top(), R.id.TxtLocationName)), 20_000);
        // Two backs: details to map, then map to top menu, so the next map is a new ActMap.
        details.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        until(() -> top() == map, 20_000).onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        // The reopened map has to load L002 again, so its popup and route reflect the moved,
        // parking-free location.
        ActMap again = openMap(until(() -> top() instanceof ActTopmenu && top().findViewById(R.id.btn_map) != null, 20_000));
        MapSteps.popup(again.GAMap, MapSteps.item(again, "L002").getPoint(), R.id.item_route_search_location)
                .findViewById(R.id.item_route_search_location).performClick();
        until(() -> again.findViewById(R.id.map_bar_route_information).getVisibility() == View.VISIBLE, 20_000);
        // No parking marker and a single leg from the current position; the second leg's label
        // stays hidden.
        assertEquals(0, again.ParkingMarkerOverlay.getAnnotations().length);
        assertEquals("現在地→目的地", text(again, R.id.lbl_route_name_1));
        assertEquals(View.GONE, again.findViewById(R.id.lbl_route_name_2).getVisibility());
    }

    /** Back pressed while the map is still loading closes it: the top menu shows again, and the map opened again loads. */
    @Test
    public void backWhileTheMapLoadsClosesIt() throws Exception {
        MapSteps.standIns();
        Activity menu = MapSteps.topMenu();
        // openMap is not used here, since it waits for loading to finish and back must come before
        // that.
        menu.findViewById(R.id.btn_map).performClick();
        Activity map = until(() -> top() instanceof ActMap, 60_000);
        map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Both conditions matter: the menu back on top and the map activity actually finishing.
        until(() -> top() instanceof ActTopmenu && map.isFinishing(), 60_000);
        ActMap again = openMap(top());
        // Three location icons as usual show that the interrupted load does not spoil the next
        // one.
        assertEquals(3, again.LocationPointOverlay.getAnnotations().length);
    }

    private static ActMap openMap() throws Exception {
        return openMap(MapSteps.topMenu());
    }

    /**
     * Takes the menu already on screen so a test can reopen the map without logging in again.
     */
    private static ActMap openMap(Activity menu) {
        menu.findViewById(R.id.btn_map).performClick();
        // 60 s covers the whole map load; the company icon is taken as the ready sign.
        return (ActMap) until(() -> top() instanceof ActMap && ((ActMap) top()).CompanyOverlay != null
                && ((ActMap) top()).CompanyOverlay.getAnnotations().length == 1, 60_000);
    }

    /**
     * String.valueOf turns a null text into "null" instead of throwing.
     */
    private static String text(Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

}
