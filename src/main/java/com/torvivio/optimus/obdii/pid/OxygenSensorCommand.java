package com.torvivio.optimus.obdii.pid;

/**
 * Vehicle speed, A km/h; getInt() stays -9999 without data.
 */
public class OxygenSensorCommand extends ObdIntCommand {

	public OxygenSensorCommand() {
		super("010D", "Vehicle Speed", "km/h", "mph");
	}

	public OxygenSensorCommand(String group) {
		super("010D", "Vehicle Speed", "km/h", "mph", group);
	}

	public OxygenSensorCommand(OxygenSensorCommand other) {
		super(other);
	}

	@Override
	public int getImperialInt() {
		return (int) (value * 0.621371);
	}
}
