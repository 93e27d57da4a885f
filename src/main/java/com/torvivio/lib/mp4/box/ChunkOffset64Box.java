/*
 * Holds a co64 table of 64-bit chunk offsets. parse fills it from a buffer, and toBytes writes it
 * back as the FullBox header, an entry count and one 8-byte value per entry. finish adds this
 * box's size to the owning sample table when one is set.
 */
package com.torvivio.lib.mp4.box;

import com.torvivio.lib.bytes.BigEndianWriter;
import com.torvivio.lib.mp4.io.ByteReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 64비트 청크 오프셋 값을 가지고 있는 박스
 */
public class ChunkOffset64Box extends FullBox {
	
	private List chunkOffsets;
	
	private SampleTableBox sampleTable;

	// Access methods used for creation of ChunkOfset64Box
	public ChunkOffset64Box() {
		super("co64", 0, 0);
	}
	
	// Access methods used for parsing of ChunkOffset64Box
	public void parse(ByteBuffer in) {
		parseHeader(in);
		int count = (int)ByteReader.readUInt32(in);
		chunkOffsets = new ArrayList();
		for (int i = 0; i < count; i++)
			chunkOffsets.add(ByteReader.readUInt64(in));
	}
	
	@Override
	public byte[] toBytes() throws IOException {
		BigEndianWriter out = new BigEndianWriter();
		out.write(super.toBytes());
		// The entry count comes from the list size, so parse must have filled the list before this
		// box is serialized.
		out.writeInt(chunkOffsets.size());
		Iterator iterator = chunkOffsets.iterator();
		while (iterator.hasNext()) {
			Long chunkOffset = (Long) iterator.next();
			out.writeLong(chunkOffset.longValue());
		}
		return out.toByteArray();
	}
	
	@Override
	public void finish() {
		if (sampleTable != null)
			sampleTable.growSize(getSize());
	}
	
	// Data access methods
	public List getChunkOffsets() {
		return chunkOffsets;
	}

}
