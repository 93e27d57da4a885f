/*
 * Writes a one-line trip summary as soon as it is constructed. It reads trip totals from
 * PersistentPrefs, using OBD figures when an OBD total time is stored and GPS figures otherwise,
 * and maps the diagnostics message to a status word. It then writes a CSV line to a file whose
 * path StorageUtils builds from the current time. Nothing is written when the total time or
 * distance is -1.
 */
package com.torvivio.caroo.activity;

import android.content.Context;

import com.torvivio.caroo.prefs.PersistentPrefs;
import com.torvivio.caroo.util.CarooLog;
import com.torvivio.lib.file.StorageUtils;
import com.torvivio.skids.R;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Locale;

public class TripFileWriter {

	private final Context context;

	private final PersistentPrefs tripStore;

	public TripFileWriter(Context context) {
		this.context = context;
		this.tripStore = new PersistentPrefs(context);

		if (tripStore != null)
			saveTrip();
	}

	private void saveTrip() {
		// An OBD total time of -1 or lower selects the GPS figures, and totalFuel and fuelEconomy
		// then keep their initial -1.
		if (tripStore.getObdTotalTime() > -1) {
			// OBD data
			totalTime = tripStore.getObdTotalTime();
			totalDistance = tripStore.getObdTotalDistance();
			averageSpeed = tripStore.getObdAverageSpeed();
			maxSpeed = tripStore.getObdMaxSpeed();
			totalFuel = tripStore.getObdTotalFuel();
			fuelEconomy = tripStore.getAverageFuelEconomy();
			// Fuel economy is capped at 99.9, so 123.4 is written as 99.9.
			fuelEconomy = fuelEconomy >= 99.9f ? 99.9f : fuelEconomy;
		} else {
			// GPS data
			totalTime = tripStore.getGpsTotalTime();
			totalDistance = tripStore.getGpsTotalDistance();
			averageSpeed = tripStore.getGpsAverageSpeed();
			maxSpeed = tripStore.getGpsMaxSpeed();
		}

		eventCount = tripStore.getBlackboxEventCount();
		eventDirSizeMb = StorageUtils.getEventDirSizeMb();
		normalDirSizeMb = StorageUtils.getNormalDirSizeMb();
		availableQuotaMb = StorageUtils.getAvailableQuotaMb();
		String diagnostics = tripStore.getDiagnosticsMessage();
		// The message is compared with two string resources; any other text gives "false".
		if (diagnostics.equals(context
				.getString(R.string.trouble_codes_not_exist))) {
			status = "true";
		} else if (diagnostics.equals(context
				.getString(R.string.trouble_codes_exist))) {
			status = "error";
		} else {
			status = "false";
		}

		// This check runs after the status is computed, so a -1 time or distance skips only the
		// file write.
		if (totalTime == -1 || totalDistance == -1)
			return;

		long curTime = System.currentTimeMillis();
		String filePath = StorageUtils.getTripFilePath(curTime);

		PrintWriter printWriter = null;
		try {
			printWriter = new PrintWriter(filePath);
			// Field order is timestamp, time, distance, max speed, average speed, fuel, economy,
			// status. Locale.US keeps the decimal separator a dot, so the commas stay unambiguous;
			// a time of 1200.5 prints as 1200.500000.
			printWriter.printf("%s", String.format(Locale.US,
					"%d,%f,%f,%f,%f,%f,%f,%s\n", curTime, totalTime, totalDistance,
					maxSpeed, averageSpeed, totalFuel, fuelEconomy, status));
			printWriter.flush();
		} catch (FileNotFoundException e) {
			CarooLog.error("TRIP", "failed to write trip file...", e);
		} finally {
			if (printWriter != null) {
				printWriter.close();
			}
		}
	}

	private float totalTime, totalDistance;
	private float averageSpeed, maxSpeed;
	/**
	 * -1 marks fuel values as unavailable, so GPS trips write them as -1.000000.
	 */
	private float totalFuel = -1, fuelEconomy = -1;
	long eventDirSizeMb, normalDirSizeMb, availableQuotaMb;
	int eventCount;
	private String status;

}
