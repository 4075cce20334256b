/*
 * Parses a reply whose data part holds one unsigned two-byte value; the base constructor reads the
 * common header and leaves the buffer at the data start.
 */
package com.caldavo.library.ble.tr.dto;

import com.caldavo.library.ble.tr.tools.TrBuffer;

public class TrCurrentValue extends TrRecvData {

    public static TrCurrentValue parse(byte[] result) {
        TrBuffer buffer = TrBuffer.wrap(result);
        return new TrCurrentValue(buffer);
    }

    // コマンド種別毎の Data 可変部
    private final int value;

    private TrCurrentValue(TrBuffer buffer) {
        super(buffer);
        value = buffer.readUShort();
    }

    public int getValue() {
        return value;
    }
}
