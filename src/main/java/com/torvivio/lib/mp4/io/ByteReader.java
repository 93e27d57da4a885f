/*
 * Reads big-endian unsigned integers, fixed-point numbers and strings from a ByteBuffer, advancing
 * its position as it goes. The wider readers are built from the narrower ones: readUInt8 turns a
 * signed byte into 0..255, readUInt16 joins two of those with the high byte first, readUInt24 and
 * readUInt32 build on readUInt16, and readUInt64 joins two readUInt32 values. Each call consumes
 * bytes in order, so a caller's sequence of reads must match the layout of the data.
 */
package com.torvivio.lib.mp4.io;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class ByteReader {
	
	public static long readUInt32(ByteBuffer buffer) {
		// Java evaluates the left operand first, so the first two bytes become the high half; the
		// cast to long before shifting keeps a set top bit positive, e.g. bytes FF FF 00 00 give
		// 4294901760, not a negative int.
		return ((long) readUInt16(buffer) << 16) | readUInt16(buffer);
	}
	
	private static String decodeLatin1(byte[] b) {
		String ret = null;
		try {
			ret = new String(b, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new Error("Required character encoding is missing", e);
		}
		return ret;
	}
	
	public static void skipBytes(ByteBuffer buffer, int nBytes) {
		if (nBytes < 0) {
			throw new IllegalArgumentException("negative length: " + nBytes);
		}
		// Checked before moving the position, so a length past the end fails as
		// BufferUnderflowException and the position stays unchanged.
		if (nBytes > buffer.remaining()) {
			throw new BufferUnderflowException();
		}
		buffer.position(buffer.position() + nBytes);
	}
	
	public static int readUInt24(ByteBuffer buffer) {
		return (readUInt16(buffer) << 8) | readUInt8(buffer);
	}

	public static String readString(ByteBuffer buffer, int length) {
		if (length < 0) {
			throw new IllegalArgumentException("negative length: " + length);
		}
		// Checking against remaining() before allocating keeps a corrupt length from creating a
		// large array.
		if (length > buffer.remaining()) {
			throw new BufferUnderflowException();
		}
		byte[] bytes = new byte[length];
		buffer.get(bytes);
		return Utf8Decoder.decode(bytes);
	}

	public static int readUInt16(ByteBuffer buffer) {
		return (readUInt8(buffer) << 8) | (readUInt8(buffer));
	}

	public static int readUInt8(ByteBuffer buffer) {
		int val = buffer.get();
		// get() returns a signed byte, so adding 256 maps -1 to 255 and -128 to 128.
		return val < 0 ? 256 + val : val;
	}
	
	public static String readFourCC(ByteBuffer buffer) {
		byte[] b = new byte[4];
		buffer.get(b);
		return decodeLatin1(b);
	}

	/**
	 * Read Fixed 8.8
	 *
	 * @return Value
	 */
	public static float readFixed88(ByteBuffer buffer) {
		// The unsigned 16-bit value over 256, e.g. 0x0180 = 384 gives 1.5.
		return readUInt16(buffer) / 256f;
	}

	/**
	 * Read Fixed 16.16
	 *
	 * @return Value
	 */
	public static double readFixed1616(ByteBuffer buffer) {
		return readUInt32(buffer) / 65536d;
	}

	public static long readUInt64(ByteBuffer buffer) {
		long ret = readUInt32(buffer);
		ret = ret << 32;
		// After the shift the result is negative exactly when the high word has bit 31 set, which
		// a signed long cannot hold, so that case throws.
		if (ret < 0) {
			throw new RuntimeException("I don't know how to deal with UInt64! long is not sufficient and I don't want to use BigInt");
		}
		ret += readUInt32(buffer);
		return ret;
	}

}
