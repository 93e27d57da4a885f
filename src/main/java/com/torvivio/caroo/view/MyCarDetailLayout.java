/*
 * Builds a sorted name/value list of OBD readings for a ListView, converting many readings into
 * metric, US or imperial units chosen from the settings_units preference. Callers store a map with
 * setDataMap and then call refresh, which dispatches by mode to setDataTableText or
 * setVonDataTableText. Each of those builds new ObdItem rows, swaps them into the shared dataList
 * that the adapter reads, and notifies the adapter. formatValue picks a formatter by the reading's
 * description and keeps the raw string for unknown descriptions or non-positive numbers.
 * lastObsTime is the shared state that lets mode 0 skip an update whose "Obs Time" has not
 * changed.
 */
package com.torvivio.caroo.view;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torvivio.lib.file.StringUtils;
import com.torvivio.lib.file.UnitConverter;
import com.torvivio.optimus.obdii.pid.ObdParameter;
import com.torvivio.optimus.obdii.pids.PidCommands;
import com.torvivio.skids.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Shows OBD readings as a sorted name/value list. Mode 0 shows every reported parameter, and mode
 * 1 shows only entries whose name contains "0000" or "Trouble Codes".
 */
public class MyCarDetailLayout extends LinearLayout {
    private ListView listView = null;
    private ObdItemAdapter adapter = null;
    Activity activity = null;
    private Context context = null;
    /**
     * Backing list for the adapter created in initLayout. It is never reassigned, only cleared and
     * refilled in place, so the adapter keeps reading the same list object.
     */
    private List dataList = Collections.synchronizedList(new ArrayList());
    /**
     * Held by reference, so changes the caller makes to its map after setDataMap show up on the
     * next refresh.
     */
    private Map dataMap = null;
    /**
     * Maps each description from PidCommands.createCommands() to the placeholder "--". It is
     * filled in initLayout before the first refresh.
     */
    private Map defaultDataMap = null;
    /**
     * Obs Time of the last map shown by mode 0. "none" is the reset value written on the NO DATA
     * path of setDataTableText and by setVonDataTableText.
     */
    private String lastObsTime = "none";
    /**
     * At most one flag is true: "us" sets useUsUnits and "imperial" sets useImperialUnits. "meter"
     * (the default) or any other string leaves both false, which selects metric output.
     */
    private boolean useUsUnits, useImperialUnits;

    /**
     * Created during field initialization, before the constructor body runs, and attached to the
     * back button in initLayout.
     */
    private OnClickListener backClickListener = new MyCarDetailClickListener(this);

    public MyCarDetailLayout(Context context) {
        super(context);

        // The unit flags must be set before initLayout, because initLayout ends with refresh,
        // which already formats values.
        String units = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "settings_units", "meter");
        if (units.equals("us")) {
            useUsUnits = true;
        } else if (units.equals("imperial")) {
            useImperialUnits = true;
        }

        initLayout(context);
    }

    public MyCarDetailLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Same preference read as in the one-argument constructor. The flags are only written in
        // the constructors, so they stay fixed for the life of the view.
        String units = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "settings_units", "meter");
        if (units.equals("us")) {
            useUsUnits = true;
        } else if (units.equals("imperial")) {
            useImperialUnits = true;
        }

        initLayout(context);
    }

    /**
     * Converts grams per second to ounces per second for both the US and imperial settings.
     * Non-positive input returns null, but formatValue only calls this with positive numbers.
     */
    private String formatMassAirFlow(final double measure) {
        if (measure > 0) {
            if (useUsUnits || useImperialUnits) {
                return String.format("%.2f oz/s", UnitConverter.gramsToOunces(measure));
            } else {
                return String.format("%.2f g/s", measure);
            }
        } else {
            return null;
        }
    }

    /**
     * Formats one reading by exact description match. The number comes from the first token of
     * value; when the parsed number is not positive, the raw value is kept, so the formatters'
     * null returns never reach the caller. For example, a Vehicle Speed parsed as 88 with metric
     * units becomes "88 km/h".
     */
    private String formatValue(final String desc, final String value) {
        String firstValue = StringUtils.firstToken(value);
        double number = 0;
        String newValue = value;
        // A null first token leaves the value unchanged for every description.
        if (firstValue != null) {
            if ("Accumulated Run Time".equals(desc)) {
                // Rounded to whole seconds, and applied even when the number is zero or negative;
                // a parsed 123.6 becomes "124 sec".
                newValue = Math.round(StringUtils.parseDoubleOrDefault(firstValue)) + " sec";
            } else if ("Accumulated Distance".equals(desc)) {
                number = StringUtils.parseDoubleOrDefault(firstValue);
                if (number > 0) {
                    newValue = formatDistance(number);
                }
            } else if ("Instant Fuel Consumption".equals(desc)) {
                number = StringUtils.parseDoubleOrDefault(firstValue);
                if (number > 0) {
                    newValue = formatFuelConsumption(number);
                }
            } else if ("Accumulated Fuel Consumption".equals(desc)) {
                number = StringUtils.parseDoubleOrDefault(firstValue);
                if (number > 0) {
                    newValue = formatFuelConsumption(number);
                }
            } else if ("Instant Fuel Economy".equals(desc)) {
                number = StringUtils.parseDoubleOrDefault(firstValue);
                if (number > 0) {
                    newValue = formatFuelEconomy(number);
                }
            } else if ("Average Fuel Economy".equals(desc)) {
                number = StringUtils.parseDoubleOrDefault(firstValue);
                if (number > 0) {
                    newValue = formatFuelEconomy(number);
                }
            } else if ("Coolant Temp".equals(desc)) {
                number = StringUtils.parseDoubleOrDefault(firstValue);
                if (number > 0) {
                    newValue = formatTemperature(number);
                }
            } else if ("Instant Fuel Consumption".equals(desc)) {
                number = StringUtils.parseDoubleOrDefault(firstValue);
                if (number > 0) {
                    newValue = formatFuelConsumption(number);
                }
            } else if ("Engine RPM".equals(desc)) {
                // Appends the unit to the whole value string, not to the parsed first token;
                // Engine Load and Control Module Voltage below do the same.
                newValue = value + " rpm";
            } else if ("Engine Runtime".equals(desc)) {
                // shown unchanged
            } else if ("Distance with MIL on".equals(desc)) {
                number = StringUtils.parseDoubleOrDefault(firstValue);
                if (number > 0) {
                    newValue = formatDistance(number);
                }
            } else if ("Distance Traveled since codes cleared".equals(desc)) {
                number = StringUtils.parseDoubleOrDefault(firstValue);
                if (number > 0) {
                    newValue = formatDistance(number);
                }
            } else if ("Ignition on distance".equals(desc)) {
                number = StringUtils.parseDoubleOrDefault(firstValue);
                if (number > 0) {
                    newValue = formatDistance(number);
                }
            } else if ("Vehicle Speed".equals(desc)) {
                number = StringUtils.parseDoubleOrDefault(firstValue);
                if (number > 0) {
                    newValue = formatSpeed(number);
                }
            } else if ("Ambient Air Temp".equals(desc)) {
                number = StringUtils.parseDoubleOrDefault(firstValue);
                if (number > 0) {
                    newValue = formatTemperature(number);
                }
            } else if ("Air Intake Temp".equals(desc)) {
                number = StringUtils.parseDoubleOrDefault(firstValue);
                if (number > 0) {
                    newValue = formatTemperature(number);
                }
            } else if ("Engine Load".equals(desc)) {
                newValue = value + " %";
            } else if (desc.equals("Barometric Press")) {
                number = StringUtils.parseDoubleOrDefault(firstValue);
                if (number > 0) {
                    newValue = formatPressure(number);
                }
            } else if (desc.equals("Mass Air Flow")) {
                number = StringUtils.parseDoubleOrDefault(firstValue);
                if (number > 0) {
                    newValue = formatMassAirFlow(number);
                }
            } else if (desc.equals("Engine Coolant Temperature")) {
                number = StringUtils.parseDoubleOrDefault(firstValue);
                if (number > 0) {
                    newValue = formatTemperature(number);
                }
            } else if (desc.equals("Control Module Voltage")) {
                newValue = value + " v";
            }
        }
        return newValue;
    }

    /**
     * Metric prints whole kilopascals, so 101.3 becomes "101 kPa". US and imperial both print two
     * decimals with a bar suffix.
     */
    private String formatPressure(final double measure) {
        if (measure > 0) {
            if (useUsUnits || useImperialUnits) {
                return String.format("%.2f bar", UnitConverter.centimetersToMeters(measure));
            } else {
                return String.format("%.0f kPa", measure);
            }
        } else {
            return null;
        }
    }

    /**
     * The US setting uses the US gallon conversion and imperial uses the UK one, both labelled
     * mpg. Metric keeps km/l with two decimals.
     */
    private String formatFuelEconomy(final double measure) {
        if (measure > 0) {
            if (useUsUnits || useImperialUnits) {
                double convertedValue = useUsUnits ? UnitConverter
                        .kilometersPerLiterToMilesPerGallon(measure) : UnitConverter
                        .kilometersPerLiterToMilesPerGallonUk(measure);
                return String.format("%.2f mpg", convertedValue);
            } else {
                return String.format("%.2f km/l", measure);
            }
        } else {
            return null;
        }
    }

    /**
     * Same split as fuel economy: US gallons or UK gallons, otherwise litres, with the script-l
     * suffix added after the formatted number.
     */
    private String formatFuelConsumption(final double measure) {
        if (measure > 0) {
            if (useUsUnits || useImperialUnits) {
                double convertedValue = useUsUnits ? UnitConverter.litersToGallons(measure)
                        : UnitConverter.litersToUkGallons(measure);
                return String.format("%.2f gal", convertedValue);
            } else {
                return String.format("%.2f ", measure) + "ℓ";
            }
        } else {
            return null;
        }
    }

    /**
     * US and imperial both convert to miles; metric keeps kilometres, each with two decimals.
     */
    private String formatDistance(final double measure) {
        if (measure > 0) {
            if (useUsUnits || useImperialUnits) {
                return String.format("%.2f miles", UnitConverter.kilometersToMiles(measure));
            } else {
                return String.format("%.2f km", measure);
            }
        } else {
            return null;
        }
    }

    /**
     * Rounded to a whole number, so 88.4 prints as "88 km/h" under metric.
     */
    private String formatSpeed(final double measure) {
        if (measure > 0) {
            if (useUsUnits || useImperialUnits) {
                return String.format("%.0f mph", UnitConverter.kilometersToMiles(measure));
            } else {
                return String.format("%.0f km/h", measure);
            }
        } else {
            return null;
        }
    }

    /**
     * The input is taken as Celsius, and non-metric output is rounded Fahrenheit. Because
     * formatValue only calls this for positive numbers, readings at or below 0 °C stay as the raw
     * value.
     */
    private String formatTemperature(final double measure) {
        if (measure > 0) {
            if (useUsUnits || useImperialUnits) {
                return String.format("%.0f ", UnitConverter.celsiusToFahrenheit(measure)) + "℉";
            } else {
                return String.format("%.0f ", measure) + "℃";
            }
        } else {
            return null;
        }
    }

    /**
     * Mode 0 rendering. It returns early when the map's "Obs Time" equals the last one shown, so
     * repeated refreshes of the same sample do not rebuild the list. Keys are sorted so rows
     * appear alphabetically, and entries whose value is a no-data marker are dropped.
     */
    private void setDataTableText(Map newMap) {
        if (newMap.containsKey("Obs Time") && ((String) newMap.get("Obs Time")).equals(lastObsTime)) {
            return;
        }
        List newList = new ArrayList();
        String supported = (String) newMap.get("PIDs supported[01 - 20]");
        // The map counts as live data only if its supported-PIDs entry is non-null and not a
        // no-data marker. Otherwise the list becomes a single NO DATA row.
        if (!ObdParameter.isNoData(supported) && supported != null) {
            String[] keys = (String[]) newMap.keySet().toArray(new String[0]);
            Arrays.sort(keys);
            if (keys.length > 0) {
                Iterator it = Arrays.asList(keys).iterator();
                while (it.hasNext()) {
                    String desc = (String) it.next();
                    ObdItem item = new ObdItem();
                    final String value = (String) newMap.get(desc);
                    String newValue = null;
                    if (!ObdParameter.isNoData(value)) {
                        newValue = formatValue(desc, value);
                        item.setName(desc);
                        item.setValue(newValue);
                        newList.add(item);
                    }
                }
            }
            // This is recorded only on the data path, and the NO DATA path clears it, so the next
            // update is never suppressed over other rows.
            lastObsTime = (String) newMap.get("Obs Time");
        } else {
            ObdItem item = new ObdItem();
            item.setName("NO DATA");
            item.setValue(context.getString(R.string.trouble_codes_not_connect));
            newList.add(item);
            lastObsTime = "none";
        }
        // The shared list is cleared and refilled in one step after all rows are built.
        // notifyDataSetChanged must follow so the ListView redraws from the new contents.
        dataList.clear();
        dataList.addAll(newList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Variant that fills dataList row by row and redraws with listView.invalidateViews instead of
     * notifying the adapter. Its NO DATA path leaves lastObsTime unchanged.
     */
    private void setDataTableText_old_(Map newMap) {
        if (newMap.containsKey("Obs Time") && ((String) newMap.get("Obs Time")).equals(lastObsTime)) {
            return;
        }
        dataList.clear();
        String supported = (String) newMap.get("PIDs supported[01 - 20]");
        if (!ObdParameter.isNoData(supported) && supported != null) {
            String[] keys = (String[]) newMap.keySet().toArray(new String[0]);
            Arrays.sort(keys);
            if (keys.length > 0) {
                Iterator it = Arrays.asList(keys).iterator();
                while (it.hasNext()) {
                    String desc = (String) it.next();
                    ObdItem item = new ObdItem();
                    String value = (String) newMap.get(desc);
                    String newValue = null;
                    if (!ObdParameter.isNoData(value)) {
                        newValue = formatValue(desc, value);
                        item.setName(desc);
                        item.setValue(newValue);
                        dataList.add(item);
                    }
                }
                listView.invalidateViews();
            }
            lastObsTime = (String) newMap.get("Obs Time");
        } else {
            ObdItem item = new ObdItem();
            item.setName("NO DATA");
            item.setValue(context.getString(R.string.trouble_codes_not_connect));
            dataList.add(item);
            listView.invalidateViews();
        }
    }

    /**
     * A null map means disconnected. Unlike mode 0, there is no deduplication by "Obs Time", so
     * every call rebuilds the list.
     */
    private void setVonDataTableText(Map newMap) {
        List newList = new ArrayList();
        if (newMap == null) {
            ObdItem item = new ObdItem();
            item.setName("NO DATA");
            item.setValue(context.getString(R.string.trouble_codes_not_connect));
            newList.add(item);
        } else {
            // Keys are sorted before any prefix is stripped, so rows keep the order of the full
            // keys.
            String[] keys = (String[]) newMap.keySet().toArray(new String[0]);
            Arrays.sort(keys);
            if (keys.length > 0) {
                Iterator it = Arrays.asList(keys).iterator();
                while (it.hasNext()) {
                    String desc = (String) it.next();
                    ObdItem item = new ObdItem();
                    String value = (String) newMap.get(desc);
                    if (!ObdParameter.isNoData(value)) {
                        value = (String) newMap.get(desc);
                            // Only keys containing "0000" or "Trouble Codes" are kept. For "0000"
                            // keys, the first nine characters are cut off before display and
                            // formatting, so such keys must be at least nine characters long for
                            // substring to succeed.
                            if ((desc.contains("0000")) || desc.contains("Trouble Codes")) {
                                if (!desc.contains("Trouble Codes")) {
                                    desc = desc.substring(9, desc.length());
                                }
                                // formatValue matches on the shortened name, so trimmed rows get
                                // the same unit handling as the same descriptions in mode 0.
                                String newValue = formatValue(desc, value);
                                item.setName(desc);
                                item.setValue(newValue);
                                newList.add(item);
                            }
                    }
                }
            }
        }
        lastObsTime = "none"; // mode 0 rebuilds over these rows
        dataList.clear();
        dataList.addAll(newList);
        adapter.notifyDataSetChanged();
    }

    /**
     * In-place variant of setVonDataTableText that redraws with invalidateViews and does not touch
     * lastObsTime.
     */
    private void setVonDataTableText_old(Map newMap) {
        dataList.clear();
        if (newMap == null) {
            ObdItem item = new ObdItem();
            item.setName("NO DATA");
            item.setValue(context.getString(R.string.trouble_codes_not_connect));
            dataList.add(item);
            listView.invalidateViews();
        } else {
            String[] keys = (String[]) newMap.keySet().toArray(new String[0]);
            Arrays.sort(keys);
            if (keys.length > 0) {
                Iterator it = Arrays.asList(keys).iterator();
                while (it.hasNext()) {
                    String desc = (String) it.next();
                    ObdItem item = new ObdItem();
                    String value = (String) newMap.get(desc);
                    if (!ObdParameter.isNoData(value)) {
                        value = (String) newMap.get(desc);
                            if ((desc.contains("0000")) || desc.contains("Trouble Codes")) {

                                if (!desc.contains("Trouble Codes")) {
                                    desc = desc.substring(9, desc.length());
                                }
                                String newValue = formatValue(desc, value);
                                item.setName(desc);
                                item.setValue(newValue);
                                dataList.add(item);
                            }
                    }
                }
                listView.invalidateViews();
            }
        }
    }

    public void setActivity(Activity act) {
        this.activity = act;
    }

    /**
     * Order matters here. The list view and adapter must exist before refresh, and defaultDataMap
     * must be filled first, because refresh(false, 0) passes it to setDataTableText, which reads
     * from the map immediately.
     */
    void initLayout(Context context) {
        this.context = context;

        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        addView(inflater.inflate(R.layout.mycar_detail, this, false));

        listView = (ListView) findViewById(R.id.pid_list);
        // The adapter is given dataList itself, so it displays whatever the in-place updates put
        // into that list.
        adapter = new ObdItemAdapter(this, this.context, dataList);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);

        Button backButton = (Button) findViewById(R.id.button_back);
        backButton.setOnClickListener(backClickListener);

        setFocusableInTouchMode(true);

        defaultDataMap = new HashMap();
        // Only the descriptions are kept, each mapped to "--". The unchecked cast relies on
        // createCommands returning an ArrayList of ObdParameter.
        for (ObdParameter command : (ArrayList<ObdParameter>) PidCommands.createCommands()) {
            defaultDataMap.put(command.getDesc(), "--");
        }
        refresh(false, 0);
    }

    /**
     * Mode 0 falls back to the placeholder map when disconnected or when no data map has been set.
     * Mode values other than 0 and 1 do nothing.
     */
    public void refresh(boolean connected, int obdMode) {
        // Mode 1 has no placeholder map: when disconnected it passes null, which
        // setVonDataTableText turns into the NO DATA row.
        if (obdMode == 0) {
            if (connected) {
                if (dataMap == null) {
                    setDataTableText(defaultDataMap);
                } else {
                    setDataTableText(dataMap);
                }
            } else {
                setDataTableText(defaultDataMap);
            }
        } else if (obdMode == 1) {
            if (connected) {
                setVonDataTableText(dataMap);
            } else {
                setVonDataTableText(null);
            }
        }

    }

    /**
     * Only stores the map; nothing on screen changes until the next refresh.
     */
    public void setDataMap(Map dataMap) {
        this.dataMap = dataMap;
    }
}
