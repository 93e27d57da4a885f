/*
 * Shows the event dialog from the event_dialog layout, first dismissing whatever dialog the
 * activity already holds, and plays the event sound when requested.
 */
package com.torvivio.caroo.activity;

import android.app.Dialog;

import com.torvivio.skids.R;

class EventDialogTask implements Runnable {
	final MainFuncActivity activity;
	private final boolean playSound;

	public EventDialogTask(MainFuncActivity activity, boolean playSound) {
		this.activity = activity;
		this.playSound = playSound;
	}

	@Override
	public void run() {
		if (activity.dialog != null) {
			activity.dialog.dismiss();
		}

		activity.dialog = new Dialog(activity, R.style.event_Dialog);
		activity.dialog.setContentView(R.layout.event_dialog);
		activity.dialog.show();

		// stop is called with the same id before play; play uses full volume on both channels,
		// priority 0, loop 0 (no repeat) and rate 1.0.
		if (playSound) {
			activity.soundPool.stop(activity.soundEventId);
			activity.soundPool.play(activity.soundEventId, 1.0f, 1.0f, 0, 0,
					1.0f);
		}
	}
}
