/*
 * Forwards each motion detection to the controller's onSensorEvent and logs the wall-clock time;
 * the controller decides whether to ignore the event.
 */
package com.torvivio.lib.bumblebee;

import com.torvivio.lib.logging.Logger;
import com.torvivio.lib.motion.MotionListener;

import java.util.Calendar;

class SensorListener implements MotionListener {
	final BlackboxController controller;
	
	SensorListener(BlackboxController controller) {
		this.controller = controller;
	}
	
	@Override
	public void onMotionDetected() {
		Logger.debug(controller.tag, "# Sensor event detected! : " + Calendar.getInstance().getTime());
		controller.onSensorEvent();
	}
}
