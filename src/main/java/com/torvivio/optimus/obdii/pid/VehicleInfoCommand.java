package com.torvivio.optimus.obdii.pid;

/**
 * The OBD standard the vehicle conforms to (PID 011C), as its number.
 */
public class VehicleInfoCommand extends ObdIntCommand {

	/**
	 * The single-byte PID 011C value, parsed by ObdIntCommand and shown as its number.
	 */
	public VehicleInfoCommand(String group) {
		super("011C", "OBD Standard", "", "", group);
	}

	public VehicleInfoCommand(VehicleInfoCommand other) {
		super(other);
	}
}
