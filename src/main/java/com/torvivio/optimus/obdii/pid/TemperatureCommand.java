/*
 * Decodes one-byte temperature PIDs offset by 40, with an integer Fahrenheit conversion.
 */
package com.torvivio.optimus.obdii.pid;

/**
 * A - 40 degrees Celsius.
 */
public class TemperatureCommand extends ObdIntCommand {

	public TemperatureCommand(String pid, String name, String metricUnit, String imperialUnit) {
		super(pid, name, metricUnit, imperialUnit);
	}

	public TemperatureCommand(String pid, String name, String metricUnit, String imperialUnit, String group) {
		super(pid, name, metricUnit, imperialUnit, group);
	}

	public TemperatureCommand(TemperatureCommand other) {
		super(other);
	}

	@Override
	protected int transform(int value) {
		// Raw byte 0x5A (90) gives 50, and the byte range 0-255 maps to -40..215.
		return value - 40;
	}

	@Override
	public int getImperialInt() {
		// Multiplying first keeps the fraction until the integer division truncates it: 50 gives
		// 450 / 5 + 32 = 122, and 21 gives 69, not 69.8.
		return value * 9 / 5 + 32;
	}
}
