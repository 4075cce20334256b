/*
 * Holds the paired temperature sensors, at most one per TempSensorType, persists them in
 * SharedPreferences and feeds them BLE advertisements. Each scan result goes first to every
 * registered ScanListener, then to each paired sensor whose address equals the scanned one.
 * Pairings are loaded once in the constructor and saved again whenever pairing or remove changes
 * them; start and stop only control the scanner.
 */
package com.caldavo.system.CALDAVOLocationService.tempsensor;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.caldavo.library.ble.tr.Tr;
import com.caldavo.library.ble.tr.TrAdData;
import com.caldavo.library.ble.tr.TrScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class TempSensorManager {

    private static final String TAG = TempSensorManager.class.getName();

    public interface ScanListener {
        void onScan(String address, TrAdData data);
    }

    private final Context context;
    private final Object sync = new Object();
    private final TrScanner scanner;
    /**
     * Copy-on-write: writers replace the whole unmodifiable list under sync, so the scan callback
     * can iterate it without locking while listeners are added or removed.
     */
    private volatile List<ScanListener> scanListeners = Collections.unmodifiableList(new ArrayList<>());
    /**
     * Guarded by sync; keyed by type, so pairing a type replaces its previous sensor.
     */
    private final Map<TempSensorType, TempSensor> sensors = new HashMap<>();

    public TempSensorManager(Context context) {
        this.context = context.getApplicationContext();
        scanner = Tr.scanner(context, (address, data) -> {
            scanListeners.forEach(listener -> listener.onScan(address, data));
            // Iterates a snapshot copy, so pairings changed during delivery do not disturb this
            // loop.
            for (TempSensor sensor : eachPairedSensors()) {
                if (TextUtils.equals(address, sensor.getAddress())) {
                    sensor.applyAdData(data);
                }
            }
        });
        SharedPreferences preferences = getSharedPreferences();
        Arrays.stream(TempSensorType.values())
                .forEach(type -> {
                    // Each type is stored under its enum name; a type for which fromSaveText
                    // returns empty is left unpaired.
                    TempSensor.fromSaveText(preferences.getString(type.toString(), null))
                            .ifPresent(sensor -> {
                                sensors.put(type, sensor);
                            });
                });
    }

    public void start() {
        scanner.start();
    }

    public void stop() {
        scanner.stop();
    }

    public void addScanListener(ScanListener listener) {
        synchronized (sync) {
            // Duplicates are ignored, so a listener is notified once per scan.
            if (!scanListeners.contains(listener)) {
                scanListeners =
                        Collections.unmodifiableList(Tools.createAddedList(scanListeners, listener));
            }
        }
    }

    public void removeScanListener(ScanListener listener) {
        synchronized (sync) {
            if (scanListeners.contains(listener)) {
                scanListeners = Collections
                        .unmodifiableList(Tools.createRemovedList(scanListeners, listener));
            }
        }
    }

    public boolean isPairedAddress(String address) {
        synchronized (sync) {
            for (TempSensor sensor : eachPairedSensors()) {
                if (TextUtils.equals(address, sensor.getAddress())) {
                    return true;
                }
            }
            return false;
        }
    }

    public Iterable<TempSensor> eachPairedSensors() {
        synchronized (sync) {
            // Returns a copy, so callers can iterate while pairings change.
            return new ArrayList<>(sensors.values());
        }
    }

    public Optional<TempSensor> getSensor(TempSensorType type) {
        synchronized (sync) {
            return Optional.ofNullable(sensors.get(type));
        }
    }

    public void pairing(TempSensorType type, TempSensor newSensor) {
        synchronized (sync) {
            TempSensor oldSensor = sensors.get(type);
            // Nothing is stored when TempSensor.same reports the new sensor equal to the current
            // one.
            if (TempSensor.same(oldSensor, newSensor)) {
                return;
            }
            sensors.put(type, newSensor);
            // The in-memory map is updated first; apply then writes the preferences
            // asynchronously.
            getSharedPreferences().edit().putString(type.toString(), newSensor.toSaveText())
                    .apply();
        }
    }

    public void remove(TempSensorType type) {
        synchronized (sync) {
            TempSensor sensor = sensors.get(type);
            if (sensor == null) {
                return;
            }
            sensors.remove(type);
            getSharedPreferences().edit().remove(type.toString()).apply();
        }
    }

    private SharedPreferences getSharedPreferences() {
        // The preference file is named after this class's full name, with one key per type.
        return context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }
}
