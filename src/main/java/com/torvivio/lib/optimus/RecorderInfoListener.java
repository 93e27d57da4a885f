/*
 * Forwards MediaRecorder info events to the owning VideoRecorder's callback. Only the max-duration
 * event is passed on, as onMaxDuration, and it is dropped when no callback is set.
 */
package com.torvivio.lib.optimus;

import android.media.MediaRecorder;

class RecorderInfoListener implements MediaRecorder.OnInfoListener {
	final VideoRecorder videoRecorder;

	RecorderInfoListener(VideoRecorder videoRecorder) {
		this.videoRecorder = videoRecorder;
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		switch (what) {
		case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
			if (videoRecorder.callback != null) {
				videoRecorder.callback.onMaxDuration();
			}
			break;
		}
	}
}
