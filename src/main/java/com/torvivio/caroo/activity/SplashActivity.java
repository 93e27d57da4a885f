/*
 * Shows the splash layout with the version label and sound license text, then runs SplashTimerTask
 * once after 3000 ms.
 */
package com.torvivio.caroo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.torvivio.caroo.util.ReleaseChannel;
import com.torvivio.skids.R;

import java.util.Timer;

public class SplashActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String pkg = this.getPackageName();
		// Every package name, com.torvivio.optimus too, shows the one splash layout there is.
		if ("com.torvivio.skids".equals(pkg)) {
			setContentView(R.layout.splash_free);
		} else {
			setContentView(R.layout.splash_free);
		}
		TextView version = (TextView) findViewById(R.id.splash_version);
		version.setText("ver "
				+ ReleaseChannel.getVersion(this));
		
		TextView licenseView = (TextView) findViewById(R.id.splash_license);
		licenseView.setText(R.string.sound_license);

		SplashTimerTask timerTask = new SplashTimerTask(this);
		Timer timer = new Timer();

		// java.util.Timer runs the task on the timer's own background thread, not on the UI
		// thread.
		timer.schedule(timerTask, 3000);	
	}
}
