/*
 * Throttle position, PID 0111, in percent; the decoding comes from the engine load command.
 */
package com.torvivio.optimus.obdii.pid;

public class ThrottleCommand extends EngineLoadCommand {

	public ThrottleCommand(String group) {
		super("0111", "Throttle Position", "%", group);
	}

	public ThrottleCommand(ThrottleCommand other) {
		super(other);
	}
}
