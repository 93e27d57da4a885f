package com.torvivio.lib.optimus;

import android.media.MediaRecorder;

/**
 * Maps the unknown recorder error and the media server's death to callback code 8; other error
 * codes are dropped.
 */
class RecorderErrorListener implements MediaRecorder.OnErrorListener {
	final VideoRecorder videoRecorder;

	RecorderErrorListener(VideoRecorder videoRecorder) {
		this.videoRecorder = videoRecorder;
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		switch (what) {
		case MediaRecorder.MEDIA_ERROR_SERVER_DIED:
		case MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN:
			if (videoRecorder.callback != null) {
				videoRecorder.callback.onError(8);
			}
			break;
		}
	}
}
