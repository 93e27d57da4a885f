/*
 * Holds where a box's payload starts in the file and how many bytes it spans, filled in by
 * Mp4Reader's moov searches.
 */
package com.torvivio.lib.mp4.reader;

class BoxLocation {
	
	final Mp4Reader reader;
    int size;
    int offset;
	
    BoxLocation(Mp4Reader reader) {
		this.reader = reader;
	}
    
}
