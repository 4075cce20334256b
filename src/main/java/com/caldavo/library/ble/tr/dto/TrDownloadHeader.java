/*
 * Parses the reply carrying recording settings and download counters. After the base constructor
 * positions the buffer at the data start, the constructor reads fixed-offset fields in order,
 * skipping unused bytes, across a 64-byte data block laid out like the settings that TrRecStart
 * sends.
 */
package com.caldavo.library.ble.tr.dto;

import com.caldavo.library.ble.tr.tools.TrBuffer;

public class TrDownloadHeader extends TrRecvData {

    public static TrDownloadHeader parse(byte[] result) {
        TrBuffer buffer = TrBuffer.wrap(result);
        return new TrDownloadHeader(buffer);
    }

    // コマンド種別毎の Data 可変部
    private final int recIntervalSec;
    private final long recStartGmtSec;
    private final int recStartMethod;
    private final int recMode;
    private final int lastRecElapsedSec;
    private final int displayUnit;
    private final int sensorType;
    private final int lastDataNo;
    private final int downloadSize;
    private final int totalSize;
    private final long serialNo;
    private final int batteryLevel;
    private final int ch1Attr;
    private final int ch2Attr;
    private final int modelCode;

    private TrDownloadHeader(TrBuffer buffer) {
        super(buffer);

        buffer.position();
        // Offsets within the data: interval 0, start time 2, method 10, mode 11, elapsed 12, unit
        // 16, sensor 18, last data number 26, download size 30, total size 32, serial 36, battery
        // 40, channel attributes 42 and 43, model code 62; each skip keeps these offsets, and
        // dropping or resizing one shifts every later field.
        recIntervalSec = buffer.readUShort();
        recStartGmtSec = buffer.readLong();
        recStartMethod = buffer.readUByte();
        recMode = buffer.readUByte();
        lastRecElapsedSec = buffer.readInt();
        displayUnit = buffer.readUByte();
        buffer.skip(1);
        sensorType = buffer.readUByte();
        buffer.skip(7);
        lastDataNo = buffer.readInt();
        downloadSize = buffer.readUShort();
        totalSize = buffer.readUShort();
        buffer.skip(2);
        serialNo = buffer.readUInt();
        batteryLevel = buffer.readUByte();
        buffer.skip(1);
        ch1Attr = buffer.readUByte();
        ch2Attr = buffer.readUByte();
        // Eighteen unused bytes bring the model code to the last two bytes of the 64-byte block.
        buffer.skip(18);
        modelCode = buffer.readUShort();
    }

    public int getRecIntervalSec() {
        return recIntervalSec;
    }

    public long getRecStartGmtSec() {
        return recStartGmtSec;
    }

    public int getRecStartMethod() {
        return recStartMethod;
    }

    public int getRecMode() {
        return recMode;
    }

    public int getLastRecElapsedSec() {
        return lastRecElapsedSec;
    }

    public int getDisplayUnit() {
        return displayUnit;
    }

    public int getSensorType() {
        return sensorType;
    }

    public int getLastDataNo() {
        return lastDataNo;
    }

    public int getDownloadSize() {
        return downloadSize;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public long getSerialNo() {
        return serialNo;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public int getCh1Attr() {
        return ch1Attr;
    }

    public int getCh2Attr() {
        return ch2Attr;
    }

    public int getModelCode() {
        return modelCode;
    }
}
