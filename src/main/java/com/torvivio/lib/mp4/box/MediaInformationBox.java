/*
 * Builds the minf container: a video media header for track one or a sound media header otherwise,
 * followed by a data information box and a sample table. The children are constructed after
 * mediaBox is assigned because they reach the track through getTrack while they are being
 * constructed.
 */
package com.torvivio.lib.mp4.box;

import com.torvivio.lib.bytes.BigEndianWriter;

import java.io.IOException;

public class MediaInformationBox extends Box {
	
	private VideoMediaHeaderBox videoHeader = null;
	
	private SoundMediaHeaderBox soundHeader = null;
	
	private final DataInformationBox dataInformation;
	
	private final SampleTableBox sampleTable;
	
	private final MediaBox mediaBox;
	
	public MediaInformationBox(MediaBox mediaBox) {
		super("minf");
		this.mediaBox = mediaBox;
		if (mediaBox.getTrack().isTrackOne())
			videoHeader = new VideoMediaHeaderBox(this);
		else
			soundHeader = new SoundMediaHeaderBox(this);
		dataInformation = new DataInformationBox(this);
		sampleTable = new SampleTableBox(this);
	}

	@Override
	public byte[] toBytes() throws IOException {
		BigEndianWriter out = new BigEndianWriter();
		out.write(super.toBytes());
		if (videoHeader != null)
			out.write(videoHeader.toBytes());
		else
			out.write(soundHeader.toBytes());
		out.write(dataInformation.toBytes());
		out.write(sampleTable.toBytes());
		return out.toByteArray();
	}

	@Override
	public void finish() {
		// Each child adds its size here before this box passes its own total up to the MediaBox.
		sampleTable.finish();
		dataInformation.finish();
		if (videoHeader != null)
			videoHeader.finish();
		if (soundHeader != null)
			soundHeader.finish();
		if (mediaBox != null)
			mediaBox.growSize(getSize());
	}
	
	public SampleTableBox getSampleTable() {
		return sampleTable;
	}
	
	public TrackBox getTrack() {
		return mediaBox != null ? mediaBox.getTrack() : null;
	}
	
}
