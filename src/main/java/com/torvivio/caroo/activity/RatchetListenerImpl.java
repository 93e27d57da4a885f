package com.torvivio.caroo.activity;

import android.graphics.SurfaceTexture;

import com.torvivio.caroo.util.CarooLog;
import com.torvivio.lib.ratchet.ConnectionListener;

class RatchetListenerImpl implements ConnectionListener {
	final MainFuncActivity activity;
	RatchetListenerImpl(MainFuncActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onStart() {
		// Listener and metadata source are set before prepare(). previewSurface must hold a SurfaceTexture here,
		// or the cast throws.
		activity.ratchetService.setCallback(activity.recorderListener);
		activity.ratchetService.setMetadataSource( activity.metadataSource );
		activity.ratchetService.prepare();
		activity.ratchetService.start((SurfaceTexture) activity.previewSurface);
		activity.bumblebeeState = activity.statusRunning;
		
	}

	@Override
	public void onStop() {
		CarooLog.warn("MainFuncActivity", "onUnbound()");
	}
}
