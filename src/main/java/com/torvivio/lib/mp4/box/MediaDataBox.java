/*
 * Represents the mdat box as a header only. growSize is made public so callers can add payload
 * lengths, and toBytes writes the header with that enlarged size.
 */
package com.torvivio.lib.mp4.box;

import com.torvivio.lib.bytes.BigEndianWriter;

import java.io.IOException;

public class MediaDataBox extends Box {

	public MediaDataBox() {
		super("mdat");
	}

	@Override
	public byte[] toBytes() throws IOException {
		BigEndianWriter out = new BigEndianWriter();
		out.write(super.toBytes());
		return out.toByteArray();
	}
	
	@Override
	public int getSize() {
		return super.getSize();
	}
	
	@Override
	public void growSize(int newSize) {
		super.growSize(newSize);
	}

}
