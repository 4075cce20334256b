/*
 * Converts a byte array to and from 16-byte numbered blocks and their 20-byte transfer form. split
 * cuts a payload into blocks numbered from zero, createBytes lays one block out as a two-byte
 * number, two unused bytes and the 16 data bytes, and parse reads that same layout back.
 */
package com.caldavo.library.ble.tr.dto;

import com.caldavo.library.ble.tr.tools.TrBuffer;

import java.util.ArrayList;
import java.util.List;

public class TrBlockData {
    public static final int BLOCK_SIZE = 16;

    /**
     * Returns an empty list for empty input; the last block is zero-padded, so 40 bytes give
     * blocks 0 and 1 full and block 2 holding 8 bytes then 8 zeros.
     */
    public static List<TrBlockData> split(byte[] data) {
        List<TrBlockData> result = new ArrayList<>();
        int blockNo = 0;
        for (int i = 0; i < data.length; i += BLOCK_SIZE) {
            byte[] blockData = new byte[BLOCK_SIZE];
            TrBuffer.wrap(blockData)
                    .writeBytes(data, i, Math.min(data.length - i, BLOCK_SIZE));
            result.add(new TrBlockData(blockNo++, blockData));
        }
        return result;
    }

    public static TrBlockData parse(byte[] result) {
        TrBuffer buffer = TrBuffer.wrap(result);
        int blockNo = buffer.readUShort();
        buffer.skip(2);
        byte[] data = buffer.readBytes(BLOCK_SIZE);

        return new TrBlockData(blockNo, data);
    }

    private final int blockNo;
    private final byte[] blockData;

    private TrBlockData(int blockNo, byte[] blockData) {
        this.blockNo = blockNo;
        this.blockData = blockData;
    }

    public int getBlockNo() {
        return blockNo;
    }

    public byte[] getBlockData() {
        return blockData;
    }

    /**
     * The 20 bytes are 2 + 2 + BLOCK_SIZE; the skipped pair stays zero, as parse expects.
     */
    public byte[] createBytes() {
        byte[] result = new byte[20];
        TrBuffer buffer = TrBuffer.wrap(result);
        buffer.writeUShort(blockNo);
        buffer.skip(2);
        buffer.writeBytes(blockData);

        return result;
    }

    public String dump() {
        StringBuilder sb = new StringBuilder();

        sb.append("no=" + blockNo + ",data=[");
        for (byte b : blockData) {
            sb.append(String.format("%02X", b));
        }
        sb.append("]");
        return sb.toString();
    }

}
