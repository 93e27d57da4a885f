/*
 * Writes a constant ftyp box with one major brand, a minor version and two compatible brands.
 */
package com.torvivio.lib.mp4.box;

import com.torvivio.lib.bytes.BigEndianWriter;

import java.io.IOException;

public class FileTypeBox extends Box {
	
	private final int majorBrand;
	
	private final int minorVersion;
	
	private final int[] compatibleBrands;
	
	public FileTypeBox() {
		super("ftyp");
		majorBrand = 862416948; // "3gp4"
		minorVersion = 768; // 0x300
		compatibleBrands = new int[] {
				862416948, // "3gp4"
				862416950 // "3gp6"
		};
		// 24 bytes: the 8-byte header plus the four 4-byte fields written by toBytes.
		setSize(24);
	}

	@Override
	public byte[] toBytes() throws IOException {
		BigEndianWriter out = new BigEndianWriter();
		out.write(super.toBytes());
		out.writeInt(majorBrand);
		out.writeInt(minorVersion);
		out.writeInt(compatibleBrands[0]);
		out.writeInt(compatibleBrands[1]);
		return out.toByteArray();
	}
}
