/*
 * Stores driving statistics and vehicle settings in shared preferences. Running totals, top
 * speeds, the blackbox event count and the diagnostics message live in the private
 * persistent_prefs file. Vehicle settings live in the app's default preferences, and the dashboard
 * index items and best fuel economy live there too, through a second handle on that same file.
 * Getters return -1 for a total never written, times are stored in milliseconds and returned in
 * seconds, and the averages return -1 when either input is -1. Most writes commit at once through
 * editors created in the constructor.
 */
package com.torvivio.caroo.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.torvivio.caroo.activity.SettingsActivity;
import com.torvivio.skids.R;

public class PersistentPrefs {
	
	private final SharedPreferences persistentPrefs;
	private final SharedPreferences.Editor persistentEditor;
	private final SharedPreferences settingsPrefs;
	private final SharedPreferences.Editor settingsEditor;
	/**
	 * Same default file as settingsPrefs, opened a second time with its own editor.
	 */
	private final SharedPreferences indexPrefs;
	private final SharedPreferences.Editor indexEditor;
	private final String noConnectMessage;

	public PersistentPrefs(Context context) {
		persistentPrefs = context.getSharedPreferences("persistent_prefs", Context.MODE_PRIVATE);
		persistentEditor = persistentPrefs.edit();
		
		settingsPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		settingsEditor = settingsPrefs.edit();
		
		indexPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		indexEditor = indexPrefs.edit();
		
		// Resolved once here; it is what getDiagnosticsMessage returns before any message is
		// stored.
		noConnectMessage = context.getString(R.string.trouble_codes_not_connect);
	}
	
	public void clearAll() {
		// Empties only persistent_prefs; settings, index items and the best fuel economy stay.
		persistentEditor.clear();
		persistentEditor.commit();
	}
	
	public void setEngineDisplacement(double value) {
		// Stored as text, so 1.6 is written as "1.6".
		settingsEditor.putString("engine_displacement_preference", Double.toString(value));
		settingsEditor.commit();
	}
	
	public void addGpsTime(float value) {
		// Read, add, write with a default of 0, so the first call stores the value itself; adding
		// 1500 twice stores 3000, which getGpsTotalTime returns as 3.0.
		float newValue = persistentPrefs.getFloat("gps_total_time", 0) + value;
		persistentEditor.putFloat("gps_total_time", newValue);
		persistentEditor.commit();
	}
	
	public void addObdTotals(float distance, float fuel) {
		// Both sums are read and written under the instance lock, so two concurrent calls of this
		// method do not lose each other's amounts.
		synchronized(this) {
			float newDistance = persistentPrefs.getFloat("obd_total_distance", 0) + distance;
			float newFuel = persistentPrefs.getFloat("obd_total_fuel_consumption", 0) + fuel;
			persistentEditor.putFloat("obd_total_distance", newDistance);
			persistentEditor.putFloat("obd_total_fuel_consumption", newFuel);
			persistentEditor.commit();
		}
	}
	
	public void addBlackboxEvents(int events) {
		int newEvents = persistentPrefs.getInt("blackbox_event_count", 0) + events;
		persistentEditor.putInt("blackbox_event_count", newEvents);
		persistentEditor.commit();
	}
	
	public void setDiagnosticsMessage(String message) {
		persistentEditor.putString("obd_diagnostics_message", message);
		persistentEditor.commit();
	}

	public float getGpsTotalTime() {
		// -1 marks a total never written and is returned as is; any other value is milliseconds
		// turned into seconds, so 90000 becomes 90.0.
		float time = persistentPrefs.getFloat("gps_total_time", -1);
		if (time != -1) {
			time = time / 1000;
		}
		return time;
	}

	public void addGpsDistance(float value) {
		float newValue = persistentPrefs.getFloat("gps_total_distance", 0) + value;
		persistentEditor.putFloat("gps_total_distance", newValue);
		persistentEditor.commit();
	}
	
	public void submitScore(int myScore) {
	}

	public float getGpsTotalDistance() {
		return persistentPrefs.getFloat("gps_total_distance", -1);
	}
	
	public void updateMaxGpsSpeed(float speed) {
		// Compared against 0 when nothing is stored, so any positive first speed is kept; with 80
		// stored, 75 writes nothing.
		float currentSpeed = persistentPrefs.getFloat("gps_max_speed", 0);
		if (speed > currentSpeed) {
			persistentEditor.putFloat("gps_max_speed", speed);
			persistentEditor.commit();
		}
	}
	
	public void setFuelType(int fuelType) {
		// Codes other than 0, 1 and 2 put nothing, but the editor still flushes below.
		switch (fuelType) {
		case 0:
			settingsEditor.putString("fuel_type_preference", "Gasoline");
			break;
		case 1:
			settingsEditor.putString("fuel_type_preference", "Diesel");
			break;
		case 2:
			settingsEditor.putString("fuel_type_preference", "LPG");
			break;
		}
		// apply writes asynchronously and exists from API level 9; older devices use the
		// synchronous commit.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			settingsEditor.apply();
		} else {
			settingsEditor.commit();
		}
	}

	public float getGpsMaxSpeed() {
		return persistentPrefs.getFloat("gps_max_speed", -1);
	}

	public void addObdTime(float value) {
		// Stored in milliseconds; getObdTotalTime reads it back divided by 1000.
		float newValue = persistentPrefs.getFloat("obd_total_time", 0) + value;
		persistentEditor.putFloat("obd_total_time", newValue);
		persistentEditor.commit();
	}
	
	public void submitRecord(int myScore) {
	}
	

	public float getGpsAverageSpeed() {
		float distance = getGpsTotalDistance(); 
		float time = getGpsTotalTime();
		// Distance divided by seconds: a stored distance of 7200 and a stored time of 3600000 ms
		// (3600 s) give 2.0.
		return distance != -1 && time != -1 ? distance / time : -1;
	}

	public void addObdDistance(float value) {
		// Same key addObdTotals adds to, so both paths add to one total.
		float newValue = persistentPrefs.getFloat("obd_total_distance", 0) + value;
		persistentEditor.putFloat("obd_total_distance", newValue);
		persistentEditor.commit();
	}

	public void setIndexItem0(int value) {
		// Written through indexEditor, so it lands in the default preferences file.
		indexEditor.putInt("index_item0", value);
		indexEditor.commit();
	}

	public float getObdTotalTime() {
		float time = persistentPrefs.getFloat("obd_total_time", -1);
		if (time != -1) {
			time = time / 1000;
		}
		return time;
	}

	public void updateMaxObdSpeed(float speed) {
		float currentSpeed = persistentPrefs.getFloat("obd_max_speed", 0);
		if (speed > currentSpeed) {
			persistentEditor.putFloat("obd_max_speed", speed);
			persistentEditor.commit();
		}
	}

	public void setIndexItem1(int value) {
		indexEditor.putInt("index_item1", value);
		indexEditor.commit();
	}

	public float getObdTotalDistance() {
		return persistentPrefs.getFloat("obd_total_distance", -1);
	}

	public void addObdFuel(float value) {
		// Same key addObdTotals adds to.
		float newValue = persistentPrefs.getFloat("obd_total_fuel_consumption", 0) + value;
		persistentEditor.putFloat("obd_total_fuel_consumption", newValue);
		persistentEditor.commit();
	}

	public void setIndexItem2(int value) {
		indexEditor.putInt("index_item2", value);
		indexEditor.commit();
	}
	
	public float getObdMaxSpeed() {
		return persistentPrefs.getFloat("obd_max_speed", -1);
	}
	
	public void setFuelEconomy(float value) {
		settingsEditor.putString("fuel_economy_preference", Float.toString(value));
		settingsEditor.commit();
	}

	public void setIndexItem3(int value) {
		indexEditor.putInt("index_item3", value);
		indexEditor.commit();
	}
	
	public float getObdAverageSpeed() {
		float distance = getObdTotalDistance();
		float time = getObdTotalTime();
		// Same -1 rule and division as the GPS average, using the OBD totals.
		return distance != -1 && time != -1 ? distance / time : -1;
	}
	
	public float getObdTotalFuel() {
		return persistentPrefs.getFloat("obd_total_fuel_consumption", -1);
	}

	public float getAverageFuelEconomy() {
		// A stored value other than -1 is returned unchanged; otherwise the value is derived from
		// the OBD totals.
		float avgFuelEcon = persistentPrefs.getFloat("obd_average_fuel_economy", -1);
		if (avgFuelEcon == -1) {
			float totalDist = getObdTotalDistance();
			float totalFuel = getObdTotalFuel();
			if (totalDist != -1 && totalFuel != -1) {
				// A zero total gives 0 rather than a division by zero.
				if (totalDist == 0 || totalFuel == 0) {
					avgFuelEcon = 0;
				} else {
					// A distance of 15000 and a fuel total of 1000 give 15.0 / 1.0 = 15.0.
					avgFuelEcon = (totalDist / 1000) / (totalFuel / 1000);
				}
			} else {
				avgFuelEcon = -1;
			}
		}
		return avgFuelEcon;
	}
	
	public boolean updateBestFuelEconomy() {
		float averageFuelEcon = getAverageFuelEconomy();
		boolean isNewRecord = false;
		// Must be strictly greater than the best, which defaults to 0, so an average of 0 or -1 is
		// never recorded.
		if (averageFuelEcon > getBestFuelEconomy()) {
			indexEditor.putFloat("obd_best_fuel_economy", averageFuelEcon);
			indexEditor.commit();
			isNewRecord = true;
		}
		return isNewRecord;
	}
	
	
	public float getBestFuelEconomy() {
		// Kept in the default file through indexPrefs, so clearAll leaves it.
		return indexPrefs.getFloat("obd_best_fuel_economy", 0);
	}
	
	public void resetBestFuelEconomy() {
		// With 0 as the best, the next positive average becomes the new record.
		indexEditor.putFloat("obd_best_fuel_economy", 0);
		indexEditor.commit();
	}
	
	public String getDiagnosticsMessage() {
		return persistentPrefs.getString("obd_diagnostics_message", noConnectMessage);
	}

	public int getBlackboxEventCount() {
		return persistentPrefs.getInt("blackbox_event_count", 0);
	}

	public int getCylinderCount() {
		// Four cylinders until set.
		return settingsPrefs.getInt("vehicle_cylinder_count", 4);
	}

	public double getEngineDisplacement() {
		// Read by SettingsActivity from the same default preferences.
		return SettingsActivity.getEngineDisplacement(settingsPrefs);
	}

	public int getFuelType() {
		// Reverses setFuelType: the default "Gasoline" gives 0, and any other unmatched text gives
		// -1.
		String fuelType = settingsPrefs.getString("fuel_type_preference", "Gasoline");
		int type = -1;
		if (fuelType.equals("Gasoline")) {
			type = 0;
		} else if (fuelType.equals("Diesel")) {
			type = 1;
		} else if (fuelType.equals("LPG")) {
			type = 2;
		}
		return type;
	}
	
	public int getOverSpeedLimit() {
		// 250 until set.
		return settingsPrefs.getInt("vehicle_over_speed", 250);
	}

	public void setCylinderCount(int count) {
		settingsEditor.putInt("vehicle_cylinder_count", count);
		settingsEditor.commit();
	}

	public void setOverspeedLimit(int limit) {
		settingsEditor.putInt("vehicle_over_speed", limit);
		settingsEditor.commit();
	}

	/**
	 * Trip values the von adapter reports: time in milliseconds, distance, fuel in millilitres.
	 */
	public void setTravelTime(float value) {
		// Replaces the total addObdTime accumulates; getObdTotalTime reads it back divided by
		// 1000.
		persistentEditor.putFloat("obd_total_time", value);
		persistentEditor.commit();
	}

	public void setTravelDistance(float value) {
		// Replaces the total that addObdDistance and addObdTotals add to.
		persistentEditor.putFloat("obd_total_distance", value);
		persistentEditor.commit();
	}

	public void setFuelConsumption(float value) {
		// Replaces the total that addObdFuel and addObdTotals add to.
		persistentEditor.putFloat("obd_total_fuel_consumption", value);
		persistentEditor.commit();
	}

	public void setAverageSpeed(float value) {
		// getObdAverageSpeed derives its value from the totals and does not read this key.
		persistentEditor.putFloat("obd_average_speed", value);
		persistentEditor.commit();
	}

	public float getFuelEconomyPreference() {
		// setFuelEconomy stores the value as text; the default "10.0" gives 10.0, and text
		// Float.valueOf cannot parse throws NumberFormatException.
		return Float.valueOf(settingsPrefs.getString("fuel_economy_preference", "10.0"));
	}

	public int getIndexItem0() {
		// Until set, items 0 to 3 default to 0, 2, 4 and 1.
		return indexPrefs.getInt("index_item0", 0);
	}
	
	public int getIndexItem1() {
		return indexPrefs.getInt("index_item1", 2);
	}
	
	public int getIndexItem2() {
		return indexPrefs.getInt("index_item2", 4);
	}
	
	public int getIndexItem3() {
		return indexPrefs.getInt("index_item3", 1);
	}
	
	
}
