/*
 * Parses the reply to a recording stop; only the common command, status, size and checksum fields
 * are read.
 */
package com.caldavo.library.ble.tr.dto;

import com.caldavo.library.ble.tr.tools.TrBuffer;

public class TrRecStopResult extends TrRecvData {

    public static TrRecStopResult parse(byte[] result) {
        return new TrRecStopResult(TrBuffer.wrap(result));
    }

    // すべてコマンド共通の領域のみなのでここでは Data はない。

    protected TrRecStopResult(TrBuffer wrap) {
        super(wrap);
    }

}
