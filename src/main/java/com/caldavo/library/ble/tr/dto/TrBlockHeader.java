/*
 * Builds and reads a four-byte header of command, subcommand and data size, padded to 20 bytes
 * when written; create always uses command 1 and subcommand 1.
 */
package com.caldavo.library.ble.tr.dto;

import com.caldavo.library.ble.tr.tools.TrBuffer;

public class TrBlockHeader {

    public static TrBlockHeader create(int dataSize) {
        return new TrBlockHeader(1, 1, dataSize);
    }

    public static TrBlockHeader parse(byte[] result) {
        TrBuffer buffer = TrBuffer.wrap(result);
        int command = buffer.readUByte();
        int subcommand = buffer.readUByte();
        int dataSize = buffer.readUShort();

        return new TrBlockHeader(command, subcommand, dataSize);
    }

    private final int command;
    private final int subcommand;
    private final int dataSize;

    private TrBlockHeader(int command, int subcommand, int dataSize) {
        this.command = command;
        this.subcommand = subcommand;
        this.dataSize = dataSize;
    }

    public int getCommand() {
        return command;
    }

    public int getSubcommand() {
        return subcommand;
    }

    public int getDataSize() {
        return dataSize;
    }

    /**
     * Index of the last 16-byte block, matching TrBlockData.split numbering: 40 bytes give
     * ceil(2.5) - 1 = 2, 32 give 1, and 0 gives -1.
     */
    public int getMaxBlockNo() {
        return (int) Math.ceil(dataSize / 16.0) - 1;
    }

    /**
     * Only the first four bytes are written; the other sixteen stay zero.
     */
    public byte[] createBytes() {
        byte[] result = new byte[20];
        TrBuffer buffer = TrBuffer.wrap(result);
        buffer.writeUByte(command);
        buffer.writeUByte(subcommand);
        buffer.writeUShort(dataSize);
        return result;
    }
}
