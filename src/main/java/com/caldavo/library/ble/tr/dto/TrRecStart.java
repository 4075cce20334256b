/*
 * Request that starts recording with command 0x3c and a 64-byte settings block. Callers set fields
 * through the setters before the frame is built; fillData then writes them in a fixed order, and
 * the nested interfaces give the codes for start method, mode and the two protect bytes.
 */
package com.caldavo.library.ble.tr.dto;

import com.caldavo.library.ble.tr.tools.TrBuffer;

public class TrRecStart extends TrSendData {
    // SetupData
    private int recIntervalSec;
    private long recStartEpochTime;
    private int recStartMethod;
    private int recMode;
    private int scheduleWaitSec;
    private int displayUnit;
    private int sensorType;
    /**
     * Defaults are the NOT_MODIFY codes of each protect pair, 0 and 0xFF; other unset fields stay
     * zero, which matches IMMEDIATE start and ENDLESS mode.
     */
    private int protect1 = Protect1.NOT_MODIFY;
    private int protect2 = Protect2.NOT_MODIFY;

    public TrRecStart() {
        super(0x3c, 0, 64);
    }

    @Override
    protected void fillData(TrBuffer buffer) {
        // Bytes written: 2 + 8 + 1 + 1 + 4 + 1 + 1 skipped + 1 + 11 skipped + 1 + 1 + 32 skipped =
        // 64, the size given to the base class; the skips keep the protect bytes at offsets 30 and
        // 31.
        buffer.writeUShort(recIntervalSec);
        buffer.writeLong(recStartEpochTime);
        buffer.writeUByte(recStartMethod);
        buffer.writeUByte(recMode);
        buffer.writeInt(scheduleWaitSec);
        buffer.writeUByte(displayUnit);
        buffer.skip(1);
        buffer.writeUByte(sensorType);
        buffer.skip(11);
        buffer.writeUByte(protect1);
        buffer.writeUByte(protect2);
        buffer.skip(32);
    }

    public void setRecIntervalSec(int recIntervalSec) {
        this.recIntervalSec = recIntervalSec;
    }

    public void setRecStartEpochTime(long recStartEpochTime) {
        this.recStartEpochTime = recStartEpochTime;
    }

    public void setRecStartMethod(int recStartMethod) {
        this.recStartMethod = recStartMethod;
    }

    public void setRecMode(int recMode) {
        this.recMode = recMode;
    }

    public void setScheduleWaitSec(int scheduleWaitSec) {
        this.scheduleWaitSec = scheduleWaitSec;
    }

    public void setDisplayUnit(int displayUnit) {
        this.displayUnit = displayUnit;
    }

    public void setSensorType(int sensorType) {
        this.sensorType = sensorType;
    }

    public void setProtect1(int protect1) {
        this.protect1 = protect1;
    }

    public void setProtect2(int protect2) {
        this.protect2 = protect2;
    }

    public interface RecStartMethod {
        int IMMEDIATE = 0;
        int SCHEDULED = 1;
        int MANUAL = 2;
    }

    public interface RecMode {
        int ENDLESS = 0;
        int ONETIME = 0x80;
    }

    public interface Protect1 {
        int NOT_MODIFY = 0;
        int MODIFY = 0x10;
    }

    public interface Protect2 {
        int NOT_MODIFY = 0xFF;
        int MODIFY = 0xEF;
    }
}
