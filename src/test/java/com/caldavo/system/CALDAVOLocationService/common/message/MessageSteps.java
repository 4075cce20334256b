package com.caldavo.system.CALDAVOLocationService.common.message;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Steps of the tests that drive screens they open themselves: waiting on the main looper, and the app's message dialogs. */
public final class MessageSteps {

    private MessageSteps() {
    }

    public static String text(Activity a, int id) {
        TextView v = a.findViewById(id);
        return v == null ? "" : v.getText().toString();
    }

    /** Presses OK of the dialog on top (its click arrives through the main looper). */
    public static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the message dialog with this code and presses its OK. */
    public static void okAlert(FragmentActivity a, String code) {
        until(a, () -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                if (f instanceof ComMessage && code.equals(f.getArguments().getString("MESSAGE_NO")) && ((ComMessage) f).getDialog() != null) {
                    return true;
                }
            }
            return false;
        });
        pressOk();
    }

    /** Runs the main looper (the background tasks go on meanwhile) until the condition holds. */
    public static Activity until(Activity activity, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return activity;
            }
            assertTrue("timed out on " + activity.getClass().getSimpleName(), System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
