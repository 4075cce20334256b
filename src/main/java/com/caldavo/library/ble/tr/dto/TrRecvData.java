/*
 * Base for parsed replies: reads the common header of a start byte, command, status and two-byte
 * data size, then the checksum that follows the data.
 */
package com.caldavo.library.ble.tr.dto;

import com.caldavo.library.ble.tr.tools.TrBuffer;

public abstract class TrRecvData {

    // コマンド共通部分
    private final int command;
    private final int status;
    private final int dataSize;
    private final short checkSum;

    protected TrRecvData(TrBuffer buffer) {

        buffer.readUByte(); // Start of heading

        command = buffer.readUByte();
        status = buffer.readUByte();
        dataSize = buffer.readUShort();

        int startPos = buffer.position();

        buffer.skip(dataSize);

        checkSum = buffer.readShort();

        // Rewinding to the data start lets each subclass read its own data fields; the buffer must
        // hold at least 5 + dataSize + 2 bytes.
        buffer.position(startPos);
    }

    public int getCommand() {
        return command;
    }

    public int getStatus() {
        return status;
    }

    public int getDataSize() {
        return dataSize;
    }

    public short getCheckSum() {
        return checkSum;
    }
}
