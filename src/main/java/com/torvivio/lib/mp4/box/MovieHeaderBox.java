package com.torvivio.lib.mp4.box;

import com.torvivio.lib.bytes.BigEndianWriter;
import com.torvivio.lib.mp4.io.ByteReader;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Mpeg4 파일 전체의 시간, 길이, 재생 속도 등을 갖는 헤더 박스 
 */
public class MovieHeaderBox extends FullBox {
	
	/** UTC 시간으로 영상이 작성된 시간 */
	private long creationTime;
	
	/** UTC 시간으로 영상이 마지막으로 수정된 시간 */
	private long modificationTime;
	
	/** 미디어를 위한 시간 단위 지정, 1 / timescale 형태의 단위를 가진다. 1000이면 밀리세컨드 단위*/
	private long timescale;
	
	/** 전체 영상의 길이, timescale과 같은 단위를 사용 */
	private long duration;
	
	/** 재생 속도. 1.0이면 일반 재생 */
	private double rate;
	
	/** 볼륨 크기. 1.0이면 정상 볼륨 상태, 256 표준 */
	private float volume;
	
	/** 변환 행렬 */
	private long[] matrix;

	/** duration 이후에 따라오는 rate, volume, reserved, matrix, pre_defined 값들을 그대로 한번에 처리한다. */
	private final int[] matrixTail;

	/** 마지막으로 사용된 트랙 ID에서 1을 더한 값. */
	private long nextTrackId;
	
	private MovieBox movieBox;
	
	public MovieHeaderBox() {
		super("mvhd", 0, 0);
		creationTime = 0L;
		modificationTime = 0L;
		timescale = 1000L;
		rate = 65536.0D;
		volume = 256F;
		// Identity matrix in 16.16 fixed point, with 0x40000000 as the final 2.30 term.
		matrix = (new long[] { 0x10000L, 0, 0, 0, 0x10000L, 0, 0, 0, 0x40000000L });
		// These 19 words are written as-is in place of the rate, volume and matrix fields. The
		// first word is rate 1.0 in 16.16 form.
		matrixTail = new int[] {
				0x00010000, 0x01000000, 0, 0,
				0x00010000, 0, 0, 0,
				0x00010000, 0, 0, 0,
				0x40000000, 0, 0, 0,
				0, 0, 0};
	}

	public MovieHeaderBox(MovieBox movieBox) {
		super("mvhd", 0, 0);
		creationTime = 0L;
		modificationTime = 0L;
		timescale = 1000L;
		rate = 65536D;
		volume = 256F;
		matrix = new long[] { 0x10000L, 0, 0, 0, 0x10000L, 0, 0, 0, 0x40000000L };
		matrixTail = new int[] {
				0x00010000, 0x01000000, 0, 0,
				0x00010000, 0, 0, 0,
				0x00010000, 0, 0, 0,
				0x40000000, 0, 0, 0,
				0, 0, 0};
		this.movieBox = movieBox;
		// 108 = 12 full-box header + 16 for the times, timescale and duration + 76 for the 19 tail
		// words + 4 for the next track ID.
		setSize(108);
	}

	public void parse(ByteBuffer in) {
		parseHeader(in);
		// Version 1 holds the times and duration in 64 bits, version 0 in 32 bits.
		if (getVersion() != 1) {
			creationTime = ByteReader.readUInt32(in);
			modificationTime = ByteReader.readUInt32(in);
			timescale = ByteReader.readUInt32(in);
			duration = ByteReader.readUInt32(in);
		} else {
			creationTime = ByteReader.readUInt64(in);
			modificationTime = ByteReader.readUInt64(in);
			timescale = ByteReader.readUInt32(in);
			duration = ByteReader.readUInt64(in);
		}
		rate = ByteReader.readFixed1616(in);
		volume = ByteReader.readFixed88(in);
		// Skips the 2-byte reserved field and two 4-byte reserved words.
		ByteReader.readUInt16(in);
		ByteReader.readUInt32(in);
		ByteReader.readUInt32(in);
		matrix = new long[9];
		for (int i = 0; i < 9; i++)
			matrix[i] = ByteReader.readUInt32(in);
		// Skips the six pre_defined words.
		for (int j = 0; j < 6; j++)
			ByteReader.readUInt32(in);
		nextTrackId = ByteReader.readUInt32(in);
	}

	@Override
	public byte[] toBytes() throws IOException {
		BigEndianWriter out = new BigEndianWriter();
		out.write(super.toBytes());
		out.writeInt(creationTime);
		out.writeInt(modificationTime);
		out.writeInt(timescale);
		out.writeInt(duration);
		// These fixed words are written instead of the rate, volume and matrix fields, so changes
		// to those fields do not reach the output.
		for (int value : matrixTail)
			out.writeInt(value); // rate, volume, reserved, matrix, pre_defined
		// movieBox must be set, which only the MovieBox constructor does.
		out.writeInt(movieBox.trackCount + 1);
		return out.toByteArray();
	}
	
	@Override
	public void finish() {
		if (movieBox != null)
			movieBox.growSize(getSize());
	}
	
	public void setDuration(int value) {
		duration = value;
	}
	
	public long getDuration() {
		return duration;
	}

	public long getTimescale() {
		return timescale;
	}

}
