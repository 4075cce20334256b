package com.caldavo.library.ble.tr.tools;

/**
 * CRC-16 of the TR request frame: CCITT polynomial 0x1021, most significant bit first, no
 * reflection, starting from the given initial value. The result comes as 2 bytes, high byte first,
 * which is the order the CRC is sent in.
 */
public final class Crc16 {

    private static final int POLYNOMIAL = 0x1021;

    private Crc16() {
    }

    public static byte[] calc(byte[] data, int length, short init) {
        int crc = init & 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ POLYNOMIAL : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return new byte[]{(byte) (crc >> 8), (byte) crc};
    }
}
