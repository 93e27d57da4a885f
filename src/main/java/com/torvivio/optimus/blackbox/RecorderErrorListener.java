package com.torvivio.optimus.blackbox;

import android.media.MediaRecorder;

import com.torvivio.caroo.util.CarooLog;

class RecorderErrorListener implements MediaRecorder.OnErrorListener {
	final MediaRecorderWrapper wrapper;

	RecorderErrorListener(MediaRecorderWrapper wrapper) {
		this.wrapper = wrapper;
	}
	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		// Unknown errors and the media server's death are passed on, as code 8; everything is logged.
		switch (what) {
		case MediaRecorder.MEDIA_ERROR_SERVER_DIED:
		case MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN:
			if (wrapper.callback != null) {
				wrapper.callback.onError(8);
			}
			break;
		default:
			break;
		}
		CarooLog.warn(MediaRecorderWrapper.TAG, "Unhandled media recorder error: what=" + what + ", extra=" + extra);
	}
}
