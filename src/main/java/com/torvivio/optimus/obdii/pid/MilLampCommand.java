/*
 * Reads the mode 01 status reply and reports only the lamp bit, as PidCommands' on or off value.
 */
package com.torvivio.optimus.obdii.pid;

import com.torvivio.optimus.obdii.pids.PidCommands;

/**
 * Malfunction indicator lamp: bit 7 of A of PID 0101, "on" or "off".
 */
public class MilLampCommand extends ObdParameter {

	public MilLampCommand(String group) {
		super("0101", "MIL Status", "", "", group);
	}

	public MilLampCommand(MilLampCommand other) {
		super(other);
	}

	@Override
	public String formatResult() {
		String workingData = super.formatResult();
		if ("NODATA".equals(workingData)) {
			return "NODATA";
		}
		// Byte A follows the four characters of "4101". For "4101830700", characters 4-5 are "83",
		// which is 0x83; its top bit is set, so the result is on.
		int a = Integer.parseInt(workingData.substring(4, 6), 16);
		return (a & 0x80) != 0 ? PidCommands.VALUE_ON : PidCommands.VALUE_OFF;
	}
}
