/*
 * Parses its own response rather than going through transform, and stores the result in the
 * inherited value field so the worker can read it with getInt.
 */
package com.torvivio.optimus.obdii.pid;

/**
 * Engine RPM, two bytes: (256A + B) / 4.
 */
public class EngineRpmCommand extends ObdIntCommand {

	public EngineRpmCommand() {
		super("010C", "Engine RPM", "", "");
	}

	public EngineRpmCommand(String group) {
		super("010C", "Engine RPM", "", "", group);
	}

	public EngineRpmCommand(EngineRpmCommand other) {
		super(other);
	}

	@Override
	public String formatResult() {
		if (isNoData(getResult())) {
			return "NODATA";
		}
		// Once whitespace is removed, the first four characters are the echoed mode and PID; for
		// "41 0C 1A F8", A = 0x1A = 26 and B = 0xF8 = 248, giving (6656 + 248) / 4 = 1726.
		String workingData = getResult().replaceAll("\\s", "");
		value = (256 * Integer.parseInt(workingData.substring(4, 6), 16)
				+ Integer.parseInt(workingData.substring(6, 8), 16)) / 4;
		return Integer.toString(value);
	}
}
