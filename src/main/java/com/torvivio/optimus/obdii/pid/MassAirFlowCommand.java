/*
 * Decodes the two-byte mass air flow reply into grams per second, which FuelEconomyCommand reads
 * through getGramsPerSec.
 */
package com.torvivio.optimus.obdii.pid;

public class MassAirFlowCommand extends ObdParameter {

	/**
	 * -9999 means no reading. FuelEconomyCommand treats it as no MAF sensor.
	 */
	private double gramsPerSec = -9999.0;
	
	public MassAirFlowCommand() {
		super("0110", "Mass Air Flow", "g/s", "g/s");
	}

	public MassAirFlowCommand(MassAirFlowCommand other) {
		super(other);
	}

	public MassAirFlowCommand(String group) {
		super("0110", "Mass Air Flow", "g/s", "g/s", group);
	}

	/**
	 * @return the gramsPerSec
	 */
	double getGramsPerSec() {
		return gramsPerSec;
	}

	@Override
	public String formatResult() {
		String workingData = super.formatResult();
		
		if ("NODATA".equals(workingData)) {
			return "NODATA";
		}
		
		String A = workingData.substring(4, 6);
		String B = workingData.substring(6, 8);
		// Computes (256·A + B)/100; for example, A=0x01 and B=0x2C give 3.0 g/s. On NODATA the
		// field keeps its earlier value.
		gramsPerSec = (256.0 * Integer.parseInt(A, 16) + Integer.parseInt(B, 16)) / 100.0;
		return Double.toString(gramsPerSec);
	}
}
