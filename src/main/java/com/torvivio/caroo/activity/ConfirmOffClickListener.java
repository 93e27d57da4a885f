/*
 * Ends the activity after auto-off is confirmed, by the user or by the finished countdown,
 * returning RESULT_OK with the launching intent flagged auto_driving_off_detected.
 */
package com.torvivio.caroo.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class ConfirmOffClickListener implements DialogInterface.OnClickListener {
	final ShowAutoOffDialogRunnable owner;
	ConfirmOffClickListener(ShowAutoOffDialogRunnable owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// The timer is cancelled so that after a click by hand, a later onFinish does not click OK
		// a second time.
		owner.receiver.timer.cancel();
		
		if (owner.receiver.activity.ratchetService != null) {
			//Ratchet 모듈 Sound State
			owner.receiver.activity.soundPool.stop(owner.receiver.activity.videoSoundId);
			owner.receiver.activity.soundPool.play(owner.receiver.activity.videoSoundId, 1, 1, 0, 0, 1f);
		}
		
		Intent intent = owner.receiver.activity.getIntent();
		intent.putExtra("auto_driving_off_detected", true);
		owner.receiver.activity.setResult(Activity.RESULT_OK, intent);
		owner.receiver.activity.finish();
	}
}
