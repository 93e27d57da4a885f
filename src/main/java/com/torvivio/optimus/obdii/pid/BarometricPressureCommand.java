/*
 * An ObdIntCommand with no conversion of its own. The four-argument and five-argument constructors
 * pass through, the latter with a group, and the copy constructor lets the worker clone it on each
 * poll.
 */
package com.torvivio.optimus.obdii.pid;

/**
 * A kPa.
 */
public class BarometricPressureCommand extends ObdIntCommand {

	public BarometricPressureCommand(String pid, String name, String metricUnit, String imperialUnit) {
		super(pid, name, metricUnit, imperialUnit);
	}

	public BarometricPressureCommand(String pid, String name, String metricUnit, String imperialUnit, String group) {
		super(pid, name, metricUnit, imperialUnit, group);
	}

	public BarometricPressureCommand(BarometricPressureCommand other) {
		super(other);
	}
}
