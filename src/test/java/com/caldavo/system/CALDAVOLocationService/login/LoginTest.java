/*
 * Drives the login screen against local business and tracking servers that are reset before each
 * test. It covers a successful login and what that login stores on both servers and in
 * AppSettings. It also covers the refusal message for each bad or missing field, and the
 * password-expiry notice that leads to a password change. The change is checked for both a
 * rejected and an accepted confirmation.
 */
package com.caldavo.system.CALDAVOLocationService.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.AppStart.device;
import static standin.AppStart.standIns;
import static standin.AppStart.stopStandIns;
import static standin.AppStart.top;
import static standin.AppStart.until;

import android.app.Activity;
import android.app.AlertDialog;

import com.ELTEVAN.tracking.Prefs;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;

import standin.business.BusinessServer;
import standin.tracking.TrackingServer;

/** The login, the password-expiry notice and the password change. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private TrackingServer tracking;
    private BusinessServer business;

    @Before
    public void setUp() throws Exception {
        // Starts the local servers and keeps the tracking one, which the first test queries for
        // the registered device.
        tracking = standIns();
        business = BusinessServer.reset();
        device();
    }

    @After
    public void tearDown() throws Exception {
        stopStandIns();
    }

    @Test
    public void loginSavesTheUserRegistersTheDeviceAndUploadsSettingsAndVersion() {
        Steps.loggedIn("U001", "pass1234");
        AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication());
        assertEquals("1000", settings.CompanyId());
        assertEquals("山田 太郎", settings.UserName());
        assertEquals("1号車", settings.CarName());
        // The session that the business server holds under the saved PlsKey must belong to user
        // U001.
        assertEquals(business.sessions.get(settings.PlsKey()), business.find("users", "UserId", "U001"));
        assertEquals("REG-U001", tracking.device(Prefs.getDeviceId()).optString("RegistrationId"));
        JsonObject user = business.find("users", "UserId", "U001");
        assertEquals("1.0.0", BusinessServer.str(user, "InstallVersion"));
        // Settings and version checks read what the app uploaded to U001's user record.
        assertEquals("0", BusinessServer.str(user.getAsJsonObject("TerminalSetting"), "AutoLoginType"));
    }

    @Test
    public void emptyFieldsAndRefusedOrExpiredPasswordsGiveTheirMessages() {
        Activity screen = Steps.toLogin();
        // Each row holds the company id, user id, password and the message code expected for that
        // input. The cases are an empty company, an empty user, an empty password, a wrong
        // password, and a refused user.
        String[][] cases = {
                {"", "U001", "pass1234", "PD00A01004W"},
                {"1000", "", "pass1234", "PD00A01005W"},
                {"1000", "U001", "", "PD00A01002W"},
                {"1000", "U001", "wrong", "PD00A01003W"},
                {"1000", "U003", "pass3456", "PD00A01019W"},
        };
        for (String[] c : cases) {
            Steps.login(screen, c[0], c[1], c[2]);
            // The code is looked up in brackets, as it appears in the dialog text. Pressing OK
            // must leave the login screen on top for the next row.
            Steps.press(Steps.alert("[" + c[3] + "]"), AlertDialog.BUTTON_POSITIVE);
            assertTrue(top() instanceof ActLoginCertify);
        }
    }

    @Test
    public void expiryNoticeLeadsToThePasswordChange() {
        Steps.login(Steps.toLogin(), "1000", "U002", "pass2345");
        AlertDialog notice = Steps.alert("[PD00A01020Q]");
        // The notice's message must contain the full-width digit "３".
        assertTrue(String.valueOf(shadowOf(notice).getMessage()).contains("３"));
        Steps.press(notice, AlertDialog.BUTTON_POSITIVE);

        // The password-change dialog is found by its two input fields; here the two fields get
        // different passwords.
        AlertDialog change = Steps.withFields(2);
        Steps.fields(change).get(0).setText("newpass1");
        Steps.fields(change).get(1).setText("newpass2");
        Steps.press(change, AlertDialog.BUTTON_POSITIVE);
        // The mismatched pair produces message PD00A01021W. After its OK, the change dialog comes
        // back with the second entry still filled in.
        Steps.press(Steps.alert("[PD00A01021W]"), AlertDialog.BUTTON_POSITIVE);

        AlertDialog again = Steps.withFields(2);
        assertEquals("newpass2", Steps.fields(again).get(1).getText().toString());
        Steps.fields(again).get(1).setText("newpass1");
        Steps.press(again, AlertDialog.BUTTON_POSITIVE);
        // With matching entries the app moves on to business-date selection. The server then
        // stores the new password for U002.
        assertNotNull(until(() -> top() instanceof ActBusinessDateSelect, Steps.WAIT));
        assertEquals("newpass1", BusinessServer.str(business.find("users", "UserId", "U002"), "Password"));
    }
}
