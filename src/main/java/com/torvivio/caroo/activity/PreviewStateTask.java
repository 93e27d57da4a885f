/*
 * Reacts to the end of event extraction, using its success flag to choose between counting the
 * event and recovering the recorder.
 */
package com.torvivio.caroo.activity;

class PreviewStateTask implements Runnable {
	final MainFuncActivity activity;
	private final boolean enabled;

	public PreviewStateTask(MainFuncActivity activity, boolean enabled) {
		this.activity = activity;
		this.enabled = enabled;
	}

	@Override
	public void run() {
		// On success one blackbox event is counted, and the event dialog closes unless a real
		// event is still ongoing.
		if (enabled) {
			activity.persistentPrefs.addBlackboxEvents(1);
			if (!activity.realEventOngoing && activity.dialog != null) {
				activity.dialog.dismiss();
				activity.dialog = null;
			}
		} else {
			// On failure during a real event nothing happens while the recorder still has real
			// events. Otherwise the flag is cleared, the dialog is closed, and recording restarts
			// on the blackbox surface by stop then start.
			if (activity.realEventOngoing) {
				if (!activity.blackboxRecorder.hasRealEvents()) {
					activity.realEventOngoing = false;
					if (activity.dialog != null) {
						activity.dialog.dismiss();
						activity.dialog = null;
					}

					activity.blackboxRecorder.stop();
					activity.blackboxRecorder
							.start(activity.blackboxSurface.getHolder()
									.getSurface());
				}
			} else {
				if (activity.dialog != null) {
					activity.dialog.dismiss();
					activity.dialog = null;
				}
			}
		}
	}
}
