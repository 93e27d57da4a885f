/*
 * Runs as a bound Android service that picks a paired OBD-II Bluetooth adapter, starts one of two
 * worker thread types for it, and passes polling, sensor-data and vehicle requests to whichever
 * worker is current. startService reads the chosen device from shared preferences, or else saves
 * the first bonded device that passes isObdDevice. It then loads the engine settings and the
 * command list and starts a ConnectThread, while runWorker builds the worker from those same
 * fields and blocks until it ends. obdType, set from the device name, decides which of elmThread
 * and vonThread the later calls use, and connection and key-on state leave the service as
 * broadcasts.
 */
package com.torvivio.optimus.obdii.io;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.torvivio.caroo.activity.SettingsActivity;
import com.torvivio.caroo.util.CarooLog;
import com.torvivio.optimus.obdii.pids.PidCommands;
import com.torvivio.skids.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ObdReaderService extends Service {
	private static final String TAG = "ObdReaderService";

	/**
	 * The standard Serial Port Profile UUID that serial Bluetooth adapters expose over RFCOMM.
	 */
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public BluetoothSocket socket = null;

	/**
	 * runWorker creates only the one of these two that matches obdType, and sets both back to null
	 * when the worker ends.
	 */
	ElmWorkerThread elmThread = null;
	ObdBluetoothThread vonThread = null;

	private final IBinder binder = new LocalBinder(this);

	private Context context = null;

	private boolean connected = false;

	boolean monitoring = false;

	/**
	 * When true, startService returns true at once, without reading preferences or starting a
	 * connection.
	 */
	boolean workerStarted = false;

	public int reconnectAttempts = 0;

	public int errorCount = 0;

	private int pollMode = 1;

	private Thread connectThread;

	private BluetoothDevice device = null;

	private int updatePeriod = 0;

	private double volumetricEfficiency = 0.0;

	private double engineDisplacement = 0.0;

	private boolean imperialUnits = false;

	private ArrayList commands = null;

	/**
	 * 0 selects ElmWorkerThread and 1 selects ObdBluetoothThread; startService sets it before the
	 * connection starts, and the start, stop, polling and data calls branch on it.
	 */
	int obdType = 0;

	/** If true, a disconnect was requested */
	boolean stopRequested;

	private boolean enablePending;

	private final BroadcastReceiver aclReceiver = new AclStateReceiver(this);
	
	private BroadcastReceiver adapterStateReceiver = new AdapterStateReceiver(this);

	/**
	 * A device that reports no Bluetooth class is never treated as an adapter.
	 */
	public static boolean isObdDevice(BluetoothDevice device) {
		// Devices whose major class is "uncategorized" are treated as OBD adapters
		return device.getBluetoothClass() != null
				&& device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED;
	}

	/**
	 * Blocks the calling thread from start to join, so it lasts exactly as long as the worker; the
	 * worker gets its settings through both the constructor and the setters, all from fields that
	 * startService filled. Any exception, interruption included, ends the method without
	 * rethrowing, and finally nulls both worker references so isRunning, startService and the
	 * polling calls see no worker afterwards.
	 */
	final void runWorker() {
		try {
			if (obdType == 0) {
				elmThread = new ElmWorkerThread(this.context, device,
						this, updatePeriod, engineDisplacement, volumetricEfficiency,
						imperialUnits, commands);
				elmThread.setEngineDisplacement(engineDisplacement);
				elmThread.setVolumetricEfficiency(volumetricEfficiency);

				CarooLog.info(TAG, "WorkerThread Before start");
				// Discovery is cancelled before the worker connects because an active scan slows
				// Bluetooth connections.
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
				elmThread.start();
				CarooLog.info(TAG, "WorkerThread After start");
				CarooLog.info(TAG, "WorkerThread Before join");
				elmThread.join();
				CarooLog.info(TAG, "WorkerThread After join");
			} else if (1 == obdType) {
				vonThread = new ObdBluetoothThread(this.context, device,
						this, updatePeriod, engineDisplacement, volumetricEfficiency,
						imperialUnits, commands);
				vonThread.setEngineDisplacement(engineDisplacement);
				vonThread.setVolumetricEfficiency(volumetricEfficiency);

				CarooLog.info(TAG, "WorkerThread Before start");
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
				vonThread.start();
				CarooLog.info(TAG, "WorkerThread After start");
				CarooLog.info(TAG, "WorkerThread Before join");
				vonThread.join();
				CarooLog.info(TAG, "WorkerThread After join");
			}
		} catch (InterruptedException e) {
		} catch (Exception e) {
		} finally {
			elmThread = null;
			vonThread = null;
		}
	}

	/**
	 * Turns the adapter on only when it is off; enable() only begins the change, and the adapter
	 * reaches the on state later.
	 */
	final synchronized void enableBluetooth() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (!adapter.isEnabled()) {
			adapter.enable();
			enablePending = false;
		}
	}

	final synchronized boolean isEnablePending() {
		return enablePending;
	}

	public void setPollMode(int pollMode) {
		this.pollMode = pollMode;
	}

	public void onMessage(String id, String message, int duration) {
	};

	/**
	 * Stores the flag and broadcasts it under the extra "obd connected" on every call, even when
	 * the value has not changed.
	 */
	public void setConnected(boolean setting) {
		connected = setting;
		Intent intent = new Intent("com.torvivio.optimus.OBDSTATUS");
		Bundle b = new Bundle();
		b.putBoolean("obd connected", setting);
		intent.putExtras(b);
		getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * Only elmThread is checked, so this returns false while a vonThread is running.
	 */
	public boolean isRunning() {
		if (elmThread == null)
			return false;
		else
			return elmThread.isAlive();
	}

	public void sendKeyOnStatus(boolean keyOnStatus) {
		Intent intent = new Intent("com.torvivio.optimus.OBD_KEYON_STATUS");
		Bundle b = new Bundle();
		b.putBoolean("keyon status", keyOnStatus);
		intent.putExtras(b);
		getApplicationContext().sendBroadcast(intent);
	}

	public boolean startService() {
		CarooLog.info(TAG, "startService startedWorkerThread:" + workerStarted);

		if (workerStarted) {
			return true;
		}

		// A connection attempt already under way is flagged to stop and interrupted before a new
		// one is set up.
		if (connectThread != null) {
			stopRequested = true;
			if (connectThread.isAlive())
				connectThread.interrupt();
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String devString = prefs.getString("bluetooth_list_preference", null);
		String devName = prefs.getString("bluetooth_list_preference_name", null);
		CarooLog.info(TAG, "devName" + devName);
		CarooLog.info(TAG, "devString" + devString);
		final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter == null) {
			Toast.makeText(this, "This device does not support bluetooth",
					Toast.LENGTH_LONG).show();
			return false;
		}

		// With no saved address, the first bonded device that passes isObdDevice is chosen; a
		// bonded device with an audio class is skipped, while an uncategorized one is taken and
		// saved, so later calls skip this search.
		if (devString == null || "".equals(devString)) {
			Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
			if (pairedDevices == null) {
				CarooLog.debug(TAG, "pairedDevices null");
				Toast.makeText(this, getString(R.string.msg_no_obd_selected),
						Toast.LENGTH_LONG).show();
				return false;
			}
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice dev : pairedDevices) {
					CarooLog.debug(TAG, "DEVNAME:" + dev.getName() + ",DEVADDR:"
							+ dev.getAddress());
					if (isObdDevice(dev)) {
						devName = dev.getName();
						devString = dev.getAddress();
						break;
					}
				}
			}

			// When nothing suitable is bonded, an "obd not found" broadcast goes out and the
			// method returns false without starting a thread.
			if (devString == null || "".equals(devString)) {
				getApplicationContext().sendBroadcast(new Intent("obd not found"));
				Toast.makeText(this, getString(R.string.msg_no_obd_selected),
						Toast.LENGTH_SHORT).show();
				return false;
			} else {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("bluetooth_list_preference", devString);
				editor.putString("bluetooth_list_preference_name", devName);
				editor.commit();
			}
		}

		// These preference values feed the worker's update period and engine settings exactly as this
		// code assigns them.
		updatePeriod = SettingsActivity.getUpdatePeriod(prefs);
		volumetricEfficiency = SettingsActivity.getVolumetricEfficiency(prefs);
		engineDisplacement = SettingsActivity.getEngineDisplacement(prefs);
		imperialUnits = prefs.getBoolean("imperial_units_preference", false);

		commands = PidCommands.createCommands();

		// devString is the saved or found hardware address, which getRemoteDevice turns into a
		// device object without connecting.
		device = btAdapter.getRemoteDevice(devString);
		// A name containing "von" selects ObdBluetoothThread (type 1); any other name, or none,
		// selects ElmWorkerThread (type 0).
		if (devName != null && devName.contains("von"))
			obdType = 1;
		else
			obdType = 0;
		
		CarooLog.info(TAG,"devName:"+devName+", obdtype:"+obdType);
		// A live worker of the chosen type is kept and true is returned, so no second
		// ConnectThread is started.
		if(obdType == 0)
		{
			if (elmThread != null) {
				if (elmThread.isAlive()) {
					return true;
				}
			}
		}
		else if( obdType == 1)
		{
			if (vonThread != null) {
				if (vonThread.isAlive()) {
					return true;
				}
			}
		}
		
		connectThread = new ConnectThread(this);
		connectThread.start();

		return true;
	}

	/**
	 * Sets stopRequested first, then tells the current worker to end, and interrupts and drops any
	 * connect attempt; it returns true even when nothing was running.
	 */
	public boolean stopService() {
		CarooLog.info(TAG, "stopService");
		stopRequested = true;
		if(obdType == 0)
		{
			if (elmThread != null) {
				elmThread.setMonitoring(true);
				elmThread.cancel();
			}
		}
		else if(obdType == 1)
		{
			if(vonThread != null)
				vonThread.close();
		}

		if (connectThread != null) {
			if (connectThread.isAlive()) {
				connectThread.interrupt();
			}
			connectThread = null;
		}
		return true;
	}

	/**
	 * Returns false when no worker of the current type exists, and monitoring changes only when a
	 * worker took the call.
	 */
	public boolean startPolling() {
		if(obdType == 0)
		{
			if (elmThread == null)
				return false;
			else
				elmThread.setMonitoring(true);
		}
		else if( obdType == 1)
		{
			if(vonThread == null)
				return false;
			else
			{
				vonThread.startPolling();
				// Message 1 is posted only for the von worker; stopPolling removes it, so a
				// message 1 still queued is dropped once polling stops.
				handler.sendEmptyMessage(1);
			}
		}

		monitoring = true;
		return true;
	}

	public boolean stopPolling() {
		if(obdType == 0)
		{
			if (elmThread == null)
				return false;
			else
				elmThread.setMonitoring(false);
		}
		else if( obdType == 1)
		{
			if(vonThread == null)
				return false;
			else
			{
				handler.removeMessages(1);
				vonThread.stopPolling();
			}
		}

		monitoring = false;
		return true;
	}

	public boolean isConnected() {
		return connected;
	}

	public int getPollMode() {
		return pollMode;
	}

	/**
	 * Returns the ELM worker's sensor map or the von worker's snapshot, or null when no worker of
	 * the current type exists, so callers must handle null.
	 */
	public Map getSensorData() {
		if(obdType == 0)
		{
			if (elmThread != null) {
				return elmThread.getSensorData();
			}
		}
		else if( obdType == 1)
		{
			if(vonThread != null)
				return vonThread.getSnapshot();
		}
		return null;
	}
	
	public int getObdType()
	{
		return obdType;
	}
	
	public boolean requestFirstPid()
	{
		// Returns false and sends nothing when there is no von worker or it has closed; the second
		// and third requests below use the same check.
		if (vonThread == null||vonThread.closed) {
			return false;
		}
		vonThread.requestFirstPid();
		return true;
	}
	public boolean requestSecondPid()
	{
		if (vonThread == null||vonThread.closed) {
			return false;
		}
		vonThread.requestSecondPid();
		return true;
	}
	
	public boolean requestThirdPid()
	{
		if (vonThread == null||vonThread.closed) {
			return false;
		}
		vonThread.requestThirdPid();
		return true;
	}
	
	/**
	 * The von adapter only: a new trip (its trip data and sensor list are requested again).
	 */
	public void onConnected() {
		if (vonThread != null)
			vonThread.resetAccumulated();
	}

	/**
	 * The von adapter only: asks for the vehicle settings it holds (answered by handler message 3).
	 */
	public void requestVehicleInfo() {
		if (vonThread != null)
			vonThread.requestVehicleInfo();
	}

	/**
	 * The von adapter only: writes the vehicle settings to it (answered by handler message 4).
	 */
	public void reloadSettings() {
		if (vonThread != null)
			vonThread.sendStatusFrame();
	}

	/**
	 * Drops the link; the "obd service finished" broadcast makes the caller connect again.
	 */
	public void restartConnection() {
		stopService();
		startService();
	}

	@Override
	public IBinder onBind(Intent intent) {
		CarooLog.info(TAG, "onBind");
		return binder;
	}

	/**
	 * Receivers registered here are unregistered in onDestroy, and the two must stay paired, since
	 * unregistering a receiver that was never registered throws.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		CarooLog.info(TAG, "onCreate");
		context = getApplicationContext();

		// Register broadcast receivers for various events
		IntentFilter filter = new IntentFilter(
				BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		registerReceiver(aclReceiver, filter);

		filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(adapterStateReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CarooLog.info(TAG, "onDestroy");
		// Receivers go first, then stopService ends any worker and connect attempt.
		unregisterReceiver(aclReceiver);
		unregisterReceiver(adapterStateReceiver);
		stopService();
	}

	/**
	 * Created along with the service, so it exists before startPolling posts message 1 to it.
	 */
	public final Handler handler = new ObdHandler(this);
}
