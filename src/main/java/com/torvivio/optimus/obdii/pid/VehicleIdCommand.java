package com.torvivio.optimus.obdii.pid;

/**
 * Sends PID "010F" under the name "Air Intake Temp" and inherits the temperature parsing
 * unchanged.
 */
public class VehicleIdCommand extends TemperatureCommand {

    public VehicleIdCommand() {
        super("010F", "Air Intake Temp", "C", "F");
    }

    public VehicleIdCommand(VehicleIdCommand other) {
        super(other);
    }

    public VehicleIdCommand(String group) {
        super("010F", "Air Intake Temp", "C", "F", group);
    }

}
