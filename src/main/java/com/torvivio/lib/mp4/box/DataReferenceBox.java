/*
 * Writes a dref box that holds one constant data entry. Its size of 28 is the 12-byte FullBox
 * header, the 4-byte entry count and the 12-byte entry, and finish adds it to the parent dinf.
 */
package com.torvivio.lib.mp4.box;

import com.torvivio.lib.bytes.BigEndianWriter;

import java.io.IOException;

public class DataReferenceBox extends FullBox {
	
	private DataInformationBox dataInformation;
	
	/** 항상 1로 설정 */
	private final int entryCount = 1;
	
	private final byte[] entryData = { 
			0, 0, 0, 12, 
			'u', 'r', 'l', ' ', 
			0, 0, 0, 1 
	};

	public DataReferenceBox(DataInformationBox dataInformation) {
		super("dref", 0, 0);
		this.dataInformation = dataInformation;
		setSize(28);
	}

	@Override
	public byte[] toBytes() throws IOException {
		BigEndianWriter out = new BigEndianWriter();
		out.write(super.toBytes());
		out.writeInt(entryCount);
		out.write(entryData);
		return out.toByteArray();
	}
	
	@Override
	public void finish() {
		dataInformation.growSize(getSize());
	}
	
}
