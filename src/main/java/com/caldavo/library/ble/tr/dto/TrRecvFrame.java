/*
 * Parses a received frame with a little-endian ByteBuffer into command, status and a copy of its
 * data bytes, without using TrBuffer; the checksum is read past and discarded.
 */
package com.caldavo.library.ble.tr.dto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TrRecvFrame {

    public static TrRecvFrame parse(byte[] result) {
        ByteBuffer buffer = ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN);

        buffer.get(); // dummy

        // Masking with 0xFF and 0xFFFF turns the signed reads into unsigned values, so a size byte
        // pair of FF FF gives 65535, not -1.
        int command = buffer.get() & 0xFF;
        int status = buffer.get() & 0xFF;
        int size = buffer.getShort() & 0xFFFF;

        byte[] data = new byte[size];
        buffer.get(data);

        buffer.get(new byte[2]);

        buffer.getShort(); // CheckSum

        return new TrRecvFrame(command, status, data);
    }

    private final int command;
    private final int status;
    private final byte[] bytes;

    public TrRecvFrame(int command, int status, byte[] bytes) {
        this.command = command;
        this.status = status;
        this.bytes = bytes;
    }

    public int getCommand() {
        return command;
    }

    public int getStatus() {
        return status;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
