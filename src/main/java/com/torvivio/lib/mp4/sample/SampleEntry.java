/*
 * Base for sample entry boxes, with the data reference index fixed at 1.
 */
package com.torvivio.lib.mp4.sample;

import com.torvivio.lib.mp4.box.Box;

public class SampleEntry extends Box {

	final int dataReferenceIndex = 1;

	public SampleEntry(String type) {
		super(type);
	}
}
