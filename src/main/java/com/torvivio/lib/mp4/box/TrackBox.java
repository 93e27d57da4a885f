/*
 * Groups a track's header and media boxes and writes them in that order after its own header.
 * finish completes the media first, copies its duration into the header, then reports the track's
 * total size to the movie.
 */
package com.torvivio.lib.mp4.box;

import com.torvivio.lib.bytes.BigEndianWriter;

import java.io.IOException;

public class TrackBox extends Box {

	private final int trackType;
	private final MovieBox parent;
	private int timescale;
	private TrackHeaderBox header;
	private MediaBox media;
	
	public TrackBox(MovieBox parent, int trackType, int trackId, int timescale) {
		super("trak");
		// The type (1: video, 2: audio) is kept here and picks the boxes the track gets; trackId
		// goes to the header and is the ID written in the file.
		this.trackType = trackType;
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
		// Media finishes first so its header duration is final before it is copied; header.finish
		// adds the header's size here, so the parent must be told only after it.
		media.finish();
		header.setDuration(media.getMediaHeader().getDuration());
		header.finish();
		if (parent != null) {
			parent.growSize(getSize());
		}
	}

	public TrackHeaderBox getTrackHeader() {
		return header;
	}

	public SampleTableBox getSampleTable() {
		return media.getMediaInformation().getSampleTable();
	}

	/**
	 * The header keeps a double, and the cast drops any fraction.
	 */
	public int getWidth() {
		return (int)header.getWidth();
	}
	public int getHeight(){
		return (int)header.getHeight();
	}

	public int getTrackType() {
		return trackType;
	}

	protected boolean isTrackOne() {
		return this.trackType == 1;
	}
	
	protected int getTimescale(){
		return timescale;
	}
}
