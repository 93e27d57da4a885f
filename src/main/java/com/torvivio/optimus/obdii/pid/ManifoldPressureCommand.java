/*
 * Intake manifold pressure, PID 010B: it reuses the barometric pressure command and passes only
 * its own PID, its label and the kPa/atm units, with or without a group.
 */
package com.torvivio.optimus.obdii.pid;

public class ManifoldPressureCommand extends BarometricPressureCommand {

    public ManifoldPressureCommand() {
        super("010B", "Intake Manifold Press", "kPa", "atm");
    }

    public ManifoldPressureCommand(ManifoldPressureCommand other) {
        super(other);
    }

    public ManifoldPressureCommand(String group) {
        super("010B", "Intake Manifold Press", "kPa", "atm", group);
    }

}
