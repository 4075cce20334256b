/*
 * Launches the app against the local servers and follows its start-up path. It checks the settings
 * and database it installs before the login screen, and the finish dialog it shows when location
 * is off. It also checks that a newer version from the business server is handed to the package
 * installer only when the APK's signature matches the installed app's.
 */
package com.caldavo.system.CALDAVOLocationService.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.AppStart.device;
import static standin.AppStart.external;
import static standin.AppStart.launch;
import static standin.AppStart.standIns;
import static standin.AppStart.stopStandIns;
import static standin.AppStart.top;
import static standin.AppStart.until;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.location.LocationManager;

import com.caldavo.system.CALDAVOLocationService.common.AppSettings;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.business.BusinessServer;
import standin.business.SessionEndpoints;

/** The start and its permission gate, the version check. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        standIns();
        BusinessServer.reset();
        device();
    }

    @After
    public void tearDown() throws Exception {
        stopStandIns();
    }

    @Test
    public void startInstallsSettingsAndReachesLoginWhenTheVersionIsCurrent() {
        Steps.toLogin();
        // Start-up must save the local business server's URL as the web service URL.
        assertEquals(BusinessServer.BASE_URL, new AppSettings(app).WebServiceUrl());
        assertTrue(app.getDatabasePath("pls.db").exists());
        assertTrue(external().isEmpty());
    }

    @Test
    public void locationOffEndsAtTheFinishDialog() {
        // With location disabled, the app shows a dialog, and after its OK no activity is left. No
        // pls.xml preferences file may have been written.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        launch();
        until(() -> Steps.shown() != null, Steps.WAIT);
        Steps.press(Steps.shown(), android.app.AlertDialog.BUTTON_POSITIVE);
        until(() -> top() == null, Steps.WAIT);
        assertFalse(new File(app.getDataDir(), "shared_prefs/pls.xml").exists());
    }

    @Test
    public void newerVersionSignedLikeTheAppGoesToTheInstallerAndAForeignOneDoesNot() throws Exception {
        // The business server now reports 1.0.1. Each call below starts the app once and counts
        // the install intents it sends.
        SessionEndpoints.setAndroidVersion("1.0.1");
        assertEquals(1, newVersionInstallIntents(new Signature("a1b2c3")));
        assertEquals(0, newVersionInstallIntents(new Signature("d4e5f6")));
    }

    /** Starts the app with the stand-in's newer APK signed by this key (the installed app's key is a1b2c3). */
    private int newVersionInstallIntents(Signature apkKey) {
        PackageManager pm = app.getPackageManager();
        // Gives the installed package the key a1b2c3, which the downloaded APK is compared
        // against.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("a1b2c3")};
        PackageInfo apk = new PackageInfo();
        apk.packageName = app.getPackageName();
        apk.signatures = new Signature[]{apkKey};
        File download = new File(Environment.getExternalStorageDirectory(), "download/CALDAVOLocationService.apk");
        // Makes the package manager report the given signature for the file downloaded to
        // download/CALDAVOLocationService.apk.
        shadowOf(pm).setPackageArchiveInfo(download.getAbsolutePath(), apk);
        launch();
        until(() -> top() == null, Steps.WAIT);
        // The APK must have been downloaded with content in both cases, so only the signature
        // decides whether it is installed.
        assertTrue(download.length() > 0);
        int installs = 0;
        for (Intent i : external()) {
            // Only intents with the package-archive MIME type count as installs.
            installs += "application/vnd.android.package-archive".equals(i.getType()) ? 1 : 0;
        }
        return installs;
    }
}
