/*
 * Writes a visual sample entry with the given size and a config box picked by type: avcC built
 * from the config bytes for avc1, otherwise a descriptor box made with zeros that ignores config.
 */
package com.torvivio.lib.mp4.sample;

import com.torvivio.lib.mp4.box.ElementaryStreamDescriptorBox;
import com.torvivio.lib.bytes.BigEndianWriter;

import java.io.IOException;

public class VisualSampleEntry extends SampleEntry {

	private String compressorName = "avc1";
	private int width = 720;
	private int height = 480;
	/**
	 * 72.0 in 16.16 fixed point, that is 72 dpi.
	 */
	private int horizResolution = 4718592;
	private int vertResolution = 4718592;
	private int frameCount = 1;
	private int depth = 0x18;
	private AvcConfigBox avcConfig;
	private ElementaryStreamDescriptorBox unknownConfig;

	public VisualSampleEntry(String type, byte[] config, int width, int height) {
		super(type);
		// 78 body bytes follow the inherited header in toBytes; the config box's size is added
		// below.
		setSize(76 + 10);
		compressorName = type;
		this.width = width;
		this.height = height;
		if (type.equals("avc1")) {
			avcConfig = new AvcConfigBox(config);
			growSize(avcConfig.getSize());
		} else {
			unknownConfig = new ElementaryStreamDescriptorBox(0,0);
			growSize(unknownConfig.getSize());
		}
	}

	@Override
	public byte[] toBytes() throws IOException {
		BigEndianWriter out = new BigEndianWriter();
		out.write(super.toBytes());
		/* reserved */
		out.writeByte(0); out.writeByte(0); out.writeByte(0);
		out.writeByte(0); out.writeByte(0); out.writeByte(0);
		out.writeShort(dataReferenceIndex);
		out.writeShort(0); /* version */
		out.writeShort(0); /* revision */
		out.writeInt(0); /* vendor */
		/* reserved */
		out.writeInt(0); out.writeInt(0);
		out.writeShort(width);
		out.writeShort(height);
		out.writeInt(horizResolution);
		out.writeInt(vertResolution);
		out.writeInt(0); /* reserved */
		out.writeShort(frameCount);
		// Thirty-two spaces fill the compressor-name field; the compressorName field only picks
		// the config box.
		for (int i = 0; i < 32; i++) {
			out.writeByte(' ');
		}
		out.writeShort(depth);
		out.writeShort(-1); /* predefined */
		// Same test as in the constructor, so the box written here matches the size added there.
		if (compressorName.equals("avc1")) {
			out.write(avcConfig.toBytes());
		} else {
			out.write(unknownConfig.toBytes());
		}
		return out.toByteArray();
	}
}
