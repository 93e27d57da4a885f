/*
 * Shows the prepare-failure message in blackboxStoppedText and makes that text visible.
 */
package com.torvivio.caroo.activity;

import android.view.View;

import com.torvivio.skids.R;

//Task for prepare error
class PrepareErrorTask implements Runnable {
	final MainFuncActivity activity;
	private final int errorCode;

	public PrepareErrorTask(MainFuncActivity activity, int errorCode) {
		this.activity = activity;
		this.errorCode = errorCode;
	}

	public void cancel() {
	}

	@Override
	public void run() {
		String text = activity
				.getString(R.string.msg_blackbox_prepare_error);
		// Error code 2 appends the camera-error text on a new line; any other code shows the base
		// message alone.
		if (errorCode == 2) {
			text += "\n"
					+ activity.getString(R.string.msg_camera_error);
		}
		activity.blackboxStoppedText.setText(text);
		activity.blackboxStoppedText.setVisibility(View.VISIBLE);
	}
}
