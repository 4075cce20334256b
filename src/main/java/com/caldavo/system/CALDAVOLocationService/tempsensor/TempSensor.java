/*
 * Models one Bluetooth temperature sensor, identified by its address, whose serial, name, battery
 * level and reading come from advertisement data. It can be saved to and restored from a
 * tab-separated line. Listeners are told after each applyAdData. The listener list is
 * copy-on-write: add and remove build a new read-only list under a lock and publish it through a
 * volatile field, so notification walks a snapshot without locking.
 */
package com.caldavo.system.CALDAVOLocationService.tempsensor;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.caldavo.library.ble.tr.TrAdData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;

public class TempSensor {
    /**
     * Expects "address<TAB>serial<TAB>name" with all three non-empty and a numeric serial, the
     * format toSaveText writes.
     */
    public static Optional<TempSensor> fromSaveText(String value) {
        if (TextUtils.isEmpty(value))
            return Optional.empty();

        String[] values = value.split("\t");
        if (values.length != 3)
            return Optional.empty();

        String address = values[0];
        OptionalLong serialNo = Tools.parseLong(values[1]);
        String localName = values[2];
        if (TextUtils.isEmpty(address) || !serialNo.isPresent() || TextUtils.isEmpty(localName))
            return Optional.empty();

        return Optional.of(new TempSensor(address, serialNo.getAsLong(), localName));
    }

    /**
     * Compares by address only; two nulls count as the same, but null and a sensor do not.
     */
    public static boolean same(TempSensor a, TempSensor b) {
        return TextUtils.equals(a == null ? null : a.getAddress(), b == null ? null : b.getAddress());
    }

    private final Object sync = new Object();

    private final String address;
    private long serialNo;
    private String name;
    private int batteryLevel;
    private TempData temp;

    private volatile List<Listener> listeners;

    public TempSensor(String address, long serialNo, String name) {
        this.listeners = new ArrayList<>();
        this.address = address;
        this.serialNo = serialNo;
        this.name = name;
    }

    /**
     * Takes serial, name and battery from the advertisement. The reading stays absent if this
     * first one is invalid.
     */
    public TempSensor(String address, TrAdData adData) {
        this.listeners = new ArrayList<>();
        this.address = address;
        setAdData(adData);
    }

    /**
     * Adding a listener already present does nothing, so each listener is called at most once per
     * update.
     */
    public void addListener(@NonNull TempSensor.Listener listener) {
        synchronized (this.sync) {
            if (this.listeners.contains(listener))
                return;

            this.listeners = Collections.unmodifiableList(Tools.createAddedList(this.listeners, listener));
        }
    }

    public void removeListener(@NonNull TempSensor.Listener listener) {
        synchronized (this.sync) {
            if (!this.listeners.contains(listener))
                return;

            this.listeners = Collections.unmodifiableList(Tools.createRemovedList(this.listeners, listener));
        }
    }

    public String toSaveText() {
        return TextUtils.join("\t", new String[]{this.address, String.valueOf(this.serialNo), this.name});
    }

    /**
     * Updates fields first, then calls listeners on the calling thread, so they see the new
     * values.
     */
    public void applyAdData(TrAdData adData) {
        setAdData(adData);
        this.listeners.forEach(x -> x.update(this));
    }

    public String getAddress() {
        return this.address;
    }

    public long getSerialNo() {
        return this.serialNo;
    }

    public String getName() {
        return name;
    }

    /**
     * Levels below 1, such as 0, are reported as unknown.
     */
    public OptionalInt getBatteryLevel() {
        return this.batteryLevel < 1 ?
                OptionalInt.empty() :
                OptionalInt.of(this.batteryLevel);
    }

    public Optional<TempData> getTemp() {
        return Optional.ofNullable(this.temp);
    }

    private void setAdData(TrAdData adData) {
        this.serialNo = adData.getSerialNo();
        this.name = adData.getLocalName();
        this.batteryLevel = adData.getBatteryLevel();
        // An invalid reading keeps the previous one, so getTemp may return an older reading than
        // the latest advertisement.
        TempData value = new TempData(new Date(), adData.getValue());
        if (value.isValid())
            this.temp = value;
    }

    public interface Listener {
        void update(TempSensor sender);
    }
}
