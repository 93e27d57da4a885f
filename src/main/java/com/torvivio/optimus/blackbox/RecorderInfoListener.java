/*
 * Receives MediaRecorder info events for a wrapper and discards every one, so limits such as
 * maximum duration trigger nothing here.
 */
package com.torvivio.optimus.blackbox;

import android.media.MediaRecorder;

class RecorderInfoListener implements MediaRecorder.OnInfoListener {
	final MediaRecorderWrapper wrapper;
	RecorderInfoListener(MediaRecorderWrapper wrapper){
		this.wrapper = wrapper;
	}
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		// info events are ignored
	}

}
