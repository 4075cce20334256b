/*
 * Request for the download header tied to a data number: command 0x49, with that number as the
 * four-byte data part.
 */
package com.caldavo.library.ble.tr.dto;

import com.caldavo.library.ble.tr.tools.TrBuffer;

public class TrGetDownloadHeaderByDataNo extends TrSendData {
    private final int dataNo;

    public TrGetDownloadHeaderByDataNo(int dataNo) {
        super(0x49, 0, 4);
        this.dataNo = dataNo;
    }

    @Override
    protected void fillData(TrBuffer buffer) {
        buffer.writeInt(dataNo);
    }
}
