/*
 * Holds a track header, reading both layout versions but always writing the 32-bit one, which is
 * what its fixed size covers. The track-aware constructor takes the ID and sets the volume from
 * the track's type. TrackBox then sets the dimensions and duration, and finish adds the size to
 * the track.
 */
package com.torvivio.lib.mp4.box;

import com.torvivio.lib.mp4.io.ByteReader;
import com.torvivio.lib.bytes.BigEndianWriter;

import java.io.IOException;
import java.nio.ByteBuffer;

public class TrackHeaderBox extends FullBox {

	private long creationTime;
	private long modificationTime;
	private long trackId;
	private long duration;
	private int layer = 0;
	private int alternateGroup = 0;
	private float volume = 0;
	/**
	 * Identity transform: 0x00010000 is 1.0 in 16.16 fixed point, and 0x40000000 is 1.0 in the
	 * 2.30 format of the last column.
	 */
	private long matrix[] = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
	private double width;
	private double height;
	private TrackBox track;
	
	public TrackHeaderBox() {
		super("tkhd", 0, 1);
	}
	
	public TrackHeaderBox(TrackBox track, int trackId) {
		super("tkhd", 0, 1);
		this.track = track;
		this.trackId = trackId;
		// 256 is 1.0 in 8.8 fixed point.
		if (track.isTrackOne()) {
			this.volume = 256;
		}
		// The body that toBytes writes after the inherited header is 80 bytes.
		setSize(92);
	}
	
	public void setWidth(double width) {
		this.width = width;
	}

	public void parse(ByteBuffer in) {
		parseHeader(in);
		int version = getVersion();
		// Version 1 holds the times and duration in 64 bits, version 0 in 32 bits.
		if (version != 1) {
			creationTime = ByteReader.readUInt32(in);
			modificationTime = ByteReader.readUInt32(in);
			trackId = ByteReader.readUInt32(in);
			ByteReader.readUInt32(in); /* reserved */
			duration = ByteReader.readUInt32(in);
		} else {
			creationTime = ByteReader.readUInt64(in);
			modificationTime = ByteReader.readUInt64(in);
			trackId = ByteReader.readUInt32(in);
			ByteReader.readUInt32(in); /* reserved */
			duration = ByteReader.readUInt64(in);
		}
		// Both layouts share every field from here on.
		ByteReader.readUInt32(in); /* reserved */
		ByteReader.readUInt32(in); /* reserved */
		layer = ByteReader.readUInt16(in);
		alternateGroup = ByteReader.readUInt16(in);
		volume = ByteReader.readFixed88(in);
		ByteReader.readUInt16(in); /* reserved */
		matrix = new long[9];
		for (int i = 0; i < 9; ++i) {
			matrix[i] = ByteReader.readUInt32(in); 
		}
		width = ByteReader.readFixed1616(in);
		height = ByteReader.readFixed1616(in);
	}

	public void setHeight(double height) {
		this.height = height;
	}

	@Override
	public byte[] toBytes() throws IOException {
		BigEndianWriter out = new BigEndianWriter();
		out.write(super.toBytes());
		out.writeInt(creationTime);
		out.writeInt(modificationTime);
		out.writeInt(trackId);
		out.writeInt(0); /* reserved */
		out.writeInt(duration);
		out.writeInt(0); /* reserved2[0] */
		out.writeInt(0); /* reserved2[1] */
		out.writeShort(layer);
		out.writeShort(alternateGroup);
		// Volume is written as its integer value, so 256 becomes 0x0100.
		out.writeShort((int)volume);
		out.writeShort(0); /* reserved3 */
		for (long d : matrix) out.writeInt(d);
		// Width and height are 16.16 fixed point.
		out.writeInt((long) width << 16);
		// The cast drops any fraction, so 1280.5 is written as 1280 << 16.
		out.writeInt((long) height << 16);
		return out.toByteArray();
	}

	@Override
	public void finish() {
		if (track != null) {
			track.growSize(getSize());
		}
	}

	/**
	 * Needs the track-aware constructor, as the no-argument one leaves track null; a timescale of
	 * 0 throws ArithmeticException.
	 */
	protected void setDuration(int duration) {
		// This converts timescale units to milliseconds. For example, with a timescale of 90000,
		// 900000 becomes 10000.
		this.duration = duration * 1000L / track.getTimescale();
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public long getDuration() {
		return this.duration;
	}

}
