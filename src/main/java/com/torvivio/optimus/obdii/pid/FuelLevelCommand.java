/*
 * Fuel level as PID 012F in percent, reusing EngineLoadCommand's A * 100 / 255 scaling.
 */
package com.torvivio.optimus.obdii.pid;

public class FuelLevelCommand extends EngineLoadCommand {

	public FuelLevelCommand(String group) {
		super("012F", "Fuel Level", "%", group);
	}

	public FuelLevelCommand(FuelLevelCommand other) {
		super(other);
	}
}
