/*
 * Builds the eco screen from an inflated layout and fills four text slots, each with a sensor name
 * and its value. Setup reads the unit preference, the sensor name array and the saved slot
 * indexes, then paints once. After that the owner hands over the latest readings through
 * setDataMap, and each refresh call repaints all four slots. The slot listeners share
 * pendingSensorIndex and selectedSensorIndex with the picker dialog built by createSensorDialog.
 * Values are found by matching map keys against sensor names, except index 7, which shows the
 * stored best fuel economy.
 */
package com.torvivio.caroo.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvivio.caroo.prefs.PersistentPrefs;
import com.torvivio.lib.file.UnitConverter;
import com.torvivio.skids.R;

import java.util.Iterator;
import java.util.Map;

/**
 * The eco view: four value slots, each showing one sensor of the OBD data map. A long press picks
 * the slot's sensor, and a tap on the best fuel economy (sensor 7) offers to reset it.
 */
public class MyCarEcoLayout extends LinearLayout {
	/**
	 * Both are -1 when nothing is chosen; setSingleChoiceItems reads -1 as no item checked.
	 */
	int pendingSensorIndex = -1;
	int selectedSensorIndex = -1;
	/**
	 * Indexes into sensorNames, in the slot order of initLayout; an index outside the array shows
	 * an empty name and "--".
	 */
	int topLeftSensor, bottomLeftSensor, topRightSensor, bottomRightSensor;
	/**
	 * Holds the formatted text, so updateSensorValues can show it as it is; it changes only in
	 * initLayout and in refresh with connected true.
	 */
	String bestFuelEconomy;
	PersistentPrefs ecoDataProvider;
	private String[] sensorNames;
	private TextView[] slots;
	/**
	 * Null until setDataMap runs; until then valueOf gives "--" for every sensor but 7.
	 */
	private Map dataMap = null;
	/**
	 * Mode 1 also lets valueOf match keys that end with a space and the sensor name.
	 */
	private int obdMode = 0;
	/**
	 * Defaults to "meter"; only "us" and "imperial" change the fuel format.
	 */
	private String units;

	public MyCarEcoLayout(Context context) {
		super(context);
		initLayout(context);
	}

	public MyCarEcoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout(context);
	}

	void initLayout(Context context) {
		units = PreferenceManager.getDefaultSharedPreferences(context).getString(
				"settings_units", "meter");
		sensorNames = context.getResources().getStringArray(R.array.eco_sensor_list);
		addView(LayoutInflater.from(context).inflate(R.layout.mycar_eco, this, false));
		// Slot order 0..3 as in EcoValueLongClickListener.
		int[] ids = { R.id.mycar_value_left_top, R.id.mycar_value_left_bottom,
				R.id.mycar_value_right_top, R.id.mycar_value_right_bottom };
		slots = new TextView[ids.length];
		for (int i = 0; i < ids.length; i++) {
			// findViewById searches this layout's children, so it must run after the addView
			// above.
			slots[i] = (TextView) findViewById(ids[i]);
			slots[i].setOnClickListener(new EcoValueClickListener(this));
			slots[i].setOnLongClickListener(new EcoValueLongClickListener(this));
		}
		ecoDataProvider = new PersistentPrefs(context);
		// formatFuelEconomy reads units, so units must be set first, as it is at the top of
		// initLayout.
		bestFuelEconomy = formatFuelEconomy(ecoDataProvider.getBestFuelEconomy());
		loadSensorIndexes();
		updateSensorValues();
	}

	public void setDataMap(Map dataMap) {
		this.dataMap = dataMap;
	}

	public void refresh(boolean connected, int obdMode) {
		this.obdMode = obdMode;
		if (connected) {
			// The best value is only updated while connected; when not connected the old text
			// stays, but the slots still repaint for the new mode.
			ecoDataProvider.updateBestFuelEconomy();
			bestFuelEconomy = formatFuelEconomy(ecoDataProvider.getBestFuelEconomy());
		}
		updateSensorValues();
	}

	void loadSensorIndexes() {
		topLeftSensor = ecoDataProvider.getIndexItem0();
		bottomLeftSensor = ecoDataProvider.getIndexItem1();
		topRightSensor = ecoDataProvider.getIndexItem2();
		bottomRightSensor = ecoDataProvider.getIndexItem3();
	}

	String formatFuelEconomy(double value) {
		// Zero or below shows "--"; for example 12.5 with metric units gives "12.50 km/l".
		if (value <= 0) {
			return "--";
		} else if (units.equals("us")) {
			return String.format("%.2f mpg", UnitConverter.kilometersPerLiterToMilesPerGallon(value));
		} else if (units.equals("imperial")) {
			return String.format("%.2f mpg", UnitConverter.kilometersPerLiterToMilesPerGallonUk(value));
		}
		return String.format("%.2f km/l", value);
	}

	/** A value is looked up by its name, or in the "von" map (mode 1) by its name after the id. */
	private String valueOf(int sensor) {
		// Sensor 7 skips the map, so it shows even while dataMap is null.
		if (sensor == 7) {
			return bestFuelEconomy;
		}
		// The first matching key wins, in the map's iteration order; in mode 1 a name X also
		// matches a key such as "0D X".
		if (dataMap != null && sensor >= 0 && sensor < sensorNames.length) {
			Iterator it = dataMap.keySet().iterator();
			while (it.hasNext()) {
				// Every key is cast to String, so a key of any other type would throw
				// ClassCastException.
				String key = (String) it.next();
				if (key.equals(sensorNames[sensor])
						|| (obdMode == 1 && key.endsWith(" " + sensorNames[sensor]))) {
					Object value = dataMap.get(key);
					// A key that is present but holds null still shows "--".
					return value == null ? "--" : value.toString();
				}
			}
		}
		return "--";
	}

	void updateSensorValues() {
		int[] sensors = { topLeftSensor, bottomLeftSensor, topRightSensor, bottomRightSensor };
		for (int i = 0; i < slots.length; i++) {
			String name = sensors[i] >= 0 && sensors[i] < sensorNames.length ? sensorNames[sensors[i]] : "";
			// Name on the first line, value on the second.
			slots[i].setText(name + "\n" + valueOf(sensors[i]));
		}
	}

	void showResetDialog() {
		new AlertDialog.Builder(getContext())
				.setMessage(R.string.eco_reset_best)
				.setPositiveButton(android.R.string.ok, new EcoResetClickListener(this))
				.setNegativeButton(android.R.string.cancel, new EcoCancelClickListener(this))
				.show();
	}

	/**
	 * Returned without showing it, so the caller shows it; the checked item is the
	 * selectedSensorIndex at the time of the call.
	 */
	Dialog createSensorDialog() {
		return new AlertDialog.Builder(getContext())
				.setTitle(R.string.eco_select_sensor)
				.setSingleChoiceItems(R.array.eco_sensor_list, selectedSensorIndex,
						new EcoDialogItemClickListener(this))
				.setPositiveButton(android.R.string.ok, new EcoPositiveClickListener(this))
				.setNegativeButton(android.R.string.cancel, new EcoNegativeClickListener(this))
				.create();
	}
}
