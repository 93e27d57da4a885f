package com.torvivio.caroo.activity;

import android.content.Context;

import com.torvivio.caroo.prefs.PersistentPrefs;
import com.torvivio.caroo.util.CarooLog;
import com.torvivio.lib.file.StorageUtils;
import com.torvivio.skids.R;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Locale;

public class DrivingModeDetector {

	private final Context context;

	private final PersistentPrefs tripStore;

	public DrivingModeDetector(Context context) {
		this.context = context;
		this.tripStore = new PersistentPrefs(context);

		if (tripStore != null)
			saveTrip();
	}

	private void saveTrip() {
		// OBD values are used when an OBD total time was recorded; otherwise the GPS values are
		// used.
		if (tripStore.getObdTotalTime() > -1) {
			// OBD data
			fuelStart = tripStore.getObdTotalTime();
			fuelEnd = tripStore.getObdTotalDistance();
			speedAvg = tripStore.getObdAverageSpeed();
			speedMax = tripStore.getObdMaxSpeed();
			rpmAvg = tripStore.getObdTotalFuel();
			rpmMax = tripStore.getAverageFuelEconomy();
			// Caps the value at 99.9, e.g. 120.5 becomes 99.9.
			rpmMax = rpmMax >= 99.9f ? 99.9f : rpmMax;
		} else {
			// GPS data
			fuelStart = tripStore.getGpsTotalTime();
			fuelEnd = tripStore.getGpsTotalDistance();
			speedAvg = tripStore.getGpsAverageSpeed();
			speedMax = tripStore.getGpsMaxSpeed();
		}

		sampleCount = tripStore.getBlackboxEventCount();
		startTime = StorageUtils.getEventDirSizeMb();
		elapsedTime = StorageUtils.getNormalDirSizeMb();
		distance = StorageUtils.getAvailableQuotaMb();
		String diagnostics = tripStore.getDiagnosticsMessage();
		if (diagnostics.equals(context
				.getString(R.string.trouble_codes_not_exist))) {
			status = "true";
		} else if (diagnostics.equals(context
				.getString(R.string.trouble_codes_exist))) {
			status = "error";
		} else {
			status = "false";
		}

		// A -1 in either field means no trip data, so no file is created.
		if (fuelStart == -1 || fuelEnd == -1)
			return;

		long curTime = System.currentTimeMillis();
		String filePath = StorageUtils.getTripFilePath(curTime);

		PrintWriter printWriter = null;
		try {
			printWriter = new PrintWriter(filePath);
			// Locale.US keeps '.' as the decimal separator on any device locale; this writes one
			// line of eight comma-separated fields.
			printWriter.printf("%s", String.format(Locale.US,
					"%d,%f,%f,%f,%f,%f,%f,%s\n", curTime, fuelStart, fuelEnd,
					speedMax, speedAvg, rpmAvg, rpmMax, status));
			printWriter.flush();
		} catch (FileNotFoundException e1) {
			// A file that cannot be opened is only logged, and the constructor still completes.
			CarooLog.error("TRIP", "failed to write trip file...", e1);
		} finally {
			if (printWriter != null) {
				printWriter.close();
			}
		}
	}

	private float fuelStart, fuelEnd;
	private float speedAvg, speedMax;
	private float rpmAvg = -1, rpmMax = -1;
	long startTime, elapsedTime, distance;
	int sampleCount;
	private String status;

}
