// Device stand-in: the phone the blackbox runs on (encoder, back camera, accelerometer, free space on the storage root) for Robolectric runs.
package com.torvivio.standin;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

public final class StandInDevice {
	/** Needs the shadows ShadowAvcEncoder, ShadowPreviewCamera and ShadowSleepingSystemClock. */
	public static Sensor install(Context context, File storageRoot, int freeMb) {
		ShadowAvcEncoder.install();
		ShadowPreviewCamera.install();
		int blocks = freeMb * (1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(storageRoot, blocks * 2, blocks, blocks);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		((ShadowSensorManager) Shadow.extract(context.getSystemService(Context.SENSOR_SERVICE))).addSensor(accelerometer);
		return accelerometer;
	}
}
