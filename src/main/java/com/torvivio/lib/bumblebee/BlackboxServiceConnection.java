/*
 * Receives the result of the controller's bindService. On connect, it takes the BumblebeeService
 * from the BlackboxBinder, copies out its ServiceHandler and registers the controller's
 * blackboxListener on it so start and stop reports reach the controller. It then marks the
 * controller connected and calls onConnected. On disconnect, it nulls both references before
 * calling onDisconnected.
 */
package com.torvivio.lib.bumblebee;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.torvivio.lib.logging.Logger;

class BlackboxServiceConnection implements ServiceConnection {
	final BlackboxController controller;
	
	BlackboxServiceConnection(BlackboxController controller) {
		this.controller = controller;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Logger.warn(controller.tag, "+++++ onServiceConnected() :");
		// The cast holds for a binding to BumblebeeService, whose onBind returns a BlackboxBinder.
		controller.service = ((BlackboxBinder) service).getService();

		/* resolve foreground methods */
		controller.serviceHandler = controller.service
				.getHandler();

		/* register blackbox state listener */
		controller.serviceHandler.setBlackboxListener(controller.blackboxListener);
		
		controller.connected = true;
		
		if (controller.callback != null) {
			controller.callback.onConnected();
		}
		
		Logger.debug(controller.tag, "----- onServiceConnected()");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		controller.connected = false;
		
		controller.service = null;
		controller.serviceHandler = null;

		if (controller.callback != null) {
			controller.callback.onDisconnected();
		}

		Logger.logError(controller.tag, "----- onServiceDisconnected()");
	}
}
