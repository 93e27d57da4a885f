package com.torvivio.optimus.obdii.pid;

/**
 * Mode 03: stored trouble codes, two bytes each after "43" (on CAN a count byte comes first).
 * Bits 15-14 give P/C/B/U, bits 13-12 the first digit, then three hex digits. "0000" is padding.
 */
public class TroubleCodesCommand extends ObdParameter {

	public TroubleCodesCommand(String cmd, String desc, String metricUnit, String imperialUnit, String group) {
		super(cmd, desc, metricUnit, imperialUnit, group);
	}

	public TroubleCodesCommand(TroubleCodesCommand other) {
		super(other);
	}

	@Override
	public String formatResult() {
		if (isNoData(getResult())) {
			return "NODATA";
		}
		StringBuffer codes = new StringBuffer();
		// Only lines starting with 43 carry codes; echoes and any other lines are skipped.
		for (String line : getResult().replace(" ", "").split("\r")) {
			if (!line.startsWith("43"))
				continue;
			String data = line.substring(2);
			// Codes take four hex digits, so a remainder of two is the CAN count byte, which is
			// dropped.
			if (data.length() % 4 == 2)
				data = data.substring(2);
			// The bound drops a trailing partial code.
			for (int i = 0; i + 4 <= data.length(); i += 4) {
				int raw = Integer.parseInt(data.substring(i, i + 4), 16);
				if (raw != 0) {
					// e.g. 0x0301 -> P0301, 0x4035 -> C0035, 0xC100 -> U0100.
					codes.append("PCBU".charAt(raw >> 14)).append((raw >> 12) & 3)
							.append(String.format("%03X", raw & 0xFFF)).append("\n");
				}
			}
		}
		// Padding alone, or no 43 line at all, still yields the message, never an empty string.
		return codes.length() == 0 ? "No trouble code\n" : codes.toString();
	}
}
