/*
 * Shows a dialog over a blurred background saying the app's process was recovered, unless the
 * launching intent passes show=false, in which case the activity finishes at once. The dialog's OK
 * button is handled by RecoverCancelListener, and a timer runs RecoverTimeoutTask 5 seconds after
 * creation; both can reach the package-visible alertDialog and timer fields.
 */
package com.torvivio.caroo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.torvivio.skids.R;

import java.util.Timer;

public class RecoverActivity extends Activity {
	AlertDialog alertDialog;
	Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window win = getWindow();
		win.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

		Intent intent = getIntent();
		// A missing extra counts as true, so the dialog is shown.
		boolean show = intent.getBooleanExtra("show", true);
		if (!show) {
			finish();

			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String msg = String.format(getString(R.string.msg_process_recovered),
				getString(R.string.app_full_name));
		builder.setMessage(msg);
		builder.setCancelable(true);
		builder.setNeutralButton(getString(android.R.string.ok),
				new RecoverCancelListener(this));
		alertDialog = builder.create();
		alertDialog.show();

		timer = new Timer();
		timer.schedule(new RecoverTimeoutTask(this), 5000L);
	}
}
