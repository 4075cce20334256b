/*
 * Holds the readings of one sensor, keyed by branch number and serial number, as a key for a
 * database row and as the body of a bulk temperature upload.
 */
package com.caldavo.system.CALDAVOLocationService.tempsensor;

import android.content.ContentValues;
import android.database.Cursor;

import com.caldavo.system.CALDAVOLocationService.serverapi.TemperatureBulkTrans;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TempLog {
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);

    private final int branchNo;
    private final long serialNo;// センサーのシリアル番号
    private final List<TempData> tempData;

    public TempLog(int branchNo, long serialNo, List<TempData> tempData) {
        this.branchNo = branchNo;
        this.serialNo = serialNo;
        this.tempData = tempData;
    }

    /**
     * Restores only the key columns from the cursor. Readings start empty and must be added with
     * addTempData before the date getters or createRequest are useful.
     */
    public TempLog(Cursor cursor) {
        branchNo = cursor.getInt(cursor.getColumnIndex("branch_no"));
        serialNo = cursor.getLong(cursor.getColumnIndex("serial_no"));
        tempData = new ArrayList<>();
    }

    public int getBranchNo() {
        return this.branchNo;
    }

    public long getSerialNo() {
        return this.serialNo;
    }

    public int getDataCount() {
        return this.tempData.size();
    }

    /**
     * Needs at least one reading. First and last follow the order in which readings were added,
     * not the dates.
     */
    public Date getFirstDate() {
        return this.tempData.get(0).getDate();
    }

    public Date getLastDate() {
        return this.tempData.get(tempData.size() - 1).getDate();
    }

    public Iterable<TempData> eachTempData() {
        return this.tempData;
    }

    public void addTempData(TempData data) {
        this.tempData.add(data);
    }

    public ContentValues createKeyContentValues() {
        ContentValues values = new ContentValues();
        values.put("branch_no", this.branchNo);
        values.put("serial_no", this.serialNo);
        return values;
    }

    public TemperatureBulkTrans.Request createRequest() {
        TemperatureBulkTrans.Request request = new TemperatureBulkTrans.Request();
        request.WarningNo = 26;
        request.WarningBranchNo = this.branchNo;
        // Serial number as 8-digit zero-padded uppercase hex, e.g. 255 becomes "000000FF".
        request.SerialNo = String.format("%08X", this.serialNo);

        request.TEMPERATURE = new ArrayList<>();
        // Readings without a value are left out, so the request can hold fewer entries than
        // getDataCount.
        this.tempData.forEach(x -> x.getValue().ifPresent(v -> {
            TemperatureBulkTrans.RequestData data = new TemperatureBulkTrans.RequestData();
            data.RecordDatetime = DATE_FORMAT.format(x.getDate());
            // One decimal with a dot separator, e.g. -18.04 becomes "-18.0".
            data.Temperature = String.format(Locale.JAPAN, "%.1f", v);
            request.TEMPERATURE.add(data);
        }));

        return request;
    }
}
