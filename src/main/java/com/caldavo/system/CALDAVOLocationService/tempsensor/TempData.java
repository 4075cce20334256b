/*
 * Holds one timestamped raw temperature reading, decodes a logger download into a list of
 * readings, and moves readings to and from database rows through the date and raw_value columns. A
 * raw value becomes a temperature as (raw − 1000) / 10, and readings outside the configured limits
 * are treated as invalid.
 */
package com.caldavo.system.CALDAVOLocationService.tempsensor;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.caldavo.library.ble.tr.dto.TrDownloadHeader;
import com.caldavo.system.CALDAVOLocationService.common.Const;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.OptionalDouble;

public class TempData {
    private final Date date;
    private final int rawValue;

    public static final int INVALID_VALUE = 0xEEEE;

    public static List<TempData> fromDownloadData(TrDownloadHeader header, byte[] bytes) {
        List<TempData> list = new ArrayList<>();
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

        // Each sample is two bytes read little-endian as an unsigned value; a trailing odd byte is
        // ignored.
        int count = bytes.length / 2;
        long millis = header.getRecStartGmtSec() * 1000L;
        long interval = header.getRecIntervalSec() * 1000;
        // Timestamps start at the header's start time and step by the interval, for example start
        // 100 s and interval 60 s give 100000, 160000 and 220000 ms.
        for (int index = 0; index < count; index++) {
            Date date = new Date(millis);
            int temp = buf.getShort() & 0xffff;
            TempData data = new TempData(date, temp);
            // Invalid samples are dropped but the time still advances, so later samples keep their
            // own timestamps.
            if (data.isValid()) {
                list.add(data);
            }
            millis += interval;
        }
        return list;
    }

    public TempData(Date date, int rawValue) {
        this.date = date;
        this.rawValue = rawValue;
    }

    public TempData(Cursor cursor) {
        date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
        rawValue = cursor.getInt(cursor.getColumnIndex("raw_value"));
    }

    public Date getDate() {
        return date;
    }

    public int getRawValue() {
        return rawValue;
    }

    public OptionalDouble getValue() {
        if (isValid()) {
            // For example a raw value of 1253 gives 25.3.
            return OptionalDouble.of((rawValue - 1000) / 10.0);
        }
        return OptionalDouble.empty();
    }

    public boolean isValid() {
        boolean result = true;
        double value = (rawValue - 1000) / 10.0;
        // Both limits are inclusive; every rejected value is written to the app log and to logcat,
        // so each call on an out-of-range reading logs again.
        if (value < Const.LIMIT_TEMPERATURE_MIN || value > Const.LIMIT_TEMPERATURE_MAX) {
            String message = String.format("有効範囲外=%s", value);
            LOG.ProcessLog(TempData.class.getSimpleName(), "温度設定", "", message);
            Log.i(TempData.class.getSimpleName(), "温度設定 " + message);
            result = false;
        }
        return result;
    }

    public void fillContentValues(ContentValues values) {
        // The date is stored as epoch milliseconds, matching what the Cursor constructor reads
        // back.
        values.put("date", date.getTime());
        values.put("raw_value", rawValue);
    }
}
