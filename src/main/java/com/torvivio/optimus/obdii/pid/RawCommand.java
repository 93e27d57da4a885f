package com.torvivio.optimus.obdii.pid;

/**
 * Keeps the adapter's reply as it came (PID bitmaps, AT answers).
 */
public class RawCommand extends ObdParameter {

	public RawCommand(String cmd, String desc, String metricUnit, String imperialUnit, String group) {
		super(cmd, desc, metricUnit, imperialUnit, group);
	}

	public RawCommand(RawCommand other) {
		super(other);
	}

	@Override
	public String formatResult() {
		// Null when nothing was read, where the other commands return "NODATA".
		return getResult();
	}
}
