/*
 * Turns a detection from the motion monitor that BlackboxClient.prepare starts into an event
 * request: while recording and with no fake event pending, it calls sendEvent, which sends a pause
 * to the state machine; otherwise the detection is only logged.
 */
package com.torvivio.lib.ratchet;

import com.torvivio.lib.motion.MotionListener;
import com.torvivio.lib.logging.Logger;

import java.util.Calendar;

class MotionEventHandler implements MotionListener {

	final BlackboxClient client;

	MotionEventHandler(BlackboxClient client) {
		super();
		this.client = client;
	}

	@Override
	public void onMotionDetected() {
		Logger.debug(client.logTag, "# Sensor event detected! : " + Calendar.getInstance().getTime());
		
		if (client.recorder.isRecording()) {
			if (client.hasPendingEvent()) {
				Logger.debug(client.logTag, "# previous event exist => skip");
			} else if (client.isRecording()) {
				client.sendEvent();
			}
		}
	}
}
