/*
 * Wraps one data reference box in a dinf container. finish first lets the child add its size here,
 * then passes the resulting total up to the media information box.
 */
package com.torvivio.lib.mp4.box;

import com.torvivio.lib.bytes.BigEndianWriter;

import java.io.IOException;

public class DataInformationBox extends Box {
	
	private final MediaInformationBox mediaInformation;
	
	private final DataReferenceBox dataReference;
	
	public DataInformationBox(MediaInformationBox mediaInformation) {
		super("dinf");
		this.mediaInformation = mediaInformation;
		dataReference = new DataReferenceBox(this);
	}

	@Override
	public byte[] toBytes() throws IOException {
		BigEndianWriter out = new BigEndianWriter();
		out.write(super.toBytes());
		out.write(dataReference.toBytes());
		return out.toByteArray();
	}
	
	@Override
	public void finish() {
		dataReference.finish();
		mediaInformation.growSize(getSize());
	}
}
