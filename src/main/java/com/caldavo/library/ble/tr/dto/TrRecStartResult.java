/*
 * Parses the reply to a recording start; it carries only the common header fields read by the base
 * constructor.
 */
package com.caldavo.library.ble.tr.dto;

import com.caldavo.library.ble.tr.tools.TrBuffer;

public class TrRecStartResult extends TrRecvData {

    public static TrRecStartResult parse(byte[] result) {
        return new TrRecStartResult(TrBuffer.wrap(result));
    }

    // すべてコマンド共通の領域のみなのでここでは Data はない。

    protected TrRecStartResult(TrBuffer wrap) {
        super(wrap);
    }

}
