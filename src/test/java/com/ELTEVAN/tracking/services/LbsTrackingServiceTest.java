/*
 * Runs the tracking service against a local tracking server. A simulated GPS fix must arrive there
 * as a track, and a pushed centre message must reach the app's listener and be acknowledged. setUp
 * prepares everything the service reads before it starts: the server, mounted external storage,
 * the fine-location permission, the LBS API URL and a fixed ANDROID_ID.
 */
package com.ELTEVAN.tracking.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.ELTEVAN.tracking.App;
import com.ELTEVAN.tracking.Prefs;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.lbs.ComLBSOperator;
import com.caldavo.system.CALDAVOLocationService.common.lbs.LbsPostDevice;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.tracking.TrackingServer;
import standin.tracking.TrackingServices;

@RunWith(RobolectricTestRunner.class)
public class LbsTrackingServiceTest {
    private static final String URL = "http://127.0.0.1:" + TrackingServer.PORT + "/";
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        server = TrackingServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(App.get()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Makes the LBS client send its requests to the local server on TrackingServer.PORT.
        new AppSettings(App.get()).LbsApiUrl(URL);
        // Fixes the device id source, so the device id stays the same for every run.
        Settings.Secure.putString(App.get().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        TrackingServices.install(App.get());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A fix becomes a track on the hub; a centre push reaches the app and is acknowledged. */
    @Test
    public void fixIsPostedAndCentrePushIsHandedOnAndAcknowledged() throws Exception {
        App app = App.get();
        // An empty string is the expected result of registering with the server. The device id is
        // read only after this call.
        assertEquals("", new LbsPostDevice(URL).Execute(app, "reg-1", "mobile-1"));
        String deviceId = Prefs.getDeviceId();
        app.start();
        List<String> pushes = new ArrayList<>();
        // Collects only the content of each centre push, ignoring the id, so the final check
        // compares message text.
        ComLBSOperator.getInstance().setCenterpushListener((id, contents) -> pushes.add(contents));
        ComLBSOperator.getInstance().bindLbsService(app, null, "auth-1", 0);
        // Waits until the service has a tracking interval and the server sees this device
        // connected. A fix sent earlier might not be posted.
        await(() -> ComLBSOperator.getInstance().getTrackingInterval().isPresent() && server.isConnected(deviceId));

        ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.681);
        fix.setLongitude(139.767);
        fix.setAccuracy(12.5f);
        fix.setTime(System.currentTimeMillis());
        gps.simulateLocation(fix);
        await(() -> !server.tracks(deviceId).isEmpty());
        JSONObject track = server.tracks(deviceId).get(0);
        assertEquals(35.681, track.getDouble("Latitude"), 1e-9);
        assertEquals(139.767, track.getDouble("Longitude"), 1e-9);
        // Accuracy is sent as text in whole metres with an "m" suffix; the 12.5 m fix arrives as
        // "12m".
        assertEquals("12m", track.getString("Accuracy"));

        // The push uses the same "auth-1" that bindLbsService was given.
        String pushId = server.pushCenterMessage(deviceId, "auth-1", "M01");
        await(() -> server.isAcknowledged(pushId) && !pushes.isEmpty());
        assertEquals(List.of("M01"), pushes);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Idles the main looper and sleeps 50 ms per round, for at most 300 rounds (about 15 s).
        // The last assertion fails the test if the condition never held.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
