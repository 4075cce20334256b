/*
 * Parses a BLE advertising record into an immutable value object. parse walks the length-type-data
 * structures in little-endian order. It keeps the local name and a 26-byte manufacturer-specific
 * block, and it returns an object only when both are present. Any other outcome yields null,
 * including a wrong block length, a different company ID or a read past the end. The unsigned
 * helpers widen bytes, shorts and ints so that no field comes out negative.
 */
package com.caldavo.library.ble.tr;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * TRアドパケット
 */
public class TrAdData {
    private static final String TAG = TrAdData.class.getSimpleName();
    private static final Charset CHARSET = Charset.forName("UTF-8");

    private static final int TYPE_LOCAL_NAME = 0x08;
    private static final int TYPE_SPECIFIC_DATA = 0xff;

    private static final int COMPANY_ID = 914;

    /**
     * Data length after the type byte: 2 company ID, 4 serial, 1 security, 1 format, 2 value, 2
     * skipped, 1 battery and 13 skipped bytes, which sums to 26.
     */
    private static final int SPECIFIC_DATA_LENGTH = 26;

    public static TrAdData parse(byte[] value) {
        ByteBuffer buf = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        boolean hasLocalName = false;
        String localName = null;
        boolean hasSpecificData = false;
        int companyId = 0;
        long serialNo = 0;
        int security = 0;
        int format = 0;
        int val = 0;
        int batteryLevel = 0;
        try {
            // Each structure begins with a length byte that counts the type byte plus its data.
            while (buf.position() < value.length) {
                int length = toInt(buf.get());
                // A zero length byte, as in trailing padding, ends the loop; a length of 1 would
                // leave no data after the type.
                if (length < 2) {
                    break;
                }
                int type = toInt(buf.get());
                // From here on, length counts only the data; for example, a length byte of 27
                // before type 0xff gives 26.
                length--;
                switch (type) {
                    case TYPE_LOCAL_NAME: {
                        byte[] data = getBytes(buf, length);
                        // trim removes leading and trailing characters at or below U+0020, such as
                        // spaces and NULs.
                        localName = new String(data, CHARSET).trim();
                        hasLocalName = true;
                        break;
                    }
                    case TYPE_SPECIFIC_DATA: {
                        if (length != SPECIFIC_DATA_LENGTH) {
                            return null;
                        }
                        companyId = toInt(buf.getShort());
                        if (companyId != COMPANY_ID) {
                            return null;
                        }
                        // Read as an unsigned 32-bit value, so 0xFFFFFFFF becomes 4294967295
                        // rather than -1.
                        serialNo = toLong(buf.getInt());
                        security = toInt(buf.get());
                        format = toInt(buf.get());
                        val = toInt(buf.getShort());
                        skip(buf, 2);
                        batteryLevel = toInt(buf.get());
                        skip(buf, 13);
                        hasSpecificData = true;
                        break;
                    }
                    default:
                        // Unknown types are skipped by their data length; a length that points
                        // past the limit makes position throw, and the catch turns that into null.
                        skip(buf, length);
                        break;
                }
            }
            // If a type repeats, the later structure overwrites the values taken from the earlier
            // one.
            if (hasLocalName && hasSpecificData) {
                return new TrAdData(companyId, serialNo, security, format, val, batteryLevel, localName);
            } else {
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "parse error", e);
            return null;
        }
    }

    /**
     * The cast makes the call resolve to Buffer.position(int) instead of the ByteBuffer override
     * that only newer Java versions declare.
     */
    private static void skip(ByteBuffer buf, int length) {
        ((Buffer) buf).position(buf.position() + length);
    }

    private static byte[] getBytes(ByteBuffer buf, int length) {
        byte[] data = new byte[length];
        buf.get(data);
        return data;
    }

    /**
     * Masking gives 0..255; for example, byte -1 becomes 255.
     */
    private static int toInt(byte value) {
        return value & 0xff;
    }

    private static int toInt(short value) {
        return value & 0xffff;
    }

    private static long toLong(int value) {
        return value & 0xffffffffL;
    }

    private final int companyId;
    private final long serialNo;
    private final int security;
    private final int format;
    private final int value;
    private final int batteryLevel;
    private final String localName;

    public TrAdData(int companyId, long serialNo, int security, int format, int value, int batteryLevel, String localName) {
        this.companyId = companyId;
        this.serialNo = serialNo;
        this.security = security;
        this.format = format;
        this.value = value;
        this.batteryLevel = batteryLevel;
        this.localName = localName;
    }

    public int getCompanyId() {
        return companyId;
    }

    public long getSerialNo() {
        return serialNo;
    }

    public int getSecurity() {
        return security;
    }

    public int getFormat() {
        return format;
    }

    public int getValue() {
        return value;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public String getLocalName() {
        return localName;
    }
}
