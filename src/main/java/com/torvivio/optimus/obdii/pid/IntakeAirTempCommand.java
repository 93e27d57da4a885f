/*
 * Binds the intake air temperature PID, name and C/F units to its parent's temperature handling;
 * FuelEconomyCommand converts its getInt to Kelvin.
 */
package com.torvivio.optimus.obdii.pid;

public class IntakeAirTempCommand extends TemperatureCommand {

    public IntakeAirTempCommand() {
        super("010F", "Air Intake Temp", "C", "F");
    }

    public IntakeAirTempCommand(IntakeAirTempCommand other) {
        super(other);
    }

    public IntakeAirTempCommand(String group) {
        super("010F", "Air Intake Temp", "C", "F", group);
    }

}
