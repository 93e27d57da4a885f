package com.torvivio.optimus.obdii.pid;

public class TimingAdvanceCommand extends BarometricPressureCommand {

    public TimingAdvanceCommand() {
        super("010A", "Fuel Press", "kPa", "atm");
    }

    public TimingAdvanceCommand(TimingAdvanceCommand other) {
        super(other);
    }

    public TimingAdvanceCommand(String group) {
        super("010A", "Fuel Press", "kPa", "atm", group);
    }

    @Override
    public int transform(int value) {
        // e.g. raw 0x20 (32) -> 96.
        return value * 3;
    }
}
