/*
 * Converts between ints and four big-endian bytes, and turns strings into bytes using the platform
 * default charset.
 */
package com.torvivio.lib.bytes;

public class ByteUtils {

	public static final int bytesToInt(byte[] data, int offset) {
		// Masking each byte with 0xff stops sign extension, so bytes 0x12 0x34 0x56 0x78 give
		// 0x12345678.
		return	((data[offset] & 0xff) << 24) |
				((data[offset + 1] & 0xff) << 16) |
				((data[offset + 2] & 0xff) << 8) |
				((data[offset + 3] & 0xff));
	}
	
	public static final byte[] intToBytes(int val) {
		return (new byte[] {
				(byte) (val >> 24), (byte) (val >> 16),
				(byte) (val >> 8), (byte) (val)
		});
	}
	
	public static final byte[] stringToBytes(String s) {
		return s.getBytes();
	}

	/**
	 * Needs at least four encoded bytes, with the first byte most significant; "ABCD" gives
	 * 0x41424344.
	 */
	public static int stringToInt(String s) {
		byte[] work = s.getBytes();
		return ((work[0] << 24) | (work[1] << 16) | (work[2] << 8)
				| (work[3]));
	}
}
