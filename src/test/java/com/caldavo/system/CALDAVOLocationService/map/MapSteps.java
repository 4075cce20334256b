package com.caldavo.system.CALDAVOLocationService.map;

import static org.robolectric.Shadows.shadowOf;
import static standin.AppStart.step;
import static standin.AppStart.top;
import static standin.AppStart.until;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import caldavo.devcomponent.ga_android.overlay.AnnotationItem;
import caldavo.devcomponent.ga_android.tile.GAMapView;
import caldavo.devcomponent.ga_android.utility.DPoint;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.login.ActBusinessDateSelect;
import com.caldavo.system.CALDAVOLocationService.login.ActLoginCertify;
import com.caldavo.system.CALDAVOLocationService.login.ActTopmenu;
import com.caldavo.system.CALDAVOLocationService.login.ActUserSelect;
import com.caldavo.system.CALDAVOLocationService.schedule.ActTemplateList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.AppStart;
import standin.business.BusinessServer;

/** What the map tests do on the device: start the stand-ins, log in to the top menu, move the GPS, tap the map. */
public final class MapSteps {

    private MapSteps() {
    }

    /** The stand-ins (the business one in its first state, returned) and the device. */
    public static BusinessServer standIns() throws Exception {
        AppStart.standIns();
        BusinessServer server = BusinessServer.reset();
        AppStart.device();
        return server;
    }

    /** From the launcher through login, business date, user and course to the top menu (user U001 picks himself). */
    public static Activity topMenu() {
        return topMenu("1000", "U001", "pass1234");
    }

    /** The same for that company's user, who picks himself and the first course. */
    public static Activity topMenu(String company, String user, String password) {
        AppStart.launch();
        Activity a = until(() -> top() instanceof ActLoginCertify && top().findViewById(R.id.BtnLogin) != null, 60_000);
        ((EditText) a.findViewById(R.id.ExtCompanyId)).setText(company);
        ((EditText) a.findViewById(R.id.ExtUserId)).setText(user);
        ((EditText) a.findViewById(R.id.ExtPassword)).setText(password);
        a.findViewById(R.id.BtnLogin).performClick();
        until(() -> top() instanceof ActBusinessDateSelect, 60_000).findViewById(R.id.BtnEntry).performClick();
        until(() -> top() instanceof ActUserSelect, 60_000).findViewById(R.id.btn_user_entry).performClick();
        ListView courses = until(() -> top() instanceof ActTemplateList && rows(top(), R.id.lst_Template) > 0, 60_000)
                .findViewById(R.id.lst_Template);
        courses.performItemClick(courses.getChildAt(0), 0, 0);
        top().findViewById(R.id.btn_GoNext).performClick();
        return until(() -> top() instanceof ActTopmenu && top().findViewById(R.id.txt_user) != null, 60_000);
    }

    /** The rows a list of the screen shows (0 while its layout is not set). */
    public static int rows(Activity screen, int list) {
        ListView view = screen.findViewById(list);
        return view == null ? 0 : view.getChildCount();
    }

    /** A GPS fix (WGS84) from the device's location shadow. */
    public static void gps(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    /** A finger's tap on the map at a point (the map reports a single tap after 300 ms). */
    public static void tap(GAMapView map, DPoint at) throws Exception {
        Point p = map.L2D(at);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /** Taps the map at a point and returns the popup that opens, the one holding this item. */
    public static Dialog popup(GAMapView map, DPoint at, int item) throws Exception {
        tap(map, at);
        until(() -> shown(item) != null, 10_000);
        return shown(item);
    }

    /** The dialog on screen that holds that view, or null (another dialog may have opened after it). */
    public static Dialog shown(int id) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null) {
                return d;
            }
        }
        return null;
    }

    /** Types the text into that field of the dialog on screen holding it (a comment, an image title) and presses its OK. */
    public static void type(int field, String text) {
        until(() -> shown(field) != null, 60_000);
        AlertDialog dialog = (AlertDialog) shown(field);
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Takes the last intent the app started outside itself (camera, viewer, navigation), once it has that action. */
    public static Intent external(String action) {
        until(() -> !AppStart.external().isEmpty() && action.equals(AppStart.external().get(AppStart.external().size() - 1).getAction()), 60_000);
        return AppStart.external().remove(AppStart.external().size() - 1);
    }

    /** The location icon of that location on the map, or null. */
    public static AnnotationItem item(ActMap map, String locationId) {
        for (AnnotationItem i : map.LocationPointOverlay == null ? new AnnotationItem[0] : map.LocationPointOverlay.getAnnotations()) {
            if (locationId.equals(i.option[1])) {
                return i;
            }
        }
        return null;
    }

    /** Picks "edit the location point" in that location's popup, taps the map below right of it and settles it there; that point. */
    public static DPoint move(ActMap map, String locationId) throws Exception {
        popup(map.GAMap, item(map, locationId).getPoint(), R.id.item_edit_location_point)
                .findViewById(R.id.item_edit_location_point).performClick();
        View edit = until(() -> map.findViewById(R.id.map_menu_edit_position).isShown(), 10_000).findViewById(R.id.map_menu_edit_position);
        Point p = map.GAMap.L2D(item(map, locationId).getPoint());
        DPoint moved = map.GAMap.D2L(new Point(p.x + 40, p.y + 30));
        String lat = String.valueOf(GaMapTools.roundingOff6Scale(moved.y));
        tap(map.GAMap, moved);
        until(() -> map.EditLocationPointOverlay.getAnnotations().length == 1
                && lat.equals(map.EditLocationPointOverlay.getAnnotations()[0].option[4]), 10_000);
        edit.findViewById(R.id.btn_edit_settlement).performClick();
        Dialog progress = ShadowDialog.getLatestDialog(); // closed once the move is stored and sent (or its sending failed)
        until(() -> !progress.isShowing(), 20_000);
        return moved;
    }
}
