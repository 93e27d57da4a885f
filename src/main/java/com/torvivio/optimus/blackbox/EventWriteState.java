package com.torvivio.optimus.blackbox;

/**
 * Result of one collectUnits pass, reused on every loop.
 */
class EventWriteState {
	public boolean endOfStream;
	public boolean triggered;
	public int durationMs;
	final EventWriter2 owner;
	EventWriteState(EventWriter2 owner){
		this.owner = owner;
	}
}
