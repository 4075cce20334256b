/*
 * Wraps a request's bytes in an outer frame: a fixed header 01 9F 00, a two-byte length, four
 * password bytes left zero, the request, a CRC-16 and a trailing checksum.
 */
package com.caldavo.library.ble.tr.dto;

import com.caldavo.library.ble.tr.tools.CheckSum;
import com.caldavo.library.ble.tr.tools.Crc16;
import com.caldavo.library.ble.tr.tools.TrBuffer;

public class TrSendFrame {

    private final TrSendData sendData;
    private static final int PASSWORD_LENGTH = 4;

    public TrSendFrame(TrSendData sendData) {
        this.sendData = sendData;
    }

    public byte[] createBytes() {
        // 最初にSendDataのみを生成
        byte[] send = sendData.createBytes();

        // SendDataにヘッダをつけた内容とする
        byte[] sendFrame = new byte[1 + 1 + 1 + 2 + PASSWORD_LENGTH + send.length + 2 + 2];

        TrBuffer buffer = TrBuffer.wrap(sendFrame);

        buffer.writeUByte(0x01); // logicalHeader
        buffer.writeUByte(0x9F);
        buffer.writeUByte(0x00);

        short sendDataNo = 0; // 今回は0固定
        // The length counts password and request; for an 11-byte request it is 15, and the whole
        // frame is 24 bytes.
        buffer.writeUShort(sendDataNo + PASSWORD_LENGTH + send.length);

        buffer.skip(PASSWORD_LENGTH); // password

        buffer.writeBytes(send);

        // crc-16 を使用
        buffer.writeBytes(Crc16.calc(sendFrame, sendFrame.length - 4, (short) 0));

        // The checksum is given the frame up to its own last two bytes, so the CRC written above
        // is already in place.
        int checkSum = CheckSum.Calc(sendFrame, sendFrame.length - 2);

        buffer.writeUShort(checkSum);

        return sendFrame;
    }
}
