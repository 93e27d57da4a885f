/*
 * Appends integers to an in-memory byte buffer in big-endian order, splitting each wider value
 * into shorts and then single bytes; only the low 8 bits of each byte are written.
 */
package com.torvivio.lib.bytes;

import java.io.ByteArrayOutputStream;

public class BigEndianWriter extends ByteArrayOutputStream {

    /**
     * Example: writeMedium(0x123456) writes writeShort(0x1234) and then the byte 0x56, giving
     * 0x12, 0x34, 0x56.
     */
    public void writeMedium(int medium) {
        writeShort(medium >> 8);
        writeByte(medium);
    }

    public void writeLong(long i) {
        writeInt((i >> 32) & 0xFFFFFFFFL);
        writeInt(i & 0xFFFFFFFFL);
    }


    public void writeShort(final int s) {
        writeByte(s >> 8);
        writeByte(s);
    }

    /**
     * Writes the low 32 bits of i as two shorts, high half first; bits above bit 31 are dropped by
     * the int casts.
     */
    public void writeInt(long i) {
        writeShort((int) (i & 0xFFFF0000) >> 16);
        writeShort((int) i & 0xFFFF);
    }

    public void writeByte(int b) {
        write(b & 0xFF);
    }

}
