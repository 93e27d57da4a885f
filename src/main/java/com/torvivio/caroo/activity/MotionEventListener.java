/*
 * Turns motion-sensor detections into blackbox events. Each detection is logged with the current
 * time and passed to blackboxRecorder.notifyEvent(), unless the recorder is absent, still holds
 * fake events, or is not recording.
 */
package com.torvivio.caroo.activity;

import com.torvivio.caroo.util.CarooLog;
import com.torvivio.lib.motion.MotionListener;

import java.util.Calendar;

class MotionEventListener implements MotionListener {
	final MainFuncActivity activity;

	MotionEventListener(MainFuncActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onMotionDetected() {
		CarooLog.debug("MainFuncActivity", "# Sensor event detected! : "
				+ Calendar.getInstance().getTime());
		if (activity.blackboxRecorder != null) {
			if (activity.blackboxRecorder.hasFakeEvents()) {
				CarooLog.debug("MainFuncActivity",
						"# previous event exist => skip");
			} else if (activity.blackboxRecorder.isRecording()) {
				activity.blackboxRecorder.notifyEvent();
			}
		}
	}
}
