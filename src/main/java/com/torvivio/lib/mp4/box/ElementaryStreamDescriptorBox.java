/*
 * Serializes an esds box from constant descriptor byte arrays, written back to back after the
 * FullBox header, whose version and flags come from the caller.
 */
package com.torvivio.lib.mp4.box;

import com.torvivio.lib.bytes.BigEndianWriter;

import java.io.IOException;

public class ElementaryStreamDescriptorBox extends FullBox {
	
	private final byte[] esDescriptor = {
			(byte)0x03, 0x35, (byte)0x01, (byte)0x00, (byte)0x00
	};
	
	private final byte[] decoderConfigDescriptor = {
			0x04, 0x2d, 0x20, 0x11, 0x00, 0x10, 
			(byte)0xc1, 0x00, 0x00, 0x5f, 0x00, 0x00, 0x00, 0x00, 0x00
	};
	
	private final byte[] decoderSpecificTag = {
			0x05, 0x1e
	};
	
	private final byte[] decoderSpecificInfo = {
			0x00, 0x00, 0x01, (byte)0xb0, 0x1e, 
			0x00, 0x00, 0x01, (byte)0xb5, (byte)0x89, 0x13, 0x00, 0x00, 0x01, 0x00,
			0x00, 0x00, 0x01, 0x20, 0x00, (byte)0xc8, (byte)0x88, (byte)0x80, 0x0a, 0x50, (byte)0xa0, 
			0x41, (byte)0xe1, 0x41, (byte)0x83
	};
	
	private final byte[] slConfigDescriptor = {
			0x06, 0x01, 0x02
	};
	
	public ElementaryStreamDescriptorBox(int version, int flags) {
		super("esds", version, flags);
		// 67 is the 12-byte FullBox header plus 5 + 15 + 2 + 30 + 3 bytes from the five arrays, so
		// changing the length of any array means changing this value.
		setSize(67);
	}

	@Override
	public byte[] toBytes() throws IOException {
		BigEndianWriter out = new BigEndianWriter();
		out.write(super.toBytes());
		out.write(esDescriptor);
		out.write(decoderConfigDescriptor);
		out.write(decoderSpecificTag);
		out.write(decoderSpecificInfo);
		out.write(slConfigDescriptor);
		return out.toByteArray();
	}
	
}
