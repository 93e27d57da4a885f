/*
 * Decodes a distance-since-codes-cleared reply that may hold several CR-separated lines, keeping
 * the largest two-byte value as kilometres.
 */
package com.torvivio.optimus.obdii.pid;

import java.util.Locale;

public class DistanceCommand extends ObdParameter {
	private static long lastUpdateTime = 0;

	public DistanceCommand() {
		super("0131", "Distance Traveled since codes cleared", "", "");
	}

	public DistanceCommand(DistanceCommand other) {
		super(other);
	}

	public DistanceCommand(String group) {
		super("0131", "Distance Traveled since codes cleared", "", "", group);
	}

	public DistanceCommand(String pid, String name, String unit, String group) {
        super(pid, name, unit, unit, group);
    }

	@Override
	public String formatResult() {
		String reply = getResult();
		if (reply == null || reply.length() == 0 )
			return reply;

		if (ObdParameter.isNoData(reply)) return reply; // no data

		// Spaces are removed so the data bytes sit at fixed offsets 4–7 of each line; every
		// non-empty line needs at least eight characters.
		String[] results = reply.replace(" ", "").split("\r");

		int dist = 0;
		for (String line : results) {
			if (line.length() == 0)
				continue; // skip an empty result
			String D1 = line.substring(4, 6);
			String D2 = line.substring(6, 8);
			// For example, 41 31 01 2C gives 0x01*256+0x2C = 300 km, and a lower value from
			// another line is ignored.
			dist = Math.max(dist, Integer.parseInt(D1, 16) * 256 + Integer.parseInt(D2, 16));
		}

		return String.format(Locale.US, "%d km", dist);
	}
}
