/*
 * Ties the preview surface's lifecycle to the recorders. surfaceCreated stores the surface for the
 * bumblebee and ratchet listeners. surfaceChanged resizes and starts the optimus blackbox recorder
 * and starts bumblebee on the new surface, both only while blackbox is enabled. surfaceDestroyed
 * releases the optimus recorder and stops bumblebee, guarded only by their null checks.
 */
package com.torvivio.caroo.activity;

import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import com.torvivio.caroo.util.CarooLog;
import com.torvivio.lib.logging.Logger;

class SurfaceCallbackImpl implements SurfaceHolder.Callback {
	final MainFuncActivity activity;
	SurfaceCallbackImpl(MainFuncActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		CarooLog.debug("MainFuncActivity", "+++++ surfaceChanged() : " + Build.VERSION.SDK );
		if (activity.blackboxEnabled && activity.blackboxRecorder != null) {
			// Resizing needs API 14 or later; startBlackbox runs on every version.
			if (Build.VERSION.SDK_INT >= 14)
				activity.blackboxRecorder.setPreviewSize(w, h);
			
			activity.startBlackbox();
		}
		
		if (activity.blackboxEnabled) {
			if (activity.bumblebeeService != null && activity.bumblebeeService.isConnected()) {
				// A running recording is stopped before its surface is replaced. bumblebeeState
				// becomes statusRunning only in the not-recording branch.
				if ( activity.bumblebeeService.isRecording() ) {
					Logger.warn("MainFuncActivity", "blackbox stop() : surfaceChanged()");
					activity.bumblebeeService.stop();
					activity.bumblebeeService.startWithSurface(holder.getSurface());
				} else {
					activity.bumblebeeService.startWithSurface( holder.getSurface() );
					activity.bumblebeeState = activity.statusRunning;
				}
			}
		}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		CarooLog.debug("MainFuncActivity", "Surface created!");
		// previewSurface is read by the bumblebee and ratchet listeners and stays null until this runs.
		activity.previewSurface = holder.getSurface();
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("MainFuncActivity", "Surface destroyed! " + Build.VERSION.SDK);
		
		if (activity.blackboxRecorder != null) {
			//Recorder resource 해제
			activity.blackboxRecorder.release();
			
			// The released recorder is flagged as pending a start.
			activity.pendingStart = true;

			// If the activity is not finishing, the recorder's preview target moves to the optimus
			// service's own preview surface, in place of the destroyed view surface.
			if (!activity.isFinishing())
				activity.blackboxRecorder.setPreviewTarget(activity.optimusService.getPreviewSurface());
		}
		
		if (activity.bumblebeeService != null ) {
			Logger.warn("MainFuncActivity", "blackbox stop() : surfaceDestroyed()");
			activity.bumblebeeService.stop();
			// bumblebee is always stopped, but it is released only while the activity is not
			// finishing.
			if (!activity.isFinishing())
				activity.bumblebeeService.release();
		}
	}
}
