/*
 * Keeps the device ID, the last status ID and the last location in a private SharedPreferences
 * file named after this class. The file is reached through App.get(), so these methods can only
 * work after App.onCreate. The location is written as eight comma-separated fields, each double or
 * float stored as its raw bit pattern in decimal, so it reads back exactly. parseLocation reverses
 * this, and getLastLocation deletes a stored value that no longer parses. Every write uses commit,
 * which blocks until the data is saved.
 */
package com.ELTEVAN.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.ELTEVAN.common.ConvertTools;

/**
 * アプリの設定を永続化
 */
public class Prefs {
    private static final String TAG = Prefs.class.getSimpleName();

    private static final String DEVICE_ID = "DEVICE_ID";
    private static final String LAST_STATUS_ID = "LAST_STATUS_ID";
    private static final String LAST_LOCATION = "LAST_LOCATION";

    /**
     * デバイスIDを取得します。
     *
     * @return デバイスID
     */
    public static String getDeviceId() {
        SharedPreferences sp = getSharedPreferences();
        // Returns null when no device ID has been stored.
        return sp.getString(DEVICE_ID, null);
    }

    /**
     * デバイスIDを登録します。
     *
     * @param deviceID デバイスID
     */
    public static void setDeviceId(String deviceID) {
        SharedPreferences sp = getSharedPreferences();
        Editor ed = sp.edit();
        ed.putString(DEVICE_ID, deviceID);
        ed.commit();
    }

    /**
     * デバイスIDを消去します。
     */
    public static void clearDeviceId() {
        SharedPreferences sp = getSharedPreferences();
        Editor ed = sp.edit();
        ed.remove(DEVICE_ID);
        ed.commit();
    }

    public static Integer getLastStatusId() {
        SharedPreferences sp = getSharedPreferences();
        // getInt needs a default, so the contains check separates an absent value (null) from a
        // stored 0.
        if (!sp.contains(LAST_STATUS_ID)) {
            return null;
        }

        return sp.getInt(LAST_STATUS_ID, 0);
    }

    public static Location getLastLocation() {
        SharedPreferences sp = getSharedPreferences();
        String lastLocation = sp.getString(LAST_LOCATION, null);
        if (TextUtils.isEmpty(lastLocation)) {
            Log.d(TAG, "getLastLocation: last tracking empty");
            return null;
        }

        Location result = parseLocation(lastLocation);
        if (result == null) {
            Log.w(TAG, "getLastLocation: parse error: [" + lastLocation + "]");
            // The unparseable value is removed so later calls do not parse it again.
            clearLastLocation();
            return null;
        }
        return result;
    }

    /**
     * 最終送信状態とロケーションを保存します。
     *
     * @param statusId 最終状態ID
     * @param lastLoc  最終ロケーション
     */
    public static void setLastStatusAndLocation(Integer statusId, Location lastLoc) {
        SharedPreferences sp = getSharedPreferences();
        Editor ed = sp.edit();
        // A null status removes the key, so getLastStatusId returns null afterwards.
        if (statusId == null) {
            ed.remove(LAST_STATUS_ID);
        } else {
            ed.putInt(LAST_STATUS_ID, statusId);
        }
        if (lastLoc == null) {
            ed.remove(LAST_LOCATION);
        } else {
            String ser = serializeLocation(lastLoc);
            ed.putString(LAST_LOCATION, ser);
        }
        // Both keys change in a single commit, so they are saved together.
        ed.commit();
    }

    /**
     * 保存したロケーションを消去します。
     */
    private static void clearLastLocation() {
        Log.i(TAG, "clearLastLocation");
        SharedPreferences sp = getSharedPreferences();
        Editor ed = sp.edit();
        ed.remove(LAST_LOCATION);
        ed.commit();
    }

    private static String serializeLocation(Location loc) {
        if (loc == null) {
            // Null gives an empty string, which parseLocation rejects.
            return "";
        }

        // Field order must match the LOCATION_FIELD_ indexes. For example, provider "gps", time
        // 1000, longitude 1.0, latitude 0.0 and no optional values give
        // "gps,1000,4607182418800017408,0,,,,"; a longitude of -1.0 is stored as
        // -4616189618054758400.
        return TextUtils.join(",", new Object[]{
                loc.getProvider(),
                loc.getTime(),
                Double.doubleToLongBits(loc.getLongitude()),
                Double.doubleToLongBits(loc.getLatitude()),
                loc.hasAltitude() ? Double.doubleToLongBits(loc.getAltitude()) : "",
                loc.hasSpeed() ? Float.floatToIntBits(loc.getSpeed()) : "",
                loc.hasBearing() ? Float.floatToIntBits(loc.getBearing()) : "",
                loc.hasAccuracy() ? Float.floatToIntBits(loc.getAccuracy()) : "",
        });
    }

    /**
     * Positions of each value in the serialized string, as written by serializeLocation.
     */
    private static final int LOCATION_FIELD_PROVIDER = 0;
    private static final int LOCATION_FIELD_TIME = 1;
    private static final int LOCATION_FIELD_LONGITUDE = 2;
    private static final int LOCATION_FIELD_LATITUDE = 3;
    private static final int LOCATION_FIELD_ALTITUDE = 4;
    private static final int LOCATION_FIELD_SPEED = 5;
    private static final int LOCATION_FIELD_BEARING = 6;
    private static final int LOCATION_FIELD_ACCURACY = 7;

    private static Location parseLocation(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        // The limit -1 keeps trailing empty strings; without it, "gps,1000,0,0,,,," would split
        // into only 4 fields and fail the length check.
        String[] fields = str.split(",", -1);
        // Fewer than eight fields is rejected; any extra fields are ignored.
        if (fields.length < 8) {
            return null;
        }

        String provider = fields[LOCATION_FIELD_PROVIDER];

        Location ret = new Location(provider);
        // Time, longitude and latitude are required, and a missing or non-numeric value for any of
        // them makes the whole parse return null.
        Long time = ConvertTools.toLongOrNull(fields[LOCATION_FIELD_TIME]);
        if (time == null) {
            return null;
        }
        ret.setTime(time);

        Long lng = ConvertTools.toLongOrNull(fields[LOCATION_FIELD_LONGITUDE]);
        if (lng == null) {
            return null;
        }
        ret.setLongitude(Double.longBitsToDouble(lng));

        Long lat = ConvertTools.toLongOrNull(fields[LOCATION_FIELD_LATITUDE]);
        if (lat == null) {
            return null;
        }
        ret.setLatitude(Double.longBitsToDouble(lat));

        // An empty optional field parses to null and is left unset, so the Location reports it as
        // absent.
        Long alt = ConvertTools.toLongOrNull(fields[LOCATION_FIELD_ALTITUDE]);
        if (alt != null) {
            ret.setAltitude(Double.longBitsToDouble(alt));
        }
        Integer spd = ConvertTools.toIntegerOrNull(fields[LOCATION_FIELD_SPEED]);
        if (spd != null) {
            ret.setSpeed(Float.intBitsToFloat(spd));
        }
        Integer brr = ConvertTools.toIntegerOrNull(fields[LOCATION_FIELD_BEARING]);
        if (brr != null) {
            ret.setBearing(Float.intBitsToFloat(brr));
        }
        Integer acc = ConvertTools.toIntegerOrNull(fields[LOCATION_FIELD_ACCURACY]);
        if (acc != null) {
            ret.setAccuracy(Float.intBitsToFloat(acc));
        }

        return ret;
    }

    private static SharedPreferences getSharedPreferences() {
        // App.get() must already be set, which happens in App.onCreate.
        return App.get().getSharedPreferences(
                Prefs.class.getName(),
                Context.MODE_PRIVATE);
    }
}
