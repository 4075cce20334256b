/*
 * Scanning contract; each matching device is reported with its address and parsed advertisement.
 */
package com.caldavo.library.ble.tr;

public interface TrScanner {
    interface Callback {
        void onResult(String address, TrAdData data);
    }

    boolean isScan();

    void start();

    void stop();
}
