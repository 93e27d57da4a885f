/*
 * Builds the mdia container for a track from a media header, a handler and a media information
 * box. Each child is created with this box so that it can read the track back while it is being
 * constructed.
 */
package com.torvivio.lib.mp4.box;

import com.torvivio.lib.bytes.BigEndianWriter;

import java.io.IOException;

public class MediaBox extends Box {

	private final MediaHeaderBox mediaHeader;
	
	private final HandlerBox handler;
	
	private final MediaInformationBox mediaInformation;
	
	private final TrackBox track;
	
	public MediaBox(TrackBox track) {
		super("mdia");
		this.track = track;
		mediaHeader = new MediaHeaderBox(this, track.getTimescale());
		handler = new HandlerBox(this);
		mediaInformation = new MediaInformationBox(this);
	}

	@Override
	public byte[] toBytes() throws IOException {
		BigEndianWriter out = new BigEndianWriter();
		out.write(super.toBytes());
		out.write(mediaHeader.toBytes());
		out.write(handler.toBytes());
		out.write(mediaInformation.toBytes());
		return out.toByteArray();
	}
	
	@Override
	public void finish() {
		// The children finish first, so their sizes are added here and the sample table's
		// durations are complete before the total is copied into the media header. The track
		// receives this size last, once it covers every child.
		mediaInformation.finish();
		handler.finish();
		mediaHeader.setDuration(mediaInformation.getSampleTable().getTimeToSample().getTotalDuration());
		mediaHeader.finish();
		track.growSize(getSize());
	}

	public MediaHeaderBox getMediaHeader() {
		return mediaHeader;
	}

	public MediaInformationBox getMediaInformation() {
		return mediaInformation;
	}
	
	public TrackBox getTrack() {
		return track;
	}
	
}
