package com.torvivio.optimus.obdii.io;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.torvivio.caroo.prefs.PersistentPrefs;
import com.torvivio.standin.Elm327StandIn;
import com.torvivio.standin.StandInDevice;
import com.torvivio.standin.VonAdapterStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ObdReaderServiceTest {
	private final Application app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
	private Thread standIn;
	private ObdReaderService service;

	/** Binds the service as the screens do and connects to the paired adapter. */
	private void connect(String name) throws Exception {
		// The binder from the Robolectric-built service is registered with the shadow application,
		// so bindService hands that same binder to the connection.
		ObdReaderService created = Robolectric.buildService(ObdReaderService.class).create().get();
		IBinder binder = created.onBind(new Intent(app, ObdReaderService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ObdReaderService.class), binder);
		ObdServiceConnection connection = new ObdServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder b) {
				setBinder(b);
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		};
		app.bindService(new Intent(app, ObdReaderService.class), connection, Context.BIND_AUTO_CREATE);
		// onServiceConnected is queued on the main looper, so it has to be run before getService
		// can return the service.
		shadowOf(Looper.getMainLooper()).idle();
		service = connection.getService();
		assertTrue(service.startService());
		// the adapter chosen is the bonded one of the OBD class, saved for next time
		assertEquals(name, PreferenceManager.getDefaultSharedPreferences(app).getString("bluetooth_list_preference_name", null));
	}

	/**
	 * Tries up to 400 times, advancing the main looper by 50 ms and sleeping 50 ms of real time on
	 * each try, so about 20 s at most. It returns as soon as the key has a non-null value, and
	 * otherwise fails with the current data and the broadcasts.
	 */
	private Map waitFor(String key) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Map map = service.getSensorData();
			if (map != null && map.get(key) != null)
				return map;
			Thread.sleep(50);
		}
		// fail throws, so the return below is never reached.
		fail("no " + key + " in " + service.getSensorData() + ", broadcasts " + broadcasts());
		return null;
	}

	private List<String> broadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			actions.add(i.getAction());
		return actions;
	}

	/** Waits (up to 15 s) until the worker has ended and said so. */
	private boolean finished() throws InterruptedException {
		// 300 tries of 50 ms make the 15 s limit.
		for (int i = 0; i < 300 && !broadcasts().contains("obd service finished"); i++)
			Thread.sleep(50);
		return broadcasts().contains("obd service finished");
	}

	@After
	public void tearDown() throws InterruptedException {
		if (standIn != null)
			standIn.interrupt();
		if (service != null) {
			service.stopService();
			finished();
		}
	}

	@Test
	public void elm327GivesSpeedMilAndTroubleCodes() throws Exception {
		// Clears bonded devices left by an earlier test, so the only paired adapter is the one
		// paired here.
		ShadowBluetoothDevice.reset();
		Elm327StandIn elm = new Elm327StandIn(StandInDevice.pairObdAdapter(app, "OBDII"));
		standIn = elm;
		elm.start();
		connect("OBDII");
		waitFor("MAF");
		// The ELM327 adapter gives type 0; the von test expects type 1.
		assertEquals(0, service.getObdType());
		service.startPolling();
		service.setPollMode(3);
		// Polling is started before this wait. The values that follow match the decodings in
		// ObdCommandRulesTest: 1726 rpm is (256 * 0x1A + 0xF8) / 4, and "12 " is a run time with
		// an empty unit after it.
		Map map = waitFor("Trouble Codes");
		assertEquals("60 km/h", map.get("Vehicle Speed"));
		assertEquals("on", map.get("MIL Status"));
		assertEquals("P0133\nU0123\n", map.get("Trouble Codes"));
		assertEquals("1726", map.get("Engine RPM"));
		assertEquals("12 ", map.get("Time run with MIL on"));
		assertEquals("41 00 BE 3F A8 13", map.get("PIDs supported[01 - 20]"));
		// Average Fuel Economy can arrive later than the other values, so it has a wait of its
		// own.
		assertNotNull(waitFor("Average Fuel Economy"));

		List<String> actions = broadcasts();
		assertTrue(actions.contains("obd service started"));
		assertTrue(actions.contains("com.torvivio.optimus.OBDSTATUS"));
		assertTrue(actions.contains("com.torvivio.optimus.OBD_KEYON_STATUS"));
		assertTrue(service.isConnected());

		// the link goes: disconnected, then the "finished" broadcast the main menu reconnects on
		elm.interrupt();
		assertTrue(finished());
		assertFalse(service.isConnected());
	}

	@Test
	public void vonGivesSensorValuesAndVehicleInfo() throws Exception {
		ShadowBluetoothDevice.reset();
		// the shortest update period, so the von thread's several rounds take little time
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("update_period_preference", "0").commit();
		VonAdapterStandIn von = new VonAdapterStandIn(StandInDevice.pairObdAdapter(app, "von OBD"));
		von.codes = new short[] { 0x0301, 0x0420, 0x0A1F }; // a code with hex letters, read at its own offset
		standIn = von;
		von.start();
		connect("von OBD");
		// Waits up to 5 s (100 × 50 ms) for the link before checking the adapter type.
		for (int i = 0; i < 100 && !service.isConnected(); i++)
			Thread.sleep(50);
		assertEquals(1, service.getObdType());
		// as the main menu does on OBDSTATUS, then the main function's polling
		service.onConnected();
		service.requestVehicleInfo();
		service.reloadSettings();
		service.startPolling();
		// The second wait is for a later key, so the map it returns holds that key as well as the
		// trouble codes.
		Map map = waitFor("Trouble Codes");
		map = waitFor("00000C00 Engine RPM");
		assertEquals("1726", map.get("Engine RPM"));
		assertEquals("60", map.get("Vehicle Speed"));
		assertEquals("90", map.get("Coolant Temp"));
		assertEquals("on", map.get("MIL Status"));
		assertEquals("P0301\nP0420\nP0A1F\n", map.get("Trouble Codes"));
		// Instant Fuel Economy has a wait of its own and is shown with one decimal.
		assertEquals("12.6", waitFor("Instant Fuel Economy").get("Instant Fuel Economy"));

		List<String> actions = broadcasts();
		assertTrue(actions.contains("get von vehicleinfo finished"));
		assertTrue(actions.contains("set von vehicleinfo finished"));
		assertTrue(actions.contains("com.torvivio.optimus.OBD_KEYON_STATUS"));
		// A new PersistentPrefs reads back the vehicle info that the service stored during the von
		// exchange.
		PersistentPrefs prefs = new PersistentPrefs(app);
		assertEquals(6, prefs.getCylinderCount());
		assertEquals(120, prefs.getOverSpeedLimit());
		assertEquals(1, prefs.getFuelType());
		assertEquals(2.0, prefs.getEngineDisplacement(), 1e-9);
		assertEquals(720f, prefs.getObdTotalTime(), 0.01f); // trip time, seconds
	}
}
