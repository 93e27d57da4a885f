package com.torvivio.optimus.obdii.pid;

import java.util.Locale;

/**
 * Two-byte counters, 256A + B: engine run time in seconds (011F), time run with MIL on in
 * minutes (014D).
 */
public class RunTimeCommand extends ObdIntCommand {

	public RunTimeCommand(String group) {
		super("011F", "Engine Runtime", "s", "s", group);
	}

	public RunTimeCommand(String pid, String name, String unit, String group) {
		super(pid, name, unit, unit, group);
	}

	public RunTimeCommand(RunTimeCommand other) {
		super(other);
	}

	@Override
	public String formatResult() {
		if (isNoData(getResult())) {
			return "NODATA";
		}
		// e.g. "41 1F 01 2C" -> 256 * 1 + 44 = 300, shown as "300 s".
		String workingData = getResult().replaceAll("\\s", "");
		value = 256 * Integer.parseInt(workingData.substring(4, 6), 16)
				+ Integer.parseInt(workingData.substring(6, 8), 16);
		// Locale.US keeps the number in ASCII digits whatever the phone's locale.
		return String.format(Locale.US, "%d %s", value, metricUnit);
	}
}
