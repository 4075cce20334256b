/*
 * Reads and writes the result text kept in a schedule's Note. A line starting with '@' holds date,
 * time, frozen temperature and refrigerated temperature. A line starting with '!' holds a battery
 * alert. The COLLECTION text anywhere in the note marks it collected. A result counts as sent once
 * a date was parsed. toSaveText writes the same line format back, so its output parses to the same
 * values.
 */
package com.caldavo.system.CALDAVOLocationService.tempsensor;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import org.apache.commons.lang3.StringUtils;

public class TempResult {
    private static final String TAG = "TempResult";

    private static final String SEPARATOR = " ";
    private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
    private static final String COLLECTION = "回収確認";

    /**
     * Marker characters that begin each data line.
     */
    interface Type {
        char TEMP = '@';
        char BATTERY_ALERT = '!';
    }

    public static class BatteryAlert {
        private final String use;
        private final String serialNo;
        private final String name;

        public BatteryAlert(String use, String serialNo, String name) {
            this.use = use;
            this.serialNo = serialNo;
            this.name = name;
        }

        public String getUse() {
            return this.use;
        }

        public String getSerialNo() {
            return this.serialNo;
        }

        public String getName() {
            return this.name;
        }
    }

    private Date date;
    private double frozenItemTemp;
    private double refrigeratedItemTemp;
    private List<BatteryAlert> batteryAlerts;
    private boolean collected;


    public static TempResult parse(String text) {

        List<BatteryAlert> batteryAlerts = new ArrayList<>();
        // Turns the listed full-width symbols into ASCII so notes typed in either width parse
        // alike. Full-width digits are not changed.
        if (!TextUtils.isEmpty(text)) {
            text = text
                    .replace('＠', Type.TEMP)
                    .replace('！', Type.BATTERY_ALERT)
                    .replace('／', '/')
                    .replace('：', ':')
                    .replace('－', '-')
                    .replace('．', '.')
                    .replace('　', ' ');
        }
        Date date = null;
        double frozenItemTemp = Double.NaN;
        double refrigeratedItemTemp = Double.NaN;
        for (String line : Tools.eachLines(text)) {
            if (TextUtils.isEmpty(line))
                continue;

            // The first character picks the line type and the rest holds the fields. A line whose
            // first character is no marker falls to the default branch.
            char type = line.charAt(0);
            line = line.substring(1);

            switch (type) {
                case Type.BATTERY_ALERT:
                    String[] s = line.split(SEPARATOR);
                    // Needs exactly three single-space-separated fields; two spaces in a row make
                    // an extra empty field and the line is skipped. The use field may be empty,
                    // but serial and name may not.
                    if (s.length != 3)
                        continue;

                    String use = s[0];
                    String serialNo = s[1];
                    if (TextUtils.isEmpty(serialNo))
                        continue;

                    String name = s[2];
                    if (TextUtils.isEmpty(name))
                        continue;

                    batteryAlerts.add(new BatteryAlert(use, serialNo, name));
                    break;

                case Type.TEMP:
                    s = line.split(SEPARATOR);
                    // Each valid '@' line overwrites the earlier values, so the last one wins. A
                    // last line with an unparsable date leaves date null and the result unsent.
                    // Unparsable temperatures become NaN.
                    if (s.length != 4)
                        continue;

                    date = Tools.parseDate(s[0] + " " + s[1], DATE_FORMAT).orElse(null);
                    frozenItemTemp = Tools.parseDouble(s[2]).orElse(Double.NaN);
                    refrigeratedItemTemp = Tools.parseDouble(s[3]).orElse(Double.NaN);

                    break;

                // The COLLECTION line also ends up here, since it starts with no marker, and is
                // only logged.
                default:
                    Log.w(TAG, "不明な種別:" + type);
            }
        }

        // Searches the whole normalized text, so the marker also counts when it appears inside
        // another line.
        boolean collected = StringUtils.contains(text, COLLECTION);

        return new TempResult(date, frozenItemTemp, refrigeratedItemTemp, batteryAlerts, collected);
    }

    private TempResult(Date date, double frozenItemTemp, double refrigeratedItemTemp, List<BatteryAlert> batteryAlert, boolean collected) {
        this.date = date;
        this.frozenItemTemp = frozenItemTemp;
        this.refrigeratedItemTemp = refrigeratedItemTemp;
        // The parsed list is wrapped read-only; setBatteryAlerts stores the given list as passed.
        this.batteryAlerts = Collections.unmodifiableList(batteryAlert);
        this.collected = collected;
    }

    public boolean isSent() {
        return getDate().isPresent();
    }

    @NonNull
    public Optional<Date> getDate() {
        return Optional.ofNullable(this.date);
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @NonNull
    public OptionalDouble getFrozenItemTemp() {
        // NaN is the "no value" marker, so a NaN passed to the setter also reads as empty.
        return Double.isNaN(this.frozenItemTemp) ? OptionalDouble.empty() : OptionalDouble.of(this.frozenItemTemp);
    }

    public void setFrozenItemTemp(double value) {
        this.frozenItemTemp = value;
    }

    @NonNull
    public OptionalDouble getRefrigeratedItemTemp() {
        return Double.isNaN(this.refrigeratedItemTemp) ? OptionalDouble.empty() : OptionalDouble.of(this.refrigeratedItemTemp);
    }

    public void setRefrigeratedItemTemp(double value) {
        this.refrigeratedItemTemp = value;
    }

    @NonNull
    public List<BatteryAlert> getBatteryAlerts() {
        return this.batteryAlerts;
    }

    public void setBatteryAlerts(List<BatteryAlert> value) {
        this.batteryAlerts = value;
    }

    public boolean hasBatteryAlert() {
        return !this.batteryAlerts.isEmpty();
    }

    public boolean isCollected() {
        return this.collected;
    }

    public void setCollected(boolean value) {
        this.collected = value;
    }

    public String toSaveText() {
        List<String> lines = new ArrayList<>();

        // The '@' line is written only when a date exists, which keeps isSent the same after a
        // round trip. Missing temperatures are written as "*". The date pattern contains a space,
        // so parse reads it back as separate date and time fields.
        getDate().ifPresent(date -> {
            OptionalDouble frozenValue = getFrozenItemTemp();
            OptionalDouble refrigerateValue = getRefrigeratedItemTemp();
            lines.add(Type.TEMP +
                    TextUtils.join(SEPARATOR, new String[]{
                            Tools.format(date, DATE_FORMAT),
                            frozenValue.isPresent() ? Double.toString(frozenValue.getAsDouble()) : "*",
                            refrigerateValue.isPresent() ? Double.toString(refrigerateValue.getAsDouble()) : "*",
                    }));
        });

        for (BatteryAlert v : this.batteryAlerts) {
            lines.add(Type.BATTERY_ALERT +
                            TextUtils.join(SEPARATOR, new String[]{
                                    v.getUse(),
                                    v.getSerialNo(),
                                    v.getName()
                            })
                    );
        }

        // Written as its own line, after the temperature and battery lines.
        if (this.isCollected()) {
            lines.add(COLLECTION);
        }

        return TextUtils.join("\n", lines);
    }
}
