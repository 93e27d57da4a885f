package com.torvivio.lib.mp4.box;

import com.torvivio.lib.bytes.BigEndianWriter;

import java.io.IOException;

/**
 * Mpeg4 파일의 비디오 정보를 담고 있는 객체.
 */
public class VideoMediaHeaderBox extends FullBox {

	/** 쓰이지 않는 속성 코드 바이트의 배열 */
	private static final byte[] reserved = new byte[8];
	
	/** 비디오 미디어 정보 요소의 컨테이너 박스*/
	private final MediaInformationBox mediaInformation;

	/**
	 * Registers with the parent minf box, which receives this box's size in finish().
	 */
	public VideoMediaHeaderBox(MediaInformationBox mediaInformation) {
		super("vmhd", 0, 1);
		this.mediaInformation = mediaInformation;
		// 20 = 8 header + 4 version/flags + 8 reserved bytes.
		setSize(20);
	}

	@Override
	public byte[] toBytes() throws IOException {
		BigEndianWriter out = new BigEndianWriter();
		out.write(super.toBytes());
		out.write(reserved);
		return out.toByteArray();
	}

	@Override
	public void finish() {
		mediaInformation.growSize(getSize());
	}
	
}
