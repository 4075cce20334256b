/*
 * Static factory that returns the BLE implementations behind the TrScanner and TrClient
 * interfaces; the private constructor prevents instances.
 */
package com.caldavo.library.ble.tr;

import android.content.Context;

public class Tr {
    private Tr() {
    }

    public static TrScanner scanner(Context context, TrScanner.Callback callback) {
        return new TrScannerBle(context, callback);
    }

    public static TrClient client(Context context, String address, int timeoutMillis) {
        return new TrClientBle(context, address, timeoutMillis);
    }
}
