package com.torvivio.lib.mp4.box;

import com.torvivio.lib.mp4.io.ByteReader;
import com.torvivio.lib.bytes.BigEndianWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Writes the sample-to-chunk table: 4-byte entry count, then 12 bytes per entry.
 */
public class SampleToChunkBox extends FullBox {

	private SampleTableBox parent;
	private ArrayList entries;
	private int lastSamplesPerChunk;
	
	public SampleToChunkBox() {
		super("stsc", 0, 0);
	}

	public SampleToChunkBox(SampleTableBox parent) {
		super("stsc", 0, 0);
		this.parent = parent;
		this.entries = new ArrayList();
		// The 4 bytes hold the entry count, so an empty table already has a size.
		growSize(4);
	}
	
	private void appendEntry(int chunkNumber, int samplesPerChunk) {
		entries.add(new SampleToChunkEntry(chunkNumber, samplesPerChunk, 1));
		growSize(12);
	}

	/**
	 * Adds an entry only when the samples-per-chunk count changes, so consecutive chunks of the
	 * same length are covered by one run. The field starts at 0, so the first call with a nonzero
	 * count always adds an entry.
	 */
	protected void addChunk(int chunkNumber, int samplesPerChunk) {
		if (lastSamplesPerChunk != samplesPerChunk) {
			lastSamplesPerChunk = samplesPerChunk;
			appendEntry(chunkNumber, samplesPerChunk);
		}
	}

	public void parse(ByteBuffer in) {
		parseHeader(in);
		int entryCount = (int) ByteReader.readUInt32(in);
		// The capacity is capped by the bytes left at 12 per entry, so a huge declared count
		// cannot preallocate a huge list.
		entries = new ArrayList(Math.max(0, Math.min(entryCount, in.remaining() / 12)));
		for (int i = 0; i < entryCount; ++i) {
			entries.add(new SampleToChunkEntry(
					ByteReader.readUInt32(in),
					ByteReader.readUInt32(in),
					ByteReader.readUInt32(in)));
		}
	}
	
	protected void addEntry(int chunkNumber, int samplesPerChunk) {
		appendEntry(chunkNumber, samplesPerChunk);
	}

	@Override
	public byte[] toBytes() throws IOException {
		BigEndianWriter out = new BigEndianWriter();
		out.write(super.toBytes());
		out.writeInt(entries.size());
		Iterator iter = entries.iterator();
		while (iter.hasNext()) {
			SampleToChunkEntry entry = (SampleToChunkEntry) iter.next();
			out.writeInt(entry.getFirstChunk());
			// This writes samples-per-chunk before the description index; entries are built with
			// description index 1 as their third argument.
			out.writeInt(entry.getSamplesPerChunk());
			out.writeInt(entry.getSampleDescriptionIndex());
		}
		return out.toByteArray();
	}

	@Override
	public void finish() {
		// The parent is null for a box made by the no-argument constructor, which is used only for
		// parsing.
		if (parent != null) {
			parent.growSize(getSize());
		}
	}

	public ArrayList getEntries() {
		return entries;
	}
}
