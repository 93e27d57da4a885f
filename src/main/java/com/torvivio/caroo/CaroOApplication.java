package com.torvivio.caroo;

import android.app.Application;

import com.torvivio.caroo.util.CarooLog;
import com.torvivio.caroo.util.ReleaseChannel;
import com.torvivio.lib.file.StorageUtils;

import java.io.File;

public class CaroOApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		
		String channel = ReleaseChannel.getChannel(this);
		// indexOf > 0 only matches when the word is not at the start of the channel name.
		int level = 1;
		if (channel.indexOf("alpha") > 0) {
			level = 3;
		} else if (channel.indexOf("beta") > 0) {
			level = 2;
		}
		// Removes the previous debug file on every start, before setLevel opens the new one.
		File f = StorageUtils.getDebugFile();
		if (f != null && f.exists()) {
			f.delete();
		}
		CarooLog.setLevel(level);
	}
	
	@Override
	public void onLowMemory() {
		// All background process have been killed.
		CarooLog.error("MEMORY", "Low memory! (all background process have been killed)");
		super.onLowMemory();
	}
	
	@Override
	public void onTerminate() {
	    CarooLog.closeFile();
	    super.onTerminate();
	}
}
