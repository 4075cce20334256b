/*
 * Exercises the map's side tasks: moving a location, location search, registering a location, a
 * location's attached files and photos, photo points and the image strip's layout. The @Before
 * method resets the servers and logs in to the top menu, keeping the business server in a field
 * for checks on stored rows. The @After method stops everything. Each test opens the map from the
 * top menu with openMap, which waits for L001's icon, then works popups and dialogs through
 * MapSteps and polls with until. Native graphics mode lets the JPEG files below be encoded and
 * views be measured with real sizes, which the strip-width checks compare.
 */
package com.caldavo.system.CALDAVOLocationService.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.AppStart.top;
import static standin.AppStart.until;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.image.ActImageSelect;
import com.caldavo.system.CALDAVOLocationService.image.ActImageView;
import com.caldavo.system.CALDAVOLocationService.location.ActLocationDetails;
import com.caldavo.system.CALDAVOLocationService.location.ActLocationEntry;
import com.caldavo.system.CALDAVOLocationService.location.ActLocationSearch;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import caldavo.devcomponent.ga_android.utility.DPoint;
import standin.AppStart;
import standin.business.BusinessServer;

/** The map-side jobs, each from its screen after a login, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapSideJobsTest {

    /**
     * Set anew before each test and read by the assertions on server rows.
     */
    private BusinessServer server;

    @Before
    public void login() throws Exception {
        // A fresh reset each time keeps issued IDs predictable, such as L004 for the next location
        // and P001 for the first photo.
        server = MapSteps.standIns();
        // Leaves the top menu on top, where openMap clicks its map button.
        MapSteps.topMenu();
    }

    @After
    public void stop() throws Exception {
        AppStart.stopStandIns();
    }

    /** A location moved on the map in edit mode: M_LOCATION updated and the new position sent with SendLocation. */
    @Test
    public void editPosition() throws Exception {
        ActMap map = openMap();
        DPoint moved = MapSteps.move(map, "L001");
        // The server stores coordinates as strings of the six-decimal rounded value, so the
        // expected text is built the same way.
        String lat = String.valueOf(GaMapTools.roundingOff6Scale(moved.y));
        // Sending is asynchronous, so the server row is polled before longitude is checked.
        until(() -> lat.equals(BusinessServer.str(server.find("locations", "LocationId", "L001"), "Latitude")), 10_000);
        assertEquals(String.valueOf(GaMapTools.roundingOff6Scale(moved.x)), BusinessServer.str(server.find("locations", "LocationId", "L001"), "Longitude"));
        // Checks the local table too; try-with-resources closes the cursor even if the assertion
        // fails.
        try (Cursor c = new ComSQLite(map).getReadableDatabase().rawQuery("SELECT Latitude FROM M_LOCATION WHERE LocationId = ?", new String[]{"L001"})) {
            c.moveToFirst();
            // 1e-9 because the stored value should equal the rounded one, not merely lie near the
            // tapped point.
            assertEquals(GaMapTools.roundingOff6Scale(moved.y), c.getDouble(0), 1e-9);
        }
    }

    /** A location found in the location search (SearchLocation) and picked: the map centres on it. */
    @Test
    public void locationSearch() throws Exception {
        ActMap map = openMap();
        map.findViewById(R.id.map_menu).findViewById(R.id.btn_location_search).performClick();
        // Waits for the unfiltered list of all three locations before searching, so the later
        // count of 1 reflects the filter.
        Activity search = until(() -> top() instanceof ActLocationSearch && ((ListView) top().findViewById(R.id.LstLocation)).getCount() == 3, 10_000);
        ListView list = search.findViewById(R.id.LstLocation);
        ((EditText) search.findViewById(R.id.txt_search)).setText("オオテマチ");
        search.findViewById(R.id.IbnSearch).performClick();
        until(() -> list.getCount() == 1, 10_000);
        // performItemClick needs a row view, built here from the adapter since none may be laid
        // out.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        until(() -> top() == map, 10_000);
        // Compared with no datum conversion, unlike the GPS fix in the other test: the stored
        // coordinates are used directly as the centre.
        assertEquals(139.763200, map.GAMap.getCenter().x, 1e-6);
        assertEquals(35.686500, map.GAMap.getCenter().y, 1e-6);
    }

    /** A new location registered at a tapped point (its address reverse-geocoded); a location's files paged and opened, a photo shot and uploaded. */
    @Test
    public void locationEntryAndDetails() throws Exception {
        ActMap map = openMap();
        // The centre in screen pixels; 30 px right and down gives an empty spot away from the
        // location icons.
        Point centre = map.GAMap.L2D(map.GAMap.getCenter());
        popup(map, map.GAMap.D2L(new Point(centre.x + 30, centre.y + 30)), R.id.item_entry_location);
        Activity entry = until(() -> top() instanceof ActLocationEntry && top().findViewById(R.id.TxtAddress) != null, 10_000);
        // The address field is filled by reverse geocoding the tapped point.
        assertEquals("東京都千代田区丸の内1－4－1", ((EditText) entry.findViewById(R.id.TxtAddress)).getText().toString());
        ((EditText) entry.findViewById(R.id.TxtLocationName)).setText("東京駅前");
        entry.findViewById(R.id.BtnSendLocation).performClick();
        until(() -> top() == map, 10_000);
        // L004 is the ID issued after the three reset locations.
        assertEquals("東京駅前", BusinessServer.str(server.find("locations", "LocationId", "L004"), "LocationName"));
        try (Cursor c = new ComSQLite(map).getReadableDatabase().rawQuery("SELECT LocationName FROM M_LOCATION WHERE LocationId = ?", new String[]{"L004"})) {
            // moveToFirst returns true only when the new row exists locally.
            assertTrue(c.moveToFirst());
        }

        popup(map, MapSteps.item(map, "L001").getPoint(), R.id.item_show_location_detail);
        Activity details = until(() -> top() instanceof ActLocationDetails
                && "丸の内ビル".equals(((TextView) top().findViewById(R.id.TxtLocationName)).getText().toString()), 10_000);
        TextView page = details.findViewById(R.id.txt_FileAttachPage);
        // The files fill two pages; the next button moves the indicator to the second.
        assertEquals("1/2ページ", page.getText().toString());
        details.findViewById(R.id.BtnFileAttachNext).performClick();
        assertEquals("2/2ページ", page.getText().toString());
        // Tapping a file title starts an ACTION_VIEW intent, taken from the app's started intents
        // by external.
        details.findViewById(R.id.LocationFileAttachItem1).findViewById(R.id.TxtFileTitle).performClick();
        // Reads the file through the content resolver from the intent's URI and compares its text.
        try (InputStream in = details.getContentResolver().openInputStream(MapSteps.external(Intent.ACTION_VIEW).getData())) {
            assertEquals("点検項目 1. 照明 2. 空調", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        details.findViewById(R.id.btn_shoot_attach_image).performClick();
        Intent capture = MapSteps.external(MediaStore.ACTION_IMAGE_CAPTURE);
        // Writes a JPEG to the URI the app passed in EXTRA_OUTPUT, doing what a camera app would.
        try (OutputStream out = details.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture().compress(Bitmap.CompressFormat.JPEG, 90, out); // the camera app
        }
        // Delivers the result to the details screen, which then asks for a title and uploads.
        shadowOf(details).receiveResult(capture, Activity.RESULT_OK, null);
        MapSteps.type(R.id.ExtImageTitle, "入口");
        GridView grid = details.findViewById(R.id.GrdAttachImageList);
        // Polled because the upload is asynchronous; two cells means the new photo plus the add
        // cell.
        until(() -> grid.getAdapter().getCount() == 2, 10_000); // the photo and the add cell
        assertEquals("入口", BusinessServer.str(server.find("locationAttaches", "LocationId", "L001"), "ImageTitle"));
    }

    /** A photo point: a gallery picture picked and uploaded (the server issues the PhotoId), retitled, deleted. */
    @Test
    public void photo() throws Exception {
        // Must run before the selection screen opens, since pick expects exactly one picture in
        // the gallery.
        cameraRoll();
        ActMap map = openMap();
        Point centre = map.GAMap.L2D(map.GAMap.getCenter());
        // Left of and below the centre, a different spot from the location entry tap.
        DPoint at = map.GAMap.D2L(new Point(centre.x - 30, centre.y + 30));
        popup(map, at, R.id.item_add_photo);
        Activity photo = until(() -> top() instanceof ActPhotoDetail && top().findViewById(R.id.GrdAttachImageList) != null
                && ((GridView) top().findViewById(R.id.GrdAttachImageList)).getCount() == 1, 10_000); // the add cell
        GridView grid = photo.findViewById(R.id.GrdAttachImageList);
        // Clicking the add cell opens the image selection that pick drives.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        pick("駐車場");
        until(() -> top() == photo && grid.getAdapter().getCount() == 2, 10_000);
        // P001 is issued by the server; its Latitude string is parsed and compared with the
        // rounded tapped point.
        assertEquals(GaMapTools.roundingOff6Scale(at.y), Double.parseDouble(BusinessServer.str(server.find("photos", "PhotoId", "P001"), "Latitude")), 1e-9);
        JsonObject image = server.find("photoAttaches", "PhotoId", "P001");
        assertEquals("駐車場", BusinessServer.str(image, "ImageTitle"));

        // After the upload the picture is cell 0; clicking it opens the image viewer.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Activity view = until(() -> top() instanceof ActImageView && top().findViewById(R.id.BtnModImageTitle).isShown(), 10_000);
        view.findViewById(R.id.BtnModImageTitle).performClick();
        MapSteps.type(R.id.ExtImageTitle, "駐車場入口");
        until(() -> "駐車場入口".equals(((TextView) view.findViewById(R.id.TxtImageTitle)).getText().toString()), 10_000);
        // image was fetched before the retitle, so this passes only if the server updates that
        // same object.
        assertEquals("駐車場入口", BusinessServer.str(image, "ImageTitle"));
        // Finishing the viewer returns to the photo screen for the delete step.
        view.finish();

        until(() -> top() == photo, 10_000);
        // The long click is raised through the listener directly, as a long press would.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(0, null, grid), 0, 0);
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 10_000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> grid.getAdapter().getCount() == 1, 10_000);
        // find returning null shows the server row was removed, not only the cell.
        assertNull(server.find("photoAttaches", "PhotoId", "P001"));
    }

    /** A new photo point: its strip shows the "+" cell, and then the picture picked there, each sized from the strip (a third of it). */
    @Test
    public void newPhotoStrip() throws Exception {
        cameraRoll();
        ActMap map = openMap();
        Point centre = map.GAMap.L2D(map.GAMap.getCenter());
        popup(map, map.GAMap.D2L(new Point(centre.x - 30, centre.y + 30)), R.id.item_add_photo);
        Activity photo = until(() -> top() instanceof ActPhotoDetail && cells(top()) == 1, 10_000); // the add cell
        View strip = photo.findViewById(R.id.LayAttachImage);
        // The add cell is the strip's only child at this point.
        View add = ((GridView) photo.findViewById(R.id.GrdAttachImageList)).getChildAt(0).findViewById(R.id.BtnAddImage);
        // More than a quarter of the strip, e.g. a 900 px strip needs a cell wider than 225 px.
        assertTrue("the + cell is " + add.getWidth() + " px wide", add.isShown() && add.getWidth() > strip.getWidth() / 4);
        add.performClick();
        pick("駐車場");
        until(() -> top() == photo && cells(photo) == 2, 10_000);
        // After the pick the picture takes child 0 and is checked against the same quarter-width
        // rule.
        View picture = ((GridView) photo.findViewById(R.id.GrdAttachImageList)).getChildAt(0).findViewById(R.id.ImgPhoto);
        assertTrue("the picture is " + picture.getWidth() + " px wide", picture.isShown() && picture.getWidth() > strip.getWidth() / 4);
    }

    /** A location's image strip: both arrows show beside the strip, within its row. */
    @Test
    public void stripArrows() throws Exception {
        ActMap map = openMap();
        popup(map, MapSteps.item(map, "L001").getPoint(), R.id.item_show_location_detail);
        // cells above 0 means the strip has drawn, so the arrows have been measured.
        Activity details = until(() -> top() instanceof ActLocationDetails && cells(top()) > 0, 10_000);
        View row = details.findViewById(R.id.LayAttachImage);
        for (int id : new int[] {R.id.img_imagelist_back, R.id.img_imagelist_next}) {
            View arrow = row.findViewById(id);
            // Each arrow must be visible, have width, and end within the row's right edge.
            assertTrue("arrow at " + arrow.getLeft() + "-" + arrow.getRight() + " in a row " + row.getWidth() + " px wide",
                    arrow.isShown() && arrow.getWidth() > 0 && arrow.getRight() <= row.getWidth());
        }
    }

    private ActMap openMap() {
        top().findViewById(R.id.btn_map).performClick();
        // ready: the day's locations are drawn
        return (ActMap) until(() -> top() instanceof ActMap && MapSteps.item((ActMap) top(), "L001") != null, 30_000);
    }

    /** Taps the map at that point and picks that item of the popup that opens. */
    private static void popup(ActMap map, DPoint at, int item) throws Exception {
        // Clicks the item in the popup MapSteps found holding it, not merely the latest dialog.
        MapSteps.popup(map.GAMap, at, item).findViewById(item).performClick();
    }

    /** The cells the screen's image strip shows (0 before its first draw). */
    private static int cells(Activity screen) {
        GridView grid = screen.findViewById(R.id.GrdAttachImageList);
        // The grid is absent until the layout is set, so 0 is returned rather than failing.
        return grid == null ? 0 : grid.getChildCount();
    }

    /** A picture in the device's camera roll, as the gallery shows it. */
    private static void cameraRoll() throws Exception {
        // A file under DCIM/Camera on public external storage, where the gallery scan looks.
        File taken = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/IMG_20260101_090000.jpg");
        // Creates the Camera directory first, since FileOutputStream does not create missing
        // folders.
        taken.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(taken)) {
            picture().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** In the image selection the app opened: the camera roll's one picture picked and entered with that title. */
    private static void pick(String title) {
        // Exactly one picture confirms the selection shows the file written by cameraRoll.
        Activity select = until(() -> top() instanceof ActImageSelect && ((GridView) top().findViewById(R.id.GrdImage)).getCount() == 1, 10_000);
        GridView pictures = select.findViewById(R.id.GrdImage);
        pictures.performItemClick(pictures.getAdapter().getView(0, null, pictures), 0, 0);
        // Entering the chosen picture opens the title dialog that type fills and confirms.
        select.findViewById(R.id.BtnEntryImage).performClick();
        MapSteps.type(R.id.ExtImageTitle, title);
    }

    private static Bitmap picture() {
        // A small plain blue 64×48 bitmap, enough to produce a valid JPEG for the upload.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        return picture;
    }
}
