package com.caldavo.system.CALDAVOLocationService.login;

import static org.robolectric.Shadows.shadowOf;
import static standin.AppStart.launch;
import static standin.AppStart.top;
import static standin.AppStart.until;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.caldavo.system.CALDAVOLocationService.R;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What a user does on the way from the start to the top menu, for the tests (the device is run by standin.AppStart). */
final class Steps {

    static final long WAIT = 60_000;

    private Steps() {
    }

    /** From the launcher to the login screen. */
    static Activity toLogin() {
        launch();
        return until(() -> top() instanceof ActLoginCertify && top().findViewById(R.id.BtnLogin) != null, WAIT);
    }

    /** Types the three fields and taps ログイン. */
    static void login(Activity screen, String company, String user, String password) {
        ((EditText) screen.findViewById(R.id.ExtCompanyId)).setText(company);
        ((EditText) screen.findViewById(R.id.ExtUserId)).setText(user);
        ((EditText) screen.findViewById(R.id.ExtPassword)).setText(password);
        screen.findViewById(R.id.BtnLogin).performClick();
    }

    /** From the launcher through a successful login to the business-date screen. */
    static Activity loggedIn(String user, String password) {
        login(toLogin(), "1000", user, password);
        return until(() -> top() instanceof ActBusinessDateSelect, WAIT);
    }

    /** Waits for an alert whose title holds this message number (or, for plain alerts, this text) and returns it. */
    static AlertDialog alert(String titlePart) {
        until(() -> shown() != null && String.valueOf(shadowOf(shown()).getTitle()).contains(titlePart), WAIT);
        return shown();
    }

    /** The alert dialog on screen, or null. */
    static AlertDialog shown() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** Waits for an alert with this many text fields (the password change) and returns it. */
    static AlertDialog withFields(int count) {
        until(() -> shown() != null && fields(shown()).size() == count, WAIT);
        return shown();
    }

    /** Taps a button of the alert (AlertDialog.BUTTON_POSITIVE / NEGATIVE). */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        until(() -> !dialog.isShowing(), WAIT);
    }

    /** The text fields of a dialog, in screen order. */
    static List<EditText> fields(Dialog dialog) {
        List<EditText> found = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
