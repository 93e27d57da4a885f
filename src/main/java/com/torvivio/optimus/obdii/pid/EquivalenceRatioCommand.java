/*
 * Works on the text from the base formatResult and keeps the parsed ratio for getEquivalenceRatio.
 */
package com.torvivio.optimus.obdii.pid;

/**
 * Commanded equivalence ratio (PID 0144): (256A + B) / 32768; 1.0 without data.
 */
public class EquivalenceRatioCommand extends ObdParameter {

	/**
	 * A copy starts again at 1.0, and the value stays 1.0 when the response is "NODATA".
	 */
	private double equivalenceRatio = 1.0;

	public EquivalenceRatioCommand() {
		super("0144", "Commanded Equivalence Ratio", "", "");
	}

	public EquivalenceRatioCommand(EquivalenceRatioCommand other) {
		super(other);
	}

	public double getEquivalenceRatio() {
		return equivalenceRatio;
	}

	@Override
	public String formatResult() {
		String workingData = super.formatResult();
		if ("NODATA".equals(workingData)) {
			return "NODATA";
		}
		// For "41448000", A = 0x80 = 128 and B = 0, giving 32768 / 32768 = 1.0.
		equivalenceRatio = (256.0 * Integer.parseInt(workingData.substring(4, 6), 16)
				+ Integer.parseInt(workingData.substring(6, 8), 16)) / 32768.0;
		// Locale.US keeps the decimal point whatever the device locale.
		return String.format(java.util.Locale.US, "%.2f", equivalenceRatio);
	}
}
