package com.torvivio.optimus.obdii.pid;

/**
 * Engine data from Settings that the speed-density fuel estimate needs.
 */
public interface EngineSpec {
	/**
	 * FuelEconomyCommand uses 1 for both when no spec is set.
	 */
	double getVolumetricEfficiency();

	double getEngineDisplacement();
}
