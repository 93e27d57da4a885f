/*
 * Result of one collectPreRoll pass that run reads: marker found, end of stream, and pre-roll
 * seconds kept.
 */
package com.torvivio.lib.recording.writer;

class WriteState {
	public boolean eventFlag;
	public boolean endOfStream;
	public int bufferedSize;
	final EventWriterThread owner;
	
	WriteState(EventWriterThread owner) {
		this.owner = owner;
	}
}
