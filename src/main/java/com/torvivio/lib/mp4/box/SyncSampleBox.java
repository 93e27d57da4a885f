/*
 * Lists sample numbers as a count followed by one 32-bit value per sample, either built with
 * addSample or read by parse, and reports its size to the sample table on finish.
 */
package com.torvivio.lib.mp4.box;

import com.torvivio.lib.mp4.io.ByteReader;
import com.torvivio.lib.bytes.BigEndianWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

public class SyncSampleBox extends FullBox {

	private SampleTableBox parent;
	private ArrayList entries;

	public SyncSampleBox() {
		super("stss", 0, 0);
	}

	public SyncSampleBox(SampleTableBox parent) {
		super("stss", 0, 0);
		this.parent = parent;
		this.entries = new ArrayList();
		// Four bytes for the entry count; each added sample grows the size by four more.
		growSize(4);
	}

	/**
	 * Needs the list made by the parent constructor; the no-argument one leaves it null until
	 * parse fills it.
	 */
	public void addSample(long sampleNumber) {
		entries.add(new Long(sampleNumber));
		growSize(4);
	}

	public void parse(ByteBuffer in) {
		parseHeader(in);
		int entryCount = (int) ByteReader.readUInt32(in);
		this.entries = new ArrayList();
		for (int i = 0; i < entryCount; ++i) {
			entries.add(Long.valueOf(ByteReader.readUInt32(in)));
		}
	}

	@Override
	public byte[] toBytes() throws IOException {
		BigEndianWriter out = new BigEndianWriter();
		out.write(super.toBytes());
		out.writeInt(entries.size());
		Iterator iter = entries.iterator();
		while (iter.hasNext()) {
			out.writeInt(((Long) iter.next()).longValue());
		}
		return out.toByteArray();
	}

	@Override
	public void finish() {
		if (parent != null) {
			parent.growSize(getSize());
		}
	}

	public ArrayList getEntries() {
		return entries;
	}
}
