/*
 * Timer task that clears the controller's restartTimer before calling restart, so stop does not
 * cancel the timer running this task.
 */
package com.torvivio.lib.bumblebee;

import java.util.TimerTask;

class RestartTask extends TimerTask {
	final BlackboxController controller;
	
	RestartTask(BlackboxController controller) {
		this.controller = controller;
	}
	
	@Override
	public void run() {
		controller.restartTimer = null;

		controller.restart();
	}
}
