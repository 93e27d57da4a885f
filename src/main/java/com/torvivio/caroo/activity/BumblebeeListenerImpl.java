/*
 * Once the bumblebee service connects, this sets its recorder listener and metadata, prepares it,
 * and starts recording only if a preview surface already exists.
 */
package com.torvivio.caroo.activity;

import com.torvivio.caroo.util.CarooLog;
import com.torvivio.lib.bumblebee.ServiceStateListener;

class BumblebeeListenerImpl implements ServiceStateListener {
	final MainFuncActivity activity;
	BumblebeeListenerImpl(MainFuncActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onConnected() {
		activity.bumblebeeService.setStateListener(activity.recorderListener);
		activity.bumblebeeService.setTrackInfo( activity.metadataSource );
		activity.bumblebeeService.prepare();
		// previewSurface is set in surfaceCreated; while it is null, recording is not started here
		// and bumblebeeState stays unchanged.
		if (activity.previewSurface != null) {
			activity.bumblebeeService.startWithSurface(activity.previewSurface);
			activity.bumblebeeState = activity.statusRunning;
		}
	}
	
	@Override
	public void onDisconnected() {
		CarooLog.warn("MainFuncActivity", "onUnbound()");
	}
}
