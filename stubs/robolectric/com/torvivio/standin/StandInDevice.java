// Device stand-in: the phone the blackbox runs on (encoders, back camera, microphone, accelerometer, free space on the storage root) for Robolectric runs.
package com.torvivio.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Parcel;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

public final class StandInDevice {
	/** Needs the shadows ShadowAvcEncoder, ShadowPreviewCamera and ShadowSleepingSystemClock. */
	public static Sensor install(Context context, File storageRoot, int freeMb) {
		ShadowAvcEncoder.install();
		ShadowPreviewCamera.install();
		// AMR-NB 12.2 kbit/s: each 20 ms of PCM (320 bytes) in gives one 32-byte frame out
		ShadowMediaCodec.addEncoder("audio/3gpp", new ShadowMediaCodec.CodecConfig(320, 64, (in, out) -> {
			out.put((byte) 0x3c);
			out.put(new byte[31]);
		}));
		// the microphone delivers 16-bit mono PCM in real time
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					// This sleeps size/16 ms, which is real time only for 8 kHz 16-bit mono,
					// whatever rate was set. The bytes are left untouched, unlike a microphone,
					// which fills them.
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
		int blocks = freeMb * (1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(storageRoot, blocks * 2, blocks, blocks);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		((ShadowSensorManager) Shadow.extract(context.getSystemService(Context.SENSOR_SERVICE))).addSensor(accelerometer);
		return accelerometer;
	}

	/**
	 * Bluetooth on with one bonded OBD adapter (uncategorized device class 0x1F00) of the given name;
	 * returns its SPP socket, on whose far end an adapter stand-in answers.
	 */
	public static BluetoothSocket pairObdAdapter(Application app, String name) throws IOException {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName(name);
		Parcel uncategorized = Parcel.obtain();
		uncategorized.writeInt(0x1F00);
		uncategorized.setDataPosition(0);
		shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(uncategorized));
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}
}
