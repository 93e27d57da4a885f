/*
 * Turns a byte array into a String as UTF-8, passing null through as null and raising a missing
 * charset as an Error.
 */
package com.torvivio.lib.mp4.io;

import java.io.UnsupportedEncodingException;

public final class Utf8Decoder {
	
	public static String decode(byte[] buffer) {
		String ret = null;
		try {
			ret = buffer != null ? new String(buffer, "UTF-8") : null;
		} catch (UnsupportedEncodingException e) {
			throw new Error(e);
		}
		return ret;
	}
}
