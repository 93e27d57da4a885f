package com.torvivio.lib.mp4.box;

import com.torvivio.lib.bytes.BigEndianWriter;
import com.torvivio.lib.mp4.io.ByteReader;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 'FullBox'는 'Box'를 상속 받아 보다 상세한 정보를 기록할 수 있다.
 */
public class FullBox extends Box {
	
	/** FullBox의 version 값은 box 타입과 연관 있다. */
	private int version;
	
	/** bit 하나씩이 의미를 가지고 있다. 해당 bit 값이 0일 수도 있다. */
	private int flags;
	
	/**
	 * Adds 4 bytes to the base header: 1 version byte and 3 flag bytes.
	 */
	public FullBox(String type, int version, int flags) {
		super(type);
		this.version = version;
		this.flags = flags;
		growSize(4); // version & flags
	}
	
	/**
	 * Reads only version and flags. The size and type must already have been consumed from the
	 * buffer.
	 */
	protected void parseHeader(ByteBuffer in) {
		version = ByteReader.readUInt8(in);
		flags = ByteReader.readUInt24(in);
	}
	
	@Override
	public byte[] toBytes() throws IOException {
		BigEndianWriter out = new BigEndianWriter();
		out.write(super.toBytes());
		out.writeByte(version);
		// The flags are written as 3 bytes (24 bits), so higher bits are dropped.
		out.writeMedium(flags);
		return out.toByteArray();
	}

	protected int getVersion() {
		return version;
	}
	
}
