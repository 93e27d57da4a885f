/*
 * Reads a one-byte fuel trim percentage, defaulting to long-term trim, with the conversion done in
 * transform.
 */
package com.torvivio.optimus.obdii.pid;

public class FuelTrimCommand extends ObdIntCommand {

    public FuelTrimCommand() {
        super("0107", "Long Term Fuel Trim", "%", "%");
    }

    public FuelTrimCommand(FuelTrimCommand other) {
        super(other);
    }

    public FuelTrimCommand(String group) {
        super("0107", "Long Term Fuel Trim", "%", "%", group);
    }

    public FuelTrimCommand(String pid, String name, String unit) {
        super(pid, name, unit, unit);
    }

    public FuelTrimCommand(String pid, String name, String unit, String group) {
        super(pid, name, unit, unit, group);
    }
    
    @Override
    public int transform(int value) {
        // Centres 128 on zero: 0 gives -100 and 192 gives 50, and the cast truncates toward zero,
        // so 1 gives -99.
        return (int)((value - 128) * 0.78125);
    }

}
