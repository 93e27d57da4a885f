/*
 * Splits an int into little-endian bytes, or swaps its byte order.
 */
package com.torvivio.caroo.util;

import java.nio.ByteBuffer;

public class ByteUtils {
	
	public static byte[] toBytes(int value){
	    byte[] bytes = new byte[4];
	    // Index 0 holds the lowest byte, so 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}.
	    bytes[3] = (byte)((value >>> 24) & 0xFF);
	    bytes[2] = (byte)((value >>> 16) & 0xFF);
	    bytes[1] = (byte)((value >>> 8) & 0xFF);
	    bytes[0] = (byte)((value >>> 0) & 0xFF);
	    return bytes;
	}
	
	public static int reverseEndian(int value){
	    byte[] bytes = new byte[4];
	    bytes[3] = (byte)((value >>> 24) & 0xFF);
	    bytes[2] = (byte)((value >>> 16) & 0xFF);
	    bytes[1] = (byte)((value >>> 8) & 0xFF);
	    bytes[0] = (byte)((value >>> 0) & 0xFF);
	    ByteBuffer bb = ByteBuffer.allocate(bytes.length);
	    bb.put(bytes);
	    // A new ByteBuffer reads big-endian, so reading these bytes back swaps the order:
	    // 0x01020304 returns 0x04030201.
	    return bb.getInt(0);
	}
}
