/*
 * Builds or parses an stco table of 32-bit chunk offsets. With the sample-table constructor the
 * box starts at 16 bytes (the 12-byte FullBox header plus the entry count), and each addOffset
 * adds 4, so three offsets give 28. finish then adds that total to the sample table, and toBytes
 * writes the header, the count and each offset as a 4-byte value.
 */
package com.torvivio.lib.mp4.box;

import com.torvivio.lib.bytes.BigEndianWriter;
import com.torvivio.lib.mp4.io.ByteReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChunkOffsetBox extends FullBox {
	
	private SampleTableBox sampleTable;

	/**
	 * Leaves the offset list null and the size at 12 until parse fills the list.
	 */
	public ChunkOffsetBox() {
		super("stco", 0, 0);
	}

	public ChunkOffsetBox(SampleTableBox sampleTable) {
		super("stco", 0, 0);
		this.sampleTable = sampleTable;
		chunkOffsets = new ArrayList();
		growSize(4);
	}
	
	public void addOffset(long offset) {
		chunkOffsets.add(new Long(offset));
		growSize(4);
	}
	
	public void parse(ByteBuffer in) {
		parseHeader(in);
		int count = (int)ByteReader.readUInt32(in);
		chunkOffsets = new ArrayList();
		for (int i = 0; i < count; i++)
			chunkOffsets.add(ByteReader.readUInt32(in));
	}

	@Override
	public byte[] toBytes() throws IOException {
		BigEndianWriter out = new BigEndianWriter();
		out.write(super.toBytes());
		out.writeInt(chunkOffsets.size());
		Iterator iterator = chunkOffsets.iterator();
		while (iterator.hasNext()) {
			Long chunkOffset = (Long) iterator.next();
			out.writeInt(chunkOffset.longValue());
		}
		return out.toByteArray();
	}
	
	@Override
	public void finish() {
		if (sampleTable != null)
			sampleTable.growSize(getSize());
	}
	
	
	// data
	
	private List chunkOffsets;
	
	// methods
		
	public List getChunkOffsets() {
		return chunkOffsets;
	}
	
}
