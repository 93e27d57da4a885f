package com.torvivio.lib.mp4.sample;

import com.torvivio.lib.bytes.BigEndianWriter;

import java.io.IOException;

/*
 * Audio sample entry fields followed by a 'damr' box.
 */
public class AmrSampleEntry extends SampleEntry {

	/**
	 * The bytes follow the audio sample entry layout, then an embedded 17-byte 'damr' box: 8
	 * header bytes and 9 payload bytes.
	 */
	private final byte[] header = {
			/* reserved */
			0, 0, 0, 0, 0, 0, 
			/* data_reference_index */
			0, 1, 
			/* reserved */
			0, 0, 0, 0, 0, 0, 0, 0, 
			/* channel count */
			0, 1, 
			/* sample size */
			0, 16, 
			/* pre_defined, reserved */
			0, 0, 0, 0, 
			/* sample rate 8000 (16.16 fixed point) */
			31, 64, 0, 0, 
			/* damr box size */
			0, 0, 0, 17, 
			/* damr box type */
			100, 97, 109, 114, 
			/* vendor */
			0, 0, 0, 0, 
			/* decoder_version */
			0, 
			/* mode_set */
			(byte)0x83, (byte)0xFF,
			/* mode_change_period */
			0, 
			/* frames_per_sample */
			1 };

	public AmrSampleEntry(String type) {
		super(type);
		// The 8 bytes are the box header of this entry itself.
		setSize(8 + header.length);
	}

	@Override
	public byte[] toBytes() throws IOException {
		BigEndianWriter out = new BigEndianWriter();
		out.write(super.toBytes());
		out.write(header);
		return out.toByteArray();
	}
}
