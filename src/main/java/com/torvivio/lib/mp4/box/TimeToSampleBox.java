/*
 * Builds the time-to-sample table by turning timestamps into runs of equal deltas, or reads one
 * with parse. addSample keeps the pending run in runSampleCount and lastDelta and closes it into
 * an entry when the delta changes. finish flushes the last run, then passes the final size to the
 * sample table. setDelta and addCount change the pending run directly.
 */
package com.torvivio.lib.mp4.box;

import com.torvivio.lib.mp4.io.ByteReader;
import com.torvivio.lib.bytes.BigEndianWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TimeToSampleBox extends FullBox {

	private SampleTableBox parent;
	private List entries;
	private int runSampleCount = 0;
	private int lastDelta = 0;
	private long lastTimestamp = 0;
	private int totalDuration;
	
	public TimeToSampleBox() {
		super("stts", 0, 0);
	}

	public TimeToSampleBox(SampleTableBox parent) {
		super("stts", 0, 0);
		this.parent = parent;
		this.entries = new ArrayList();
		growSize(4);
	}
	
	/**
	 * Each entry is eight bytes on disk; totalDuration sums count times delta only for entries
	 * added here, not for parsed ones.
	 */
	private void addEntry(int sampleCount, int sampleDelta) {
		entries.add(new TimeToSampleEntry(this, sampleCount, sampleDelta));
		growSize(8);
		totalDuration += sampleCount*sampleDelta;
	}
	
//	Collapses runs of equal timestamp deltas into single entries
	public void addSample(long timestamp) {
		// The first timestamp itself becomes the starting delta, which assumes timestamps are
		// relative to 0. For example, timestamps 40, 80, 120 give one run of 3 with a delta of 40.
		if (runSampleCount == 0 && entries.isEmpty()) {
			lastTimestamp = timestamp;
			lastDelta = (int)timestamp;
			++runSampleCount;
			return;
		} else {
			int delta = (int) (timestamp - lastTimestamp);
			lastTimestamp = timestamp;
			if (delta == lastDelta) {
				++runSampleCount;
			} else {
				// For timestamps 40, 80, 120, 150 the run of three at delta 40 is closed here, and
				// a new run starts at delta 30.
				addEntry(runSampleCount, lastDelta);
				runSampleCount = 1;
				lastDelta = delta;
			}
		}
	}

	public void parse(ByteBuffer in) {
		parseHeader(in);
		int entryCount = (int) ByteReader.readUInt32(in);
		// Capacity is capped by the bytes left, so a huge count, or one above Integer.MAX_VALUE
		// that turns negative in the cast, does not preallocate a large list.
		entries = new ArrayList(Math.max(0, Math.min(entryCount, in.remaining() / 8)));
		for (int i = 0; i < entryCount; ++i) {
			entries.add(new TimeToSampleEntry(this,
					(int) ByteReader.readUInt32(in),
					(int) ByteReader.readUInt32(in)));
		}
	}

	@Override
	public byte[] toBytes() throws IOException {
		BigEndianWriter out = new BigEndianWriter();
		out.write(super.toBytes());
		out.writeInt(entries.size());
		Iterator iter = entries.iterator();
		while (iter.hasNext()) {
			TimeToSampleEntry entry = (TimeToSampleEntry) iter.next();
			out.writeInt(entry.getSampleCount());
			out.writeInt(entry.getSampleDelta());
		}
		return out.toByteArray();
	}

	@Override
	public void finish() {
		if (runSampleCount > 0) {
			addEntry(runSampleCount, lastDelta);
		}
		if (parent != null) {
			parent.growSize(getSize());
		}
		// Cleared so another finish adds no second entry for the same run.
		lastDelta = 0;
		runSampleCount = 0;
	}
	
	public void setDelta(int delta) {
		lastDelta = delta;
	}

	public List getEntries() {
		return this.entries;
	}

	public void addCount(int count) {
		runSampleCount += count;
	}

	public int getTotalDuration() {
		return totalDuration;
	}
}
