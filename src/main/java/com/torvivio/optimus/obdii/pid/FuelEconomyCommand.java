/*
 * Computes instant and average fuel economy in one run() step by querying other OBD commands over
 * this command's streams. Speed comes first. Fuel flow then comes from the MAF sensor or, when the
 * shared dataMap marks MAF as OFF, from an estimate built on RPM, intake temperature, manifold
 * pressure and equivalence ratio. Distance and fuel for the interval since the previous step are
 * added to running totals kept as strings in dataMap, which also receives both economy figures.
 * Any exception, such as a missing dataMap key, goes to setError.
 */
package com.torvivio.optimus.obdii.pid;

import com.torvivio.caroo.prefs.PersistentPrefs;

import java.util.Locale;

public class FuelEconomyCommand extends ObdParameter {
	public static final double FUEL_DENSITY_GRAMS_PER_LITER = 720;
	public static final double AIR_FUEL_RATIO = 14.64;
	public static final double FUEL_ECONOMY_CONSTANT = 25586.408661366;

	/**
	 * Static, so the interval spans steps of every instance; 0 makes the next step assume one
	 * second.
	 */
	protected static long lastReceivedTime = 0;

	/**
	 * The -9999 start value makes formatResult answer NODATA until a step computes a value.
	 */
	protected double instantEconomy = -9999.0;
	protected double instantDistance = -9999.0;
	protected double instantFuel = -9999.0;
	protected double averageEconomy = 0;

	protected double elapsedSec = 0;

	protected double accumRunTime = 0;
	protected double accumDistance = 0;
	protected double accumFuel = 0;


	public FuelEconomyCommand() {
		super("", "Instant Fuel Economy", "kml", "mpg");
	}

	public FuelEconomyCommand(FuelEconomyCommand other) {
		super(other);
	}

	public FuelEconomyCommand(String pid, String name, String metricUnit, String imperialUnit) {
		super(pid, name, metricUnit, imperialUnit);
	}

	public FuelEconomyCommand(String group) {
		super("", "Instant Fuel Economy", "kml", "mpg", group);
	}

	public FuelEconomyCommand(String pid, String name, String metricUnit, String imperialUnit, String group) {
		super(pid, name, metricUnit, imperialUnit, group);
	}

	public static void resetLastReceivedTime(){
        lastReceivedTime = 0;
    }

	@Override
	public String formatResult() {
		// Zero interval fuel makes kilometres/liters infinite, or NaN for 0/0. Both are reported
		// as NODATA, as is the -9999 start value.
		if (Double.isNaN(instantEconomy) ||
				Double.isInfinite(instantEconomy) || instantEconomy < 0) {
			return "NODATA";
		} else {
			return String.format(Locale.US, "%.1f", instantEconomy);
		}
	}

	@Override
	public void run() {
		try {
			PersistentPrefs prefs = new PersistentPrefs(context);

			// Fuel flow comes from MAF when available, otherwise it is estimated from RPM, IAT and MAP.

			MassAirFlowCommand maf = new MassAirFlowCommand();
			VehicleSpeedCommand speed = new VehicleSpeedCommand();
			double mafVal = 0.0;
			double fuelMix = 1.0;
			double kph;

			runCmd(speed);
			speed.formatResult();
			kph = speed.getInt();

			// An early return leaves lastReceivedTime untouched, so the next step's interval
			// includes the skipped time.
			if (kph == -9999) {
				return;
			}

			// OBD-II speed in m/s
			float obdSpeed = (float) (kph * 1000.0 / 3600.0);	// m/s
			prefs.updateMaxObdSpeed(obdSpeed);

			String mafFlag = dataMap.get("MAF");

			// UNKNOWN probes the sensor once and records ON or OFF for later steps; a failed probe
			// ends this step.
			if (mafFlag.equals("UNKNOWN")) {
				runCmd(maf);
				maf.formatResult();

				mafVal = maf.getGramsPerSec();

				synchronized (dataMap) {
					if (mafVal == -9999) {
						dataMap.put("MAF", "OFF");
						return;
					} else {
						dataMap.put("MAF", "ON");
					}
				}
			} else if (mafFlag.equals("ON")) {
				runCmd(maf);
				maf.formatResult();

				mafVal = maf.getGramsPerSec();
				// A failed MAF read drops the step, as above.
				if (mafVal == -9999) {
					return;
				}
			} else if (mafFlag.equals("OFF")) {
				EngineRpmCommand rpmC = new EngineRpmCommand();
				IntakeAirTempCommand iatC = new IntakeAirTempCommand();
				EquivalenceRatioCommand eqRatioC = new EquivalenceRatioCommand();
				ManifoldPressureCommand mapC = new ManifoldPressureCommand();

				runCmd(rpmC);
				rpmC.formatResult();
				double rpm = rpmC.getInt();

				runCmd(iatC);
				iatC.formatResult();
				double iatK = iatC.getInt() + 273.15;   // Kelvin

				runCmd(mapC);
				mapC.formatResult();
				double mapP = mapC.getInt();
				// A missing reading drops the step, as a failed MAF read does.
				if (rpmC.getInt() == -9999 || iatC.getInt() == -9999 || mapC.getInt() == -9999) {
					return;
				}

				runCmd(eqRatioC);
				eqRatioC.formatResult();
				fuelMix = eqRatioC.getEquivalenceRatio();

				double imap = rpm * mapP / iatK;
				double ve = 1;
				double ed = 1;
				if (engineSpec != null) {
					ve = engineSpec.getVolumetricEfficiency();
					ed = engineSpec.getEngineDisplacement();
				}

				String mapFuelInfo = String.format(Locale.US,
						"rpm:%.0f\ntemp:%.2f\npress:%.2f\nEQ_RAT:%.2f\nIMAP:%.2f\nVE:%.2f\nED:%.2f",
						rpm, iatK, mapP, fuelMix, imap, ve, ed );

				synchronized (dataMap) {
					dataMap.put("Fuel Info MAP", mapFuelInfo);

					// For example, 2000 rpm, 50 kPa and 30 °C (303.15 K) give imap ≈ 329.9. With
					// ve and ed left at 1 when engineSpec is null, mafVal ≈ 9.58.
					mafVal = ((imap / 120) * ve * ed * 28.97 ) / 8.314;
				}
			}

			long currentTime = System.currentTimeMillis();
			if (lastReceivedTime == 0) {
				elapsedSec = 1;	// second
			} else {
				// Converts milliseconds to seconds; for example, 2500 ms gives 2.5.
				elapsedSec = (currentTime - lastReceivedTime) / 1000.0;
			}

			// In kilometres; for example, 72 km/h over 2.5 s gives 0.05.
			instantDistance = (kph * elapsedSec) / 3600.0;

			String instantFuelMode = dataMap.get("MAF");

			if (instantFuelMode.equals("ON")) {
				instantFuel = 9.201036340815869e-05 * mafVal * elapsedSec;
			} else if (instantFuelMode.equals("OFF")) {
				// Unlike the MAF formula, this one divides by the equivalence ratio read above;
				// fuelMix stays 1.0 on the MAF path.
				instantFuel = (1/(((fuelMix * 14.7) * 7.41) * 453.59237)) * 4.54609 * mafVal * elapsedSec;
			}

			double seconds = elapsedSec;
			double kilometres = instantDistance;
			double liters = instantFuel;

			// Only the local copies are converted; instantDistance and instantFuel stay metric for
			// the prefs totals and the accumulators.
			if (isImperial()) {
				kilometres *= 0.621371;
				liters /= 4.54609;
			}

			if(elapsedSec >= 0){
				prefs.addObdTime((float)elapsedSec * 1000.f);
			}

			// Negative values, such as the -9999 start value, are kept out of the persistent
			// totals.
			if(instantDistance >= 0 && instantFuel >= 0){
				prefs.addObdTotals((float)instantDistance * 1000.0f
						, (float)instantFuel * 1000.f);
			}

			// Calculate instant fuel economy
			instantEconomy = kilometres / liters;


			// The totals round-trip through dataMap strings, so they must hold parseable numbers
			// before the first step.
			accumRunTime = Double.parseDouble(dataMap.get("Accumulated Run Time"));
			accumDistance = Double.parseDouble(dataMap.get("Accumulated Distance"));
			accumFuel = Double.parseDouble(dataMap.get("Accumulated Fuel Consumption"));

			// add-up accumulated values
			accumRunTime += elapsedSec;
			accumDistance += instantDistance;
			accumFuel += instantFuel;

			seconds = accumRunTime;
			kilometres = accumDistance;
			liters = accumFuel;

			if (isImperial()) {
				kilometres *= 0.621371;
				liters /= 4.54609;
			}

			// Calculate average fuel economy
			averageEconomy = kilometres / liters;

			synchronized (dataMap) {
				// update accumulated values; they stay metric and unrounded (run time to the clock's
				// millisecond), as the next step reads them back
				dataMap.put("Accumulated Run Time", String.format(Locale.US, "%.3f", accumRunTime));
				dataMap.put("Accumulated Distance", String.format(Locale.US, "%f", accumDistance));
				dataMap.put("Accumulated Fuel Consumption", String.format(Locale.US, "%f", accumFuel));

				dataMap.put("Instant Fuel Economy", formatResult());
				dataMap.put("Average Fuel Economy", String.format(Locale.US, "%.1f", averageEconomy));
			}

			// Stored only after a complete step, so a failed or skipped step does not reset the
			// interval.
			lastReceivedTime = currentTime;

		} catch (Exception e) {
			setError(e);
		}
	}

	/**
	 * Runs a sub-command on its own thread over this command's streams and waits for it, so
	 * queries never overlap. After an interrupt, the caller still reads the sub-command's values.
	 */
	public void runCmd(ObdParameter cmd){
		cmd.setInputStream(inputStream);
		cmd.setOutputStream(outputStream);

		cmd.start();

		try {
			cmd.join();
		} catch (InterruptedException ie){
			setError(ie);
		}
	}
}
