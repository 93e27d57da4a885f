/*
 * Collects track boxes under a moov box with one movie header. toBytes writes the header, then the
 * tracks in the order they were added. finish finishes every track and takes the longest
 * track-header duration as the movie duration; for tracks of 5000 and 4800 it is 5000. The movie
 * header then adds its size here.
 */
package com.torvivio.lib.mp4.box;

import com.torvivio.lib.bytes.BigEndianWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class MovieBox extends Box {
	
	private final MovieHeaderBox movieHeader;
	
	private final ArrayList tracks;
	
	boolean enabled = true;
	
	/** 트랙의 개수. MovieHeaderBox 에서 다음 트랙 ID 를 기록할 때 사용한다. */
	protected int trackCount;
	
	public MovieBox() {
		super("moov");
		movieHeader = new MovieHeaderBox(this);
		tracks = new ArrayList();
	}

	public void addTrack(TrackBox track) {
		trackCount++;
		tracks.add(track);
	}
	
	@Override
	public byte[] toBytes() throws IOException {
		BigEndianWriter out = new BigEndianWriter();
		out.write(super.toBytes());
		out.write(movieHeader.toBytes());
		Iterator iterator = tracks.iterator();
		while (iterator.hasNext()) {
			TrackBox trackBox = (TrackBox) iterator.next();
			out.write(trackBox.toBytes());
		}
		return out.toByteArray();
	}
	
	@Override
	public void finish() {
		Iterator iterator = tracks.iterator();
		// Starts at zero, so with no tracks the movie duration stays 0.
		int movieDuration = 0;
		while (iterator.hasNext()) {
			TrackBox trackBox = (TrackBox) iterator.next();
			trackBox.finish();
			if (trackBox.getTrackHeader().getDuration() > movieDuration) {
				movieDuration = (int) trackBox.getTrackHeader().getDuration();
			}
		}
		movieHeader.setDuration(movieDuration);
		movieHeader.finish();
	}
	
}
