package com.caldavo.library.ble.tr.tools;

/**
 * Additive checksum of the TR frames: the sum of the unsigned bytes, kept to 16 bits. The frames
 * write it little-endian after the bytes it covers.
 */
public final class CheckSum {

    private CheckSum() {
    }

    public static int Calc(byte[] data, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += data[i] & 0xFF;
        }
        return sum & 0xFFFF;
    }
}
