/*
 * Request that stops recording: command 0x32, subcommand 0, and four zero bytes as data.
 */
package com.caldavo.library.ble.tr.dto;

import com.caldavo.library.ble.tr.tools.TrBuffer;

public class TrRecStop extends TrSendData {
    public TrRecStop() {
        super(0x32, 0, 4);
    }

    @Override
    protected void fillData(TrBuffer buffer) {
        buffer.writeInt(0); // dummy
    }
}
