/*
 * Describes a track's handler, either for writing or from parsed bytes. The MediaBox constructor
 * picks the video or sound type and name by whether the track is track one, and sets the size to
 * 45. The size-only constructor records a size that parse later uses to work out the length of the
 * trailing name.
 */
package com.torvivio.lib.mp4.box;

import com.torvivio.lib.bytes.BigEndianWriter;
import com.torvivio.lib.bytes.ByteUtils;
import com.torvivio.lib.mp4.io.ByteReader;

import java.io.IOException;
import java.nio.ByteBuffer;

public class HandlerBox extends FullBox {

	/** 항상 0 */
	private final int reserved;
	
	/** 예약 공간, 항상 0 */
	private final int[] reservedWords;

	/** 이 바이트는 문장으로 된 핸들러 타입의 이름이다. */
	private String name;
	
	private String subtype;
	
	private MediaBox mediaBox;

	/** 오디오에는 'soun', 비디오에는 'vide' 가 쓰인다. */
	private int handlerType;
	
	public HandlerBox(MediaBox mediaBox) {
		super("hdlr", 0, 0);
		reserved = 0;
		reservedWords = new int[3];
		this.mediaBox = mediaBox;
		// 일반적으로 trackId == 1 의 경우 비디오, trackId == 2 의 경우 오디오
		if (mediaBox.getTrack().isTrackOne()) {
			handlerType = ByteUtils.stringToInt("vide");
			name = "VideoHandler";
		} else {
			handlerType = ByteUtils.stringToInt("soun");
			name = "SoundHandler";
		}
		// 45 = 12-byte FullBox header + 4 reserved + 4 handler type + 12 reserved words + 1 length
		// byte + 12 name characters; both names are 12 characters long.
		setSize(45);
	}

	@Override
	public void finish() {
		mediaBox.growSize(getSize());
	}

	@Override
	public byte[] toBytes() throws IOException {
		BigEndianWriter out = new BigEndianWriter();
		out.write(super.toBytes());
		out.writeInt(reserved);
		out.writeInt(handlerType);
		for (int value : reservedWords)
			out.writeInt(value);
		out.writeByte(name.length());
		out.write(name.getBytes()); // string length 와 string 이 순서대로 작성 됨
		return out.toByteArray();
	}
	
	public HandlerBox(int boxSize) {
		super("hdlr", 0, 0);
		reserved = 0;
		reservedWords = new int[3];
		setSize(boxSize);
	}
	
	public void parse(ByteBuffer in) {
		parseHeader(in);
		ByteReader.readUInt32(in);
		subtype = ByteReader.readFourCC(in);
		ByteReader.readUInt32(in);
		ByteReader.readUInt32(in);
		ByteReader.readUInt32(in);
		// 32 bytes come before the name (the 12-byte header, then five 4-byte fields), so a box of
		// size 45 yields a 13-byte name string.
		if (getSize() > 32)
			name = ByteReader.readString(in, getSize() - 32);
	}

	public String getSubtype() {
		return subtype;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		return sb.toString();
	}

}
