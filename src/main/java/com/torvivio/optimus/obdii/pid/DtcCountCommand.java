package com.torvivio.optimus.obdii.pid;

/**
 * Number of stored trouble codes: A & 0x7F of PID 0101.
 */
public class DtcCountCommand extends ObdIntCommand {

	public DtcCountCommand(String group) {
		super("0101", "DTC Count", "", "", group);
	}

	public DtcCountCommand(DtcCountCommand other) {
		super(other);
	}

	@Override
	protected int transform(int value) {
		// Bit 7 is the MIL flag; e.g. 0x83 -> 3.
		return value & 0x7F;
	}
}
