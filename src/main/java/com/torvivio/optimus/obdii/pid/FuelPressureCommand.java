/*
 * Reuses its parent's pressure handling for the fuel pressure PID, overriding transform to scale
 * the raw byte by 3; for example, 0x20 (32) becomes 96.
 */
package com.torvivio.optimus.obdii.pid;

public class FuelPressureCommand extends BarometricPressureCommand {

    public FuelPressureCommand() {
        super("010A", "Fuel Press", "kPa", "atm");
    }

    public FuelPressureCommand(FuelPressureCommand other) {
        super(other);
    }

    public FuelPressureCommand(String group) {
        super("010A", "Fuel Press", "kPa", "atm", group);
    }

    @Override
    public int transform(int value) {
        return value * 3;
    }
}
