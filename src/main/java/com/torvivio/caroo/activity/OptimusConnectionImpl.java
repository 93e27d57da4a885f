/*
 * When the optimus service binds, this takes its recorder controller, sizes the preview to the
 * blackbox surface, applies the recorder settings and starts the blackbox. On disconnect it clears
 * only the service reference.
 */
package com.torvivio.caroo.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.torvivio.caroo.util.CarooLog;
import com.torvivio.lib.optimus.LocalBinder;

class OptimusConnectionImpl implements ServiceConnection {
	final MainFuncActivity activity;
	OptimusConnectionImpl(MainFuncActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		CarooLog.debug("MainFuncActivity", "Optimus service connected...");
		activity.optimusService = ((LocalBinder) service).getService();
		activity.blackboxRecorder = activity.optimusService.getController();
		// The preview size is set only on API level 14 and up, before settings are applied and
		// recording starts.
		if (Build.VERSION.SDK_INT >= 14)
			activity.blackboxRecorder.setPreviewSize(activity.blackboxSurface.getWidth(), activity.blackboxSurface.getHeight());
		
		activity.applyRecorderSettings();
		activity.startBlackbox();
	}
	
	@Override
	public void onServiceDisconnected(ComponentName className) {
		CarooLog.debug("MainFuncActivity", "Optimus service disconnected...");
		// blackboxRecorder keeps its value here, so later code can still reach the controller
		// after the service is gone.
		activity.optimusService = null;
	}
}
