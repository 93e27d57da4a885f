package com.torvivio.lib.mp4.box;

import com.torvivio.lib.bytes.BigEndianWriter;

import java.io.IOException;

/**
 * A track holds its header and its media. finish must run before toBytes so that sizes and
 * duration are set.
 */
public class TrackBox extends Box {

	private final int trackId;
	private final MovieBox parent;
	private int timescale;
	private TrackHeaderBox header;
	private MediaBox media;
	
	public TrackBox(MovieBox parent, int id, int trackId, int timescale) {
		super("trak");
		// The stored ID is the id argument, while the header receives trackId, so getTrackId can
		// differ from the ID written in the header.
		this.trackId = id;
		this.timescale=timescale;
		this.parent = parent;
		this.header = new TrackHeaderBox(this, trackId);
		this.media = new MediaBox(this);
	}

	public void setDimensions(int width, int height) {
		header.setWidth(width);
		header.setHeight(height);
	}

	@Override
	public byte[] toBytes() throws IOException {
		BigEndianWriter out = new BigEndianWriter();
		out.write(super.toBytes());
		out.write(header.toBytes());
		out.write(media.toBytes());
		return out.toByteArray();
	}

	@Override
	public void finish() {
		// The media is finished first because the header duration is taken from the media header.
		media.finish();
		header.setDuration(media.getMediaHeader().getDuration());
		header.finish();
		// This adds the children's sizes after they have grown the track.
		if (parent != null) {
			parent.growSize(getSize());
		}
	}

	public TrackHeaderBox getTrackHeader() {
		return header;
	}

	public SampleTableBox getMediaInfoBox() {
		return media.getMediaInformation().getSampleTable();
	}

	public int getWidth() {
		return (int)header.getWidth();
	}
	public int getHeight(){
		return (int)header.getHeight();
	}

	public int getTrackId() {
		return trackId;
	}

	protected boolean isTrackOne() {
		return this.trackId == 1;
	}
	
	protected int getTimescale(){
		return timescale;
	}
}
