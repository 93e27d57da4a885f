package com.torvivio.lib.mp4.box;

import com.torvivio.lib.bytes.BigEndianWriter;
import com.torvivio.lib.bytes.ByteUtils;

import java.io.IOException;

/**
 * MP4 파일을 구성하는 기본 객체. 박스는 size, type으로 구성된 header를 포함한다.
 */
public abstract class Box {
	
	/** 박스의 헤더 사이즈 ( size + type )*/
	private final int headerSize;
	
	/** FourCC 포맷의 박스 타입 스트링을 정수로 바꾼 값 */
	private final int type;

	/** 헤더 사이즈를 포함한 박스의 사이즈 */
	private int size;
	
	/**
	 * Every box starts with an 8-byte header: a 4-byte size and a 4-byte type.
	 */
	public Box(String type) {
		headerSize = 8;
		this.type = ByteUtils.stringToInt(type);
		size = headerSize;
	}

	public int getSize() {
		return size;
	}
	
	protected void setSize(int newSize) {
		size = newSize;
	}
	
	/**
	 * Adds to the size rather than replacing it. Children call this on their parent during
	 * finish().
	 */
	protected void growSize(int newSize) {
		size += newSize;
	}

	/**
	 * 박스 헤더를 포함한 모든 데이터를 직렬화한다. 
	 */
	public byte[] toBytes() throws IOException {
		BigEndianWriter out = new BigEndianWriter();
		out.writeInt(size);
		out.writeInt(type);
		return out.toByteArray();
	}
	
	/**
	 * Subclasses override this to add their final size to the parent. The base box does nothing.
	 */
	public void finish() {
	}
	
}
