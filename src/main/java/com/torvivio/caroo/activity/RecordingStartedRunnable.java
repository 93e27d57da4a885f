/*
 * Marks recording as started on the UI: it replays the video sound when the ratchet service is
 * present, then turns the recording indicator on.
 */
package com.torvivio.caroo.activity;

class RecordingStartedRunnable implements Runnable {
	final MainFuncActivity activity;
	RecordingStartedRunnable(MainFuncActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		if (activity.ratchetService != null) {
			//Ratchet 모듈 Sound State
			activity.soundPool.stop(activity.videoSoundId);
			activity.soundPool.play(activity.videoSoundId, 1, 1, 0, 0, 1f);
		}
		activity.setRecIndicator(true);
	}
}
