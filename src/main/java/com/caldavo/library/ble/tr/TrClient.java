/*
 * Blocking request-and-reply contract for one device. connect must succeed before the query and
 * recording calls. Each of those calls sends one command, returns the parsed reply and reports
 * failure as IOException. disconnect and forceDisconnect end the session.
 */
package com.caldavo.library.ble.tr;

import com.caldavo.library.ble.tr.dto.TrCurrentValue;
import com.caldavo.library.ble.tr.dto.TrDownloadData;
import com.caldavo.library.ble.tr.dto.TrDownloadHeader;
import com.caldavo.library.ble.tr.dto.TrRecStart;
import com.caldavo.library.ble.tr.dto.TrRecStartResult;
import com.caldavo.library.ble.tr.dto.TrRecStopResult;

import java.io.IOException;

public interface TrClient {
    void connect() throws IOException;

    void disconnect();

    void forceDisconnect();

    TrCurrentValue getCurrentValue() throws IOException;

    TrDownloadHeader getDownloadHeaderByDataNo(int dataNo) throws IOException;

    TrDownloadData getDownloadData() throws IOException;

    TrRecStartResult recStart(TrRecStart param) throws IOException;

    TrRecStopResult recStop() throws IOException;
}
