// Device stand-in: the phone the blackbox runs on (encoders, back camera, microphone, accelerometer, free space on the storage root) for Robolectric runs.
package com.torvivio.standin;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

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
}
