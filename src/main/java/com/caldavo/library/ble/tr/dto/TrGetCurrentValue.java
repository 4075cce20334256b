/*
 * Request for the current value: command 0x33, subcommand 0, and four zero bytes as its data part.
 */
package com.caldavo.library.ble.tr.dto;

import com.caldavo.library.ble.tr.tools.TrBuffer;

public class TrGetCurrentValue extends TrSendData {
    public TrGetCurrentValue() {
        super(0x33, 0, 4);
    }

    @Override
    protected void fillData(TrBuffer buffer) {
        buffer.writeInt(0); // dummy
    }
}
