/*
 * Result of one queue scan by the event thread: end seen, event flag, trimmed queued milliseconds.
 */
package com.torvivio.optimus.blackbox;

class EventWriteState {
	public boolean endOfStream;
	public boolean triggered;
	public int durationMs;
	final EventWriterThread owner;
	EventWriteState(EventWriterThread owner){
		this.owner = owner;
	}
}
