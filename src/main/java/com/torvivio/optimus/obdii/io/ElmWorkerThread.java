/*
 * The thread owns the RFCOMM socket for its whole run. It connects, sends the setup strings, marks
 * the service connected and seeds the accumulated fields, then polls while monitoring is true
 * until cancel(). Each command runs as its own thread on the socket streams and writes into
 * dataMap, which is guarded by synchronizing on it; getSensorData hands out copies. Any exception
 * ends the run, and the finally block marks the service disconnected and closes the socket. The
 * class implements EngineSpec so the commands can read displacement and efficiency.
 */
package com.torvivio.optimus.obdii.io;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.torvivio.caroo.util.CarooLog;
import com.torvivio.optimus.obdii.pid.EngineRpmCommand;
import com.torvivio.optimus.obdii.pid.EngineSpec;
import com.torvivio.optimus.obdii.pid.ObdParameter;
import com.torvivio.optimus.obdii.pid.RawCommand;
import com.torvivio.optimus.obdii.pid.FuelEconomyCommand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Talks to an ELM327 adapter: connects over SPP, sets it up, then polls the commands of the
 * service's current mode (1 basic, 2 with the advanced ones, 3 with the trouble codes as well)
 * and keeps their description -> formatted result.
 */
public class ElmWorkerThread extends Thread implements EngineSpec {
	private static final String TAG = "ElmWorkerThread";

	/**
	 * The well-known Serial Port Profile UUID.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/** Reset, echo off, linefeeds off, headers off, automatic protocol, then a first search. */
	private static final String[] INIT = { "atz", "ate0", "atl0", "ath0", "atsp0", "0100" };

	private final Context context;
	private final BluetoothDevice device;
	private final ObdReaderService service;
	private final int updatePeriod;
	private final boolean imperial;
	/**
	 * Raw list of ObdParameter prototypes, cast one by one in poll.
	 */
	private final ArrayList commands;
	private final Map<String, String> dataMap = new HashMap<String, String>();

	private double engineDisplacement;
	private double volumetricEfficiency;
	/**
	 * Set from another thread; while it is false the loop only sleeps.
	 */
	private volatile boolean monitoring = false;
	/**
	 * cancel also interrupts, so a sleep or join wakes with InterruptedException instead of
	 * waiting out the period.
	 */
	private volatile boolean cancelled = false;
	private boolean engineRunning = false;
	private BluetoothSocket socket = null;

	public ElmWorkerThread(Context context, BluetoothDevice device, ObdReaderService service,
			int updatePeriod, double engineDisplacement, double volumetricEfficiency, boolean imperial, ArrayList commands) {
		super("ElmWorkerThread");
		this.context = context;
		this.device = device;
		this.service = service;
		this.updatePeriod = updatePeriod;
		this.engineDisplacement = engineDisplacement;
		this.volumetricEfficiency = volumetricEfficiency;
		this.imperial = imperial;
		this.commands = commands;
	}

	/** Engine displacement in litres. */
	public void setEngineDisplacement(double scale) {
		engineDisplacement = scale;
	}

	/** Volumetric efficiency. */
	public void setVolumetricEfficiency(double scale) {
		volumetricEfficiency = scale;
	}

	public double getEngineDisplacement() {
		return engineDisplacement;
	}

	public double getVolumetricEfficiency() {
		return volumetricEfficiency;
	}

	public void setMonitoring(boolean monitoring) {
		this.monitoring = monitoring;
	}

	public void cancel() {
		cancelled = true;
		interrupt();
	}

	public Map getSensorData() {
		synchronized (dataMap) {
			// Copied under the lock, so callers can iterate while the worker keeps writing.
			return new HashMap<String, String>(dataMap);
		}
	}

	@Override
	public void run() {
		try {
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			// Blocks until connected; a failure throws and ends the run through catch and finally.
			socket.connect();
			for (String at : INIT) {
				send(new RawCommand(at, at, "", "", null));
			}
			// Set only after every setup string has been sent without an IOException.
			service.setConnected(true);

			synchronized (dataMap) {
				// Seeded so readers see these keys before the first poll.
				dataMap.put("MAF", "UNKNOWN");
				dataMap.put("Accumulated Run Time", "0");
				dataMap.put("Accumulated Distance", "0.0");
				dataMap.put("Accumulated Fuel Consumption", "0");
			}
			FuelEconomyCommand.resetLastReceivedTime();

			while (!cancelled) {
				// Read before polling, so the wait below can detect a change of mode.
				int mode = service.getPollMode();
				if (monitoring) {
					poll();
				}
				// the period in short steps, so a new mode (the diag button's 3) is polled at once
				for (long end = System.currentTimeMillis() + updatePeriod; System.currentTimeMillis() < end
						&& mode == service.getPollMode();) {
					Thread.sleep(50);
				}
			}
		} catch (Exception e) {
			// The interrupt from cancel also ends here, logged like any other failure.
			CarooLog.info(TAG, "ELM327 link ended: " + e);
		} finally {
			service.setConnected(false);
			try {
				if (socket != null)
					socket.close();
			} catch (IOException e) {
			}
		}
	}

	private void poll() throws Exception {
		int mode = service.getPollMode();
		for (Object o : commands) {
			ObdParameter command = (ObdParameter) o;
			String group = command.getGroup();
			// Basic is always polled, Advanced from mode 2 on, DTC only in mode 3; in mode 2, for
			// example, Basic and Advanced run.
			if (!"Basic".equals(group) && !("Advanced".equals(group) && mode >= 2)
					&& !("DTC".equals(group) && mode == 3))
				continue;
			// a Thread runs once, so each poll runs a copy
			ObdParameter cmd = command.getClass().getConstructor(command.getClass())
					.newInstance(command);
			send(cmd);
			String value;
			try {
				// A result that fails to parse is stored as "NODATA".
				value = cmd.formatResult();
			} catch (Exception e) {
				value = "NODATA";
			}
			synchronized (dataMap) {
				// Keyed by description, so a later command with the same description overwrites an
				// earlier one.
				dataMap.put(cmd.getDesc(), value);
			}
			// A nonzero RPM counts as the engine running; a "NODATA" reading leaves the state
			// unchanged.
			if (cmd instanceof EngineRpmCommand && !"NODATA".equals(value)) {
				setEngineRunning(((EngineRpmCommand) cmd).getInt() != 0);
			}
		}
		// fuel economy and the accumulated run time, distance and fuel
		send(new FuelEconomyCommand());
		synchronized (dataMap) {
			// Milliseconds at the end of this poll.
			dataMap.put("Obs Time", Long.toString(System.currentTimeMillis()));
		}
	}

	private void send(ObdParameter cmd) throws IOException, InterruptedException {
		cmd.setInputStream(socket.getInputStream());
		cmd.setOutputStream(socket.getOutputStream());
		cmd.setContext(context);
		cmd.setDataMap(dataMap);
		cmd.setEngineSpec(this);
		cmd.setImperial(imperial);
		cmd.start();
		// join waits for each command, so commands never overlap on the socket.
		cmd.join();
		// Only an IOException ends the run; other errors are left for formatResult.
		if (cmd.getError() instanceof IOException)
			throw (IOException) cmd.getError();
	}

	private void setEngineRunning(boolean running) {
		// The service hears only of changes, once per transition.
		if (engineRunning != running) {
			service.sendKeyOnStatus(running);
			engineRunning = running;
		}
	}
}
