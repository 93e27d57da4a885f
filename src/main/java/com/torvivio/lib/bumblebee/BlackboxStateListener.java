package com.torvivio.lib.bumblebee;

import com.torvivio.lib.logging.Logger;

class BlackboxStateListener implements BlackboxListener {
	final BlackboxController controller;
	
	BlackboxStateListener(BlackboxController controller) {
		this.controller = controller;
	}
	
	@Override
	public void onStarted(String result) {
		// running state
		controller.state = controller.stateRunning;
		Logger.warn(controller.tag, "onStarted() : " + result);
		synchronized(controller) {
			controller.notify();
		}
		if (controller.stateListener != null) {
			controller.stateListener.onStarted();
		}
	}

	@Override
	public void onStopped(String result) {
		Logger.warn(controller.tag, "onStopped() : " + result);
		
		// idle state
		controller.state = controller.stateIdle;
		
		controller.eventDetected = false;
		
		// Clients are not told of a stop that is only the first half of a restart. Checked
		// before the notify, since the woken thread clears startPending.
		if (controller.stateListener != null && !controller.startPending) {
			controller.stateListener.onStopped();
		}
		
		synchronized(controller) {
			controller.notify();
		}
	}

	@Override
	public void onEventExtracted(String result) {
		Logger.debug(controller.tag, "onEventExtracted() : " + result);
		if (controller.stateListener != null) {
			controller.stateListener.onEventExtracted(false);
		}
		controller.eventDetected = false;
	}
}
