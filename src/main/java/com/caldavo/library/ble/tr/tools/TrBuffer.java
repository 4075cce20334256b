package com.caldavo.library.ble.tr.tools;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Little-endian reader and writer over a byte array, used by the TR frames and dto classes.
 * Reads and writes past the end of the array throw, as ByteBuffer does.
 */
public final class TrBuffer {

    public static TrBuffer wrap(byte[] bytes) {
        return new TrBuffer(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN));
    }

    private final ByteBuffer buffer;

    private TrBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public int position() {
        return buffer.position();
    }

    public TrBuffer position(int position) {
        buffer.position(position);
        return this;
    }

    /**
     * Moves on without touching the bytes, so skipped bytes of a new array stay zero.
     */
    public TrBuffer skip(int length) {
        buffer.position(buffer.position() + length);
        return this;
    }

    public int readUByte() {
        return buffer.get() & 0xFF;
    }

    public int readUShort() {
        return buffer.getShort() & 0xFFFF;
    }

    public short readShort() {
        return buffer.getShort();
    }

    public int readInt() {
        return buffer.getInt();
    }

    public long readUInt() {
        return buffer.getInt() & 0xFFFFFFFFL;
    }

    public long readLong() {
        return buffer.getLong();
    }

    public byte[] readBytes(int length) {
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return bytes;
    }

    public TrBuffer writeUByte(int value) {
        buffer.put((byte) value);
        return this;
    }

    public TrBuffer writeUShort(int value) {
        buffer.putShort((short) value);
        return this;
    }

    public TrBuffer writeInt(int value) {
        buffer.putInt(value);
        return this;
    }

    public TrBuffer writeLong(long value) {
        buffer.putLong(value);
        return this;
    }

    public TrBuffer writeBytes(byte[] bytes) {
        buffer.put(bytes);
        return this;
    }

    public TrBuffer writeBytes(byte[] bytes, int offset, int length) {
        buffer.put(bytes, offset, length);
        return this;
    }
}
