/*
 * Browses recorded trips. The root trip directory lists folders, a folder lists trip files, and
 * picking a file fills a summary panel from that file's first line. showDirectory rebuilds the
 * list, adapter, selection and panel together. Back from a folder returns to the root. Context
 * menu items delete one entry or a whole folder's contents, then reload the view. Unit settings
 * are read once in onCreate and choose metric, US or imperial formatting.
 */
package com.torvivio.caroo.activity;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvivio.adapter.LogListAdapter;
import com.torvivio.caroo.util.CarooLog;
import com.torvivio.lib.file.StorageUtils;
import com.torvivio.lib.file.UnitConverter;
import com.torvivio.skids.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class TripListActivity extends ListActivity {
	/**
	 * Entries of the directory on screen, in adapter order; positions from clicks and menus index
	 * into it.
	 */
	private List files;
	private File rootDir;
	private LogListAdapter adapter;
	/**
	 * True while the root is shown; only showDirectory sets it.
	 */
	private boolean atRoot;
	/**
	 * Icon for entries inside a folder; the root uses the folder icon instead.
	 */
	private int logIconResId;

	private TextView timeView;
	private TextView durationView;
	private TextView distanceView;
	private TextView maxSpeedView;
	private TextView averageSpeedView;
	private TextView fuelConsumptionView;
	private TextView fuelEconomyView;
	private TextView diagnosticsView;
	private ViewGroup tripContent;
	
	/**
	 * At most one of these two is set, from settings_units; both false means metric. Distance and
	 * speed use miles for either, while fuel volume and economy tell US from UK gallons.
	 */
	private boolean useUsUnits;
	private boolean useImperialUnits;

	/**
	 * rootDir is fixed here, before onCreate shows it.
	 */
	public TripListActivity() {
		rootDir = StorageUtils.getTripDir();
		logIconResId = R.drawable.log_mnu04_selector;
	}

	@Override
	public void onBackPressed() {
		// From a subfolder, back returns to the root at position 0 instead of leaving the screen.
		if (atRoot)
			super.onBackPressed();
		else
			showDirectory(rootDir, 0);
	}
	
	/**
	 * Only the first line is read, as comma-separated fields: start time in ms, duration in s,
	 * distance in m, max and average speed (turned into km/h by ×3.6), fuel in mL, economy in
	 * km/L, and a diagnostics state. A value of -1 shows as "--".
	 */
	private void showTripFile(File file) {
		// Missing files and directories are ignored, and the panel keeps its old values.
		if (file == null || !file.exists() || file.isDirectory())
			return;

		String line = null;
		BufferedReader br = null;
		// A read failure leaves line null, so nothing is shown.
		try {
			br = new BufferedReader(new FileReader(file));
			line = br.readLine();
		} catch (IOException e) {
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {}
			}
		}
		if (line != null) {
			// A missing or non-numeric field throws inside the try and stops at that field, so
			// earlier views get new text and later ones keep the old text.
			String[] values = line.split(",");
			try {
				// values[0] is epoch milliseconds; kk is the hour from 1 to 24.
				CharSequence timeString = DateFormat.format("yyyy-MM-dd kk:mm", Long.valueOf(values[0]));
				timeView.setText(timeString);
				
				float value = Float.valueOf(values[1]);
				if (value != -1) {
					// For example, 3725 s gives 1 h; 125 s remain, giving 2 min and 5 s, shown as
					// 01:02:05.
					int hour = (int)(value / 3600);
					int min = (int)((value % 3600) / 60);
					int sec = (int)((value % 3600) % 60);
					durationView.setText(String.format("%02d:%02d:%02d", hour, min, sec));
				}
				else durationView.setText("--");
				
				value = Float.valueOf(values[2]);
				if (value != -1)
				{
					if( useUsUnits || useImperialUnits ) {
						distanceView.setText(String.format("%.1f miles", UnitConverter.metersToMiles(value)));
					} else {
						// For example, 12345 m shows as 12.3 km.
						distanceView.setText(String.format("%.1f km", value / 1000.0f));
					}
					
				}
				else distanceView.setText("--");
				
				value = Float.valueOf(values[3]);
				if (value != -1) 
				{
					// m/s becomes km/h, so 25 m/s is 90 km/h.
					value = (float) (value * 3.6);
					if( useUsUnits || useImperialUnits ) {
						 maxSpeedView.setText(String.format("%.0f mph", UnitConverter.kilometersToMiles(value)));
					} else {
						 maxSpeedView.setText(String.format("%.0f km/h", value));
					}
				}
				else maxSpeedView.setText("--");
				
				value = Float.valueOf(values[4]);
				if (value != -1) 
				{
					value = (float) (value * 3.6);
					if( useUsUnits || useImperialUnits ) {
						averageSpeedView.setText(String.format("%.0f mph", UnitConverter.kilometersToMiles(value)));
					} else {
						averageSpeedView.setText(String.format("%.0f km/h", value));
					}
				}
				else averageSpeedView.setText("--");

				value = Float.valueOf(values[5]);
				if (value != -1) 
				{
					if( useUsUnits ) {
						fuelConsumptionView.setText(String.format("%.2f gal",  UnitConverter.millilitersToGallons(value)));
					} else if( useImperialUnits ) {
						fuelConsumptionView.setText(String.format("%.2f gal",  UnitConverter.millilitersToUkGallons(value)));
					} else {
						// In metric, a value under one litre shows as whole cc, for example 850
						// cc, while 1500 mL shows as 1.50 L.
						if (value < 1000)
							fuelConsumptionView.setText(String.format("%.0f cc", value));
						else
							fuelConsumptionView.setText(String.format("%.2f L", value / 1000.0f));
					}
				}
				else fuelConsumptionView.setText("--");

				value = Float.valueOf(values[6]);
				if (value != -1) 
				{
					if( useUsUnits ) {
						fuelEconomyView.setText(String.format("%2.1f mpg", UnitConverter.kilometersPerLiterToMilesPerGallon(value)));
					} else if( useImperialUnits ) {
						fuelEconomyView.setText(String.format("%2.1f mpg", UnitConverter.kilometersPerLiterToMilesPerGallonUk(value)));
					} else {
						fuelEconomyView.setText(String.format("%2.1f km/L", value));
					}
				}
				else fuelEconomyView.setText("--");

				// Known states map to localized text, and any other value is shown as written.
				String dtc = values[7];
				// The color is reset on each call, so red from an earlier file does not carry
				// over.
				diagnosticsView.setTextColor(Color.LTGRAY);
				if (dtc.equals("error")) {
					diagnosticsView.setTextColor(Color.RED);
					dtc = getResources().getString(R.string.trouble_codes_exist);
				} else if (dtc.equals("true")) {
					dtc = getResources().getString(R.string.trouble_codes_not_exist);
				} else if(dtc.equals("false")) {
					dtc = getResources().getString(R.string.trouble_codes_not_connect);
				}
				diagnosticsView.setText(dtc);
				
			} catch (Exception e) {
				CarooLog.error("TRIP", "failed to parse trip file...", e);
			}					
		}
	}
	
	private void showDirectory(File dir, int pos) {
		files = StorageUtils.listTripFiles(dir);
		
		// The panel is hidden at the root; in a folder it is shown only when there are files.
		if (isRootDirectory(dir)) {
			tripContent.setVisibility(View.INVISIBLE);
			atRoot = true;
		} else {
			tripContent.setVisibility(files.isEmpty() ? View.INVISIBLE : View.VISIBLE);
			atRoot = false;
		}
		
		adapter = new LogListAdapter(this, R.layout.log_item, R.id.file_name, files);
		if (atRoot) {
			adapter.setIconResource(R.drawable.log_folder);
		} else {
			adapter.setIconResource(logIconResId);
			if (!files.isEmpty()) {
				// The entry at pos is displayed, so pos must lie within the new list.
				showTripFile((File)files.get(pos));
			}
		}
		setListAdapter(adapter);		
		// Selection and scroll are applied after the new adapter is set.
		adapter.setSelectedPosition(pos);
		getListView().smoothScrollToPosition(pos);
	}
	
	private boolean isRootDirectory(File dir) {
		return rootDir.equals(dir);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// info.position indexes files as currently shown.
		File file = (File)files.get(info.position);
		
		switch (item.getItemId()) {
		case 1:
			// Deleting an entry selects the one above it, or 0 for the first entry, so deleting
			// item 3 selects item 2.
			int target = (info.position - 1) < 0 ? 0 : (info.position - 1);
			StorageUtils.deleteRecursively(file);
			showDirectory(file.getParentFile(), target);
			return true;
			
		case 2:
			// Delete-all at the root empties the root but keeps it; inside a folder it removes the
			// whole folder and shows the folder's parent.
			if (isRootDirectory(file.getParentFile())) {
				StorageUtils.deleteContents(file.getParentFile());
				showDirectory(rootDir, 0);
			} else {
				StorageUtils.deleteRecursively(file.getParentFile());
				showDirectory(file.getParentFile().getParentFile(), 0);
			}
			return true;
		}
		
		return super.onContextItemSelected(item);
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trip_file_list);
		tripContent = (ViewGroup)findViewById(R.id.trip_content);
		timeView = (TextView)findViewById(R.id.time);
		durationView = (TextView)findViewById(R.id.duration);
		distanceView = (TextView)findViewById(R.id.distance);
		maxSpeedView = (TextView)findViewById(R.id.max_speed);
		averageSpeedView = (TextView)findViewById(R.id.average_speed);
		fuelConsumptionView = (TextView)findViewById(R.id.fuel_consumption);
		fuelEconomyView = (TextView)findViewById(R.id.fuel_economy);
		diagnosticsView = (TextView)findViewById(R.id.diagnostics);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Any value other than us or imperial, including the meter default, keeps metric units.
        String units = preferences.getString("settings_units", "meter");
        if(units.equals("us")) {
        	useUsUnits = true;
        } else if( units.equals("imperial")) {
        	useImperialUnits = true;
        }
		
		// List rows get the context menu built below, with item ids 1 and 2 handled in
		// onContextItemSelected.
		registerForContextMenu(getListView());
		showDirectory(rootDir, 0);	
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// The long-pressed row is highlighted before the menu opens.
		adapter.setSelectedPosition(info.position);
		menu.setHeaderTitle(getString(R.string.playlist_title_trip));
		menu.add(0, 1, Menu.NONE, getString(R.string.playlist_delete));
		menu.add(0, 2, Menu.NONE, getString(R.string.playlist_delete_all));
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Folders open at position 0; files are selected and fill the panel.
		File file = (File)files.get(position);
		if (file != null) {
			if (file.isDirectory())
				showDirectory(file, 0);
			else {
				adapter.setSelectedPosition(position);
				showTripFile(file);				
			}
		}
	}

}
