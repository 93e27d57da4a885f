/*
 * Confirms exit: it dismisses the dialog, plays the video sound only when ratchetService is
 * non-null, and then finishes the activity.
 */
package com.torvivio.caroo.activity;

import android.content.DialogInterface;

/** OnClickListener for Exit Dialog */
class ExitDialogListener implements DialogInterface.OnClickListener {
	final MainFuncActivity activity;

	ExitDialogListener(MainFuncActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// finish() runs whether or not the sound was played.
		if (activity.ratchetService != null) {
			activity.soundPool.stop(activity.videoSoundId);
			activity.soundPool.play(activity.videoSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
		}
		activity.finish();
	}
}
