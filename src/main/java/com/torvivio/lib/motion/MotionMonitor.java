/*
 * Turns accelerometer readings into motion callbacks. start resets the ShakeFilter and registers
 * this object for accelerometer events at the UI delay rate, and stop unregisters it. Each
 * onSensorChanged passes the event to the filter and, when the filter says it is not still, calls
 * onMotionDetected on every registered listener. Add, remove and dispatch all lock the listener
 * list, so they do not overlap.
 */
package com.torvivio.lib.motion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;

public class MotionMonitor implements SensorEventListener {
    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private final ShakeFilter filter;
    private final ArrayList listeners;
    
    public MotionMonitor(Context context) {
    	sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    	accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    	filter = new ShakeFilter();
    	listeners = new ArrayList();
    }
    
    public void start() {
    	// Resetting first makes the first reading after a restart a new baseline rather than a
    	// jump from stale values.
    	filter.reset();
    	sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }
    
    public void stop() {
    	sensorManager.unregisterListener(this);
    }
    
    public void setSensitivity(int sensitivity) {
    	if (filter != null) {
    		filter.setSensitivity(sensitivity);
    	}
    }
    
    public void addListener(MotionListener listener) {
    	synchronized (listeners) {
    		listeners.add(listener);
    	}
    }
    
    public void removeListener(MotionListener listener) {
    	synchronized (listeners) {
    		listeners.remove(listener);
    	}
    }
    
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (filter.isStill(event)) return;
		synchronized (listeners) {
			for (Object object : listeners) {
				final MotionListener listener = (MotionListener) object;
				listener.onMotionDetected();
			}
		}
	}
}
