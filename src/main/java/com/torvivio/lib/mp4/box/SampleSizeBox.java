/*
 * Keeps an stsz table of sample sizes. Built for a sample table, it starts at 20 bytes and records
 * each sample's size for 4 more bytes while no constant size is set. Once setSampleSize sets a
 * constant, toBytes writes only the constant and the count. parse reads the same layout.
 */
package com.torvivio.lib.mp4.box;

import com.torvivio.lib.bytes.BigEndianWriter;
import com.torvivio.lib.mp4.io.ByteReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SampleSizeBox extends FullBox {
	
	private SampleTableBox sampleTable;
	
	private int sampleSize = 0;
	
	private int sampleCount = 0;
	
	private List entrySizes;
	
	public SampleSizeBox() {
		super("stsz", 0, 0);
	}

	public SampleSizeBox(SampleTableBox sampleTable) {
		super("stsz", 0, 0);
		this.sampleTable = sampleTable;
		entrySizes = new ArrayList();
		growSize(8);
	}
	
	protected void addSample(long sampleSize) {
		// Per-sample sizes are stored only while the constant size is 0, but the count grows
		// either way; three calls give a count of 3 and a size of 32.
		if (this.sampleSize == 0) {
			entrySizes.add(new Long(sampleSize));
			growSize(4);
		}
		sampleCount++;
	}
	
	public void parse(ByteBuffer in) {
		parseHeader(in);
		sampleSize = (int)ByteReader.readUInt32(in);
		sampleCount = (int)ByteReader.readUInt32(in);
		if (sampleSize == 0) {
			entrySizes = new ArrayList();
			for (int i = 0; i < sampleCount; i++)
				entrySizes.add(ByteReader.readUInt32(in));
		}
	}

	@Override
	public byte[] toBytes() throws IOException {
		BigEndianWriter out = new BigEndianWriter();
		out.write(super.toBytes());
		out.writeInt(sampleSize);
		out.writeInt(sampleCount);
		if (sampleSize == 0) {
			for (Iterator iterator = entrySizes.iterator(); iterator.hasNext();) {
				Long entrySize = (Long) iterator.next();
				out.writeInt(entrySize.longValue());
			}
		}
		return out.toByteArray();
	}
	
	@Override
	public void finish() {
		if (sampleTable != null)
			sampleTable.growSize(getSize());
	}
	
    public void setSampleSize(int newSampleSize) {
        sampleSize = newSampleSize;
        // 20 covers the 12-byte header plus the size and count fields; entries already listed are
        // no longer counted or written.
        setSize(20);
    }

	public int getSampleSize() {
		return sampleSize;
	}
	
	public void addSamples(int samples) {
		sampleCount += samples;
	}
	
	public int getSampleCount() {
		return sampleCount;
	}
	
	public List getEntrySizes() {
		return entrySizes;
	}
	
}
