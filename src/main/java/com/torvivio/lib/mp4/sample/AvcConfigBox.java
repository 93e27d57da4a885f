package com.torvivio.lib.mp4.sample;

import com.torvivio.lib.mp4.box.Box;
import com.torvivio.lib.mp4.io.ByteReader;
import com.torvivio.lib.bytes.BigEndianWriter;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/*
 * aligned(8) class AVCConfigurationBox extends Box(‘avcC’) {
	AVCDecoderConfigurationRecord() AVCConfig;
}
class AVCDecoderConfigurationRecord {
	unsigned int(8) configurationVersion = 1;
	unsigned int(8) AVCProfileIndication;
	unsigned int(8) profile_compatibility;
	unsigned int(8) AVCLevelIndication; 
	bit(6) reserved = ‘111111’b;
	unsigned int(2) lengthSizeMinusOne;
	bit(3) reserved = ‘111’b;
	unsigned int(5) numOfSequenceParameterSets;
	for (i=0; i< numOfSequenceParameterSets; i++) {
		unsigned int(16) sequenceParameterSetLength ;
		bit(8*sequenceParameterSetLength) sequenceParameterSetNALUnit;
	}
	unsigned int(8) numOfPictureParameterSets;	
	for (i=0; i< numOfPictureParameterSets; i++) {
		unsigned int(16) pictureParameterSetLength;
		bit(8*pictureParameterSetLength) pictureParameterSetNALUnit;
	}
 */
public class AvcConfigBox extends Box {

	private int profile;
	private int profileCompatibility;
	private int level;
	private int spsCount;
	private int spsLength;
	private byte[] spsBytes;
	private int ppsCount;
	private int ppsLength;
	private byte[] ppsBytes;
	private final int lengthSizeMinusOne = 1;
	private int reserved = 0xff;

	public AvcConfigBox(byte[] spsPps) {
		super("avcC");
		parseAvcc(spsPps);
		// The 19 bytes are the 8-byte box header, 6 fixed bytes, a 2-byte SPS length, a 1-byte PPS
		// count and a 2-byte PPS length.
		setSize(19 + spsLength + ppsLength);
	}

	/**
	 * Scans Annex B data for 00 00 00 01 start codes and records where the last SPS (NAL type 7)
	 * and the last PPS (NAL type 8) begin, at the NAL header byte.
	 */
	void parseAvcc(byte[] spsPps) {
		int spsOffset = 0, ppsOffset = 0;
		ByteBuffer in = ByteBuffer.wrap(spsPps);
		// The loop stops when 4 or fewer bytes are left, so a start code in the last 4 bytes is
		// not seen.
		while (in.capacity() > in.position() + 4) {
			if (ByteReader.readUInt8(in) == 0 && ByteReader.readUInt8(in) == 0
					&& ByteReader.readUInt8(in) == 0 && ByteReader.readUInt8(in) == 1) {
				int nalType = ByteReader.readUInt8(in);
				if (7 == (nalType & 0x1f)) {
					spsCount = spsCount + 1;
					spsOffset = in.position() - 1;
				} else if (8 == (nalType & 0x1f)) {
					ppsCount = ppsCount + 1;
					ppsOffset = in.position() - 1;
				}
			}
		}
		if (spsOffset > 0 && ppsOffset > 0) {
			// This assumes the PPS follows the SPS directly: the SPS ends at the 4-byte start code
			// before the PPS. The PPS runs to the end of the input.
			spsLength = ppsOffset - spsOffset - 4;
			ppsLength = in.capacity() - ppsOffset; 
			spsBytes = new byte[spsLength];
			ppsBytes = new byte[ppsLength];
			((Buffer) in).position(spsOffset);
			in.get(spsBytes);
			((Buffer) in).position(ppsOffset);
			in.get(ppsBytes);
		}
		((Buffer) in).position(spsOffset + 1);
		profile = ByteReader.readUInt8(in);
		profileCompatibility = ByteReader.readUInt8(in);
		level = ByteReader.readUInt8(in);
	}
	
	@Override
	public byte[] toBytes() throws IOException {
		BigEndianWriter out = new BigEndianWriter();
		out.write(super.toBytes());
		out.writeByte(1); 				//version
		out.writeByte(profile);			//profile
		out.writeByte(profileCompatibility);			//profileCompatibility
		out.writeByte(level);				//level
		// 0xff gives a length size of 4 bytes, so the lengthSizeMinusOne field is never written.
		out.writeByte(reserved);		//reserved 111111b and lengthSizeMinusOne 11
		// This writes only spsCount, but one SPS body, so it assumes a single SPS.
		out.writeByte(0xe0 | spsCount);		//reserved 111b, number of SPS
		out.writeShort(spsLength);
		out.write(spsBytes);			//SPS
		out.writeByte(ppsCount);		//number of pps
		out.writeShort(ppsLength);
		out.write(ppsBytes);			//PPS
		return out.toByteArray();
	}
}
