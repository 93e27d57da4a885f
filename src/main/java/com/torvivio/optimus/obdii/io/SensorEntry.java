package com.torvivio.optimus.obdii.io;

/**
 * A sensor the von adapter reports: its place in the value list, code and name.
 */
class SensorEntry {

	/**
	 * The ObdBluetoothThread this entry was created for.
	 */
	final ObdBluetoothThread thread;

	int index;
	String code;
	String description;

	SensorEntry(ObdBluetoothThread thread) {
		this.thread = thread;
	}
}
