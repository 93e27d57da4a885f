/*
 * Describes an audio track's media header as two zero 16-bit fields after the full-box header,
 * with a fixed size that finish adds to the enclosing media information box.
 */
package com.torvivio.lib.mp4.box;

import com.torvivio.lib.bytes.BigEndianWriter;

import java.io.IOException;

public class SoundMediaHeaderBox extends FullBox {

	private final int balance = 0;
	private final int reserved = 0;
	private final MediaInformationBox parent;
	
	public SoundMediaHeaderBox(MediaInformationBox parent) {
		super("smhd", 0, 0);
		this.parent = parent;
		setSize(16);
	}

	@Override
	public byte[] toBytes() throws IOException {
		BigEndianWriter out = new BigEndianWriter();
		out.write(super.toBytes());
		out.writeShort(balance);
		out.writeShort(reserved);
		return out.toByteArray();
	}

	@Override
	public void finish() {
		parent.growSize(getSize());
	}
}
