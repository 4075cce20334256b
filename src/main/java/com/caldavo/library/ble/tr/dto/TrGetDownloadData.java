/*
 * Request for download data: command 0x41, with the requested data number written as the four-byte
 * data part.
 */
package com.caldavo.library.ble.tr.dto;

import com.caldavo.library.ble.tr.tools.TrBuffer;

public class TrGetDownloadData extends TrSendData {
    private final int data;

    public TrGetDownloadData(int dataNo) {
        super(0x41, 0, 4);
        this.data = dataNo;
    }

    @Override
    protected void fillData(TrBuffer buffer) {
        buffer.writeInt(data);
    }
}
