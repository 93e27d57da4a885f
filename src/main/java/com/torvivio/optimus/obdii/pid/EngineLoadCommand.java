/*
 * Fixed to PID 0104 by its one-argument constructor; the four-argument one lets subclasses reuse
 * the scaling with the same unit for both systems.
 */
package com.torvivio.optimus.obdii.pid;

/**
 * A * 100 / 255 percent.
 */
public class EngineLoadCommand extends ObdIntCommand {

	public EngineLoadCommand(String group) {
		super("0104", "Engine Load", "", "", group);
	}

	public EngineLoadCommand(String pid, String name, String unit, String group) {
		super(pid, name, unit, unit, group);
	}

	public EngineLoadCommand(EngineLoadCommand other) {
		super(other);
	}

	@Override
	protected int transform(int value) {
		// Integer arithmetic: 128 gives 12800 / 255 = 50.
		return value * 100 / 255;
	}
}
