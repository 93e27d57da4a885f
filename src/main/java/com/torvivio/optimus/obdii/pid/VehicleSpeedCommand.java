/*
 * Vehicle speed command whose imperial reading is converted from km/h to mph.
 */
package com.torvivio.optimus.obdii.pid;

/**
 * Vehicle speed, A km/h; getInt() stays -9999 without data.
 */
public class VehicleSpeedCommand extends ObdIntCommand {

	public VehicleSpeedCommand() {
		super("010D", "Vehicle Speed", "km/h", "mph");
	}

	public VehicleSpeedCommand(String group) {
		super("010D", "Vehicle Speed", "km/h", "mph", group);
	}

	public VehicleSpeedCommand(VehicleSpeedCommand other) {
		super(other);
	}

	@Override
	public int getImperialInt() {
		// The cast truncates, so 100 km/h gives 62.1, reported as 62.
		return (int) (value * 0.621371);
	}
}
