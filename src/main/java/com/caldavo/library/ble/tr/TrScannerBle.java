/*
 * Runs a low-latency BLE scan filtered on manufacturer ID 914. Each result whose record
 * TrAdData.parse accepts is passed to the callback together with the device address. isScan tracks
 * only the calls to start and stop, not the scanner's actual state.
 */
package com.caldavo.library.ble.tr;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

class TrScannerBle implements TrScanner {

    private static final String TAG = TrScanner.class.getSimpleName();

    private final BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private final Callback callback;
    private boolean isScan;

    TrScannerBle(Context context, Callback callback) {
        this.adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        this.scanner = adapter.getBluetoothLeScanner();
        this.callback = callback;
    }

    @Override
    public boolean isScan() {
        return isScan;
    }

    @Override
    public void start() {
        isScan = true;
        List<ScanFilter> filters = new ArrayList<>();
        // An empty data array matches any payload, so the filter tests only the manufacturer ID;
        // TrAdData.parse checks the ID and the length again.
        filters.add(new ScanFilter.Builder().setManufacturerData(914, new byte[]{}).build());
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // Fetched again on each start because getBluetoothLeScanner returns null while Bluetooth
        // is off, so the scanner from the constructor may not be usable.
        scanner = adapter.getBluetoothLeScanner();
        scanner.startScan(filters, settings, scanCallback);
    }

    @Override
    public void stop() {
        // Stops the scan on the scanner taken by the most recent start.
        scanner.stopScan(scanCallback);
        isScan = false;
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results whose records fail parsing are dropped without a report.
            TrAdData adData = TrAdData.parse(result.getScanRecord().getBytes());
            if (adData != null) {
                callback.onResult(result.getDevice().getAddress(), adData);
            }
        }
    };

}
