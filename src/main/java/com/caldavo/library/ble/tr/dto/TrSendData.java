/*
 * Base for requests: createBytes writes a start byte of 1, command, subcommand and data size, lets
 * the subclass fill the data part, then appends a two-byte checksum.
 */
package com.caldavo.library.ble.tr.dto;

import com.caldavo.library.ble.tr.tools.CheckSum;
import com.caldavo.library.ble.tr.tools.TrBuffer;

public abstract class TrSendData {

    // コマンド共通部分
    private final int command;
    private final int subCommand;
    private final int dataSize;

    protected TrSendData(int command, int subCommand, int dataSize) {

        this.command = command;
        this.subCommand = subCommand;
        this.dataSize = dataSize;
    }

    public byte[] createBytes() {
        // Five header bytes, the data and two checksum bytes; a data size of 4 gives 11 bytes.
        byte[] send = new byte[5 + dataSize + 2]; // logicalFrameSize

        TrBuffer buffer = TrBuffer.wrap(send);

        buffer.writeUByte(1); // StartOfHeading

        buffer.writeUByte(command);
        buffer.writeUByte(subCommand);
        buffer.writeUShort(dataSize);

        // 可変部
        fillData(buffer);

        // チェックサム
        int checkSum = CheckSum.Calc(send, send.length - 2);

        // fillData must write exactly dataSize bytes, or this checksum lands at the wrong offset
        // or past the array.
        buffer.writeUShort(checkSum);

        return send;
    }

    protected abstract void fillData(TrBuffer buffer);

}
