package com.caldavo.system.CALDAVOLocationService.tempsensor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.caldavo.system.CALDAVOLocationService.R;

import java.util.Locale;

/**
 * Alert listing sensors with low batteries. Call addAlert for each sensor before showing it.
 */
public class BatteryAlertDialog extends DialogFragment {
    private final StringBuilder message = new StringBuilder();
    private Runnable okListener;

    public BatteryAlertDialog addAlert(TempResult.BatteryAlert alert) {
        message.append(String.format(Locale.JAPAN, "用途：%s\n", alert.getUse()))
            .append(String.format(Locale.JAPAN, "機器：%s (%s)\n", alert.getSerialNo(), alert.getName()))
            .append("\n");
        return this;
    }

    public BatteryAlertDialog setOkListener(Runnable listener) {
        okListener = listener;
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Not cancelable, so the dialog closes only through OK.
        setCancelable(false);
        // The fixed header is prepended when the dialog is built, above all the alert blocks added
        // earlier. A dialog recreated with its screen takes the whole message it saved; its OK
        // listener, which belongs to the old screen, is not kept, so OK then only closes it.
        if (savedInstanceState != null) {
            message.append(savedInstanceState.getString("message"));
        } else {
            message.insert(0, "以下の温度センサーの電池残量が少なくなっています。\n" +
                "電池を交換して下さい。\n" +
                "\n");
        }
        return new AlertDialog.Builder(getActivity())
            .setIcon(R.drawable.ic_dialog_alert)
            .setTitle("電池残量アラート")
            .setMessage(message)
            .setPositiveButton("OK", (d, w) -> {
                // The OK listener is optional.
                if (okListener != null) {
                    okListener.run();
                }
            })
            .show();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("message", message.toString());
    }
}
