/*
 * Sends PID 0141 and, as a raw command, hands back the adapter's reply undecoded.
 */
package com.torvivio.optimus.obdii.pid;

public class MonitorStatusCommand extends RawCommand {

	public MonitorStatusCommand(String group) {
		super("0141", "Monitor status this drive cycle", "", "", group);
	}

	public MonitorStatusCommand(MonitorStatusCommand other) {
		super(other);
	}
}
