/*
 * Parses a reply and copies its entire data part, using the header's data size as the length, from
 * the point where the base constructor left the buffer.
 */
package com.caldavo.library.ble.tr.dto;

import com.caldavo.library.ble.tr.tools.TrBuffer;

public class TrDownloadData extends TrRecvData {

    public static TrDownloadData parse(byte[] result) {
        TrBuffer buffer = TrBuffer.wrap(result);
        return new TrDownloadData(buffer);
    }

    // コマンド種別毎の Data 可変部
    private final byte[] data;

    protected TrDownloadData(TrBuffer buffer) {
        super(buffer);
        data = buffer.readBytes(getDataSize());
    }

    public byte[] getData() {
        return data;
    }
}
