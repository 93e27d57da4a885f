/*
 * Fires stopDelayMs after a motion event, clears the controller's stopTimer, then restarts
 * recording.
 */
package com.torvivio.lib.bumblebee;

import java.util.TimerTask;

class StopTask extends TimerTask {
	final BlackboxController controller;
	
	StopTask(BlackboxController controller) {
		this.controller = controller;
	}
	
	@Override
	public void run() {
		controller.stopTimer = null;
		
		controller.restart();
	}
}
