package com.torvivio.optimus.obdii.pid;

public class IntakeTempCommand extends BarometricPressureCommand {

    public IntakeTempCommand() {
        super("010B", "Intake Manifold Press", "kPa", "atm");
    }

    public IntakeTempCommand(IntakeTempCommand other) {
        super(other);
    }

    public IntakeTempCommand(String group) {
        super("010B", "Intake Manifold Press", "kPa", "atm", group);
    }

}
