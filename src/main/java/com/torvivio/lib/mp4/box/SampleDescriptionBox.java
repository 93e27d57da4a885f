/*
 * Writes the stsd box in one of three forms: raw entry bytes, an avc1 visual entry for track one,
 * or the audio entry created for track type 2. Its size starts at 16 (the 12-byte FullBox header
 * plus the entry count), and finish adds the final size to the sample table.
 */
package com.torvivio.lib.mp4.box;

import com.torvivio.lib.bytes.BigEndianWriter;
import com.torvivio.lib.mp4.sample.AmrSampleEntry;
import com.torvivio.lib.mp4.sample.VisualSampleEntry;

import java.io.IOException;

/** 코덱 등에 대한 정보를 기록하는 컨테이너 박스*/
public class SampleDescriptionBox  extends FullBox {
	
	private SampleTableBox sampleTable;
	
	private int entryCount = 1;
	
	private VisualSampleEntry visualEntry = null;
	
	private AmrSampleEntry audioEntry = null;
	
	private byte[] rawEntry;
	
	public SampleDescriptionBox(SampleTableBox sampleTable) {
		super("stsd", 0, 0);
		this.sampleTable = sampleTable;
		setSize(16);
		// Track type 2 gets a fixed samr audio entry, and the total size becomes 69.
		if (2 == sampleTable.getTrack().getTrackType()) {
			audioEntry = new AmrSampleEntry("samr");
			setSize(69);
		}
	}

	@Override
	public byte[] toBytes() throws IOException {
		// A raw entry stands for the whole box, header included, which is why setRawEntry sets the
		// size to its length.
		if (rawEntry != null)
			return wrapBytes(rawEntry);
		BigEndianWriter out = new BigEndianWriter();
		out.write(super.toBytes());
		out.writeInt(entryCount);
		if (visualEntry != null)
			out.write(visualEntry.toBytes());
		else
			out.write(audioEntry.toBytes());
		return out.toByteArray();
	}
	
	private byte[] wrapBytes(byte[] bytes) throws IOException {
		BigEndianWriter out = new BigEndianWriter();
		out.write(bytes);
		return out.toByteArray();
	}
	
	public void setRawEntry(byte[] newRawEntry) {
		rawEntry = newRawEntry;
		setSize(rawEntry.length);
	}
	
	public void setAvcConfig(byte[] newEntry) {
		// Ignored for null input or for any track other than track one; the entry's size is added
		// on top of the current size.
		if (newEntry != null && sampleTable.getTrack().isTrackOne()) {
			visualEntry = new VisualSampleEntry("avc1", newEntry, 
					sampleTable.getTrack().getWidth(), sampleTable.getTrack().getHeight());
			growSize(visualEntry.getSize());
		}
	}

	@Override
	public void finish() {
		if (sampleTable != null)
			sampleTable.growSize(getSize());
	}

}
