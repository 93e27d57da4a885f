/*
 * Bound service that owns the recorder state machine. onCreate starts a dedicated handler thread
 * and builds the machine on its looper, so the machine's messages run on that thread; onBind
 * returns a LocalBinder for in-process clients; onDestroy posts a shutdown task to that thread
 * before closing the logger.
 */
package com.torvivio.lib.ratchet;

import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;

import com.torvivio.lib.logging.Logger;
import com.torvivio.lib.service.ForegroundService;

public class RatchetService extends ForegroundService {

	private final boolean stickyFlag = false;	
	private final String tag = "BlackboxService";
	private final IBinder binder = new LocalBinder(this);
	
	private RecorderStateMachine recorder;	
	
	public RatchetService() {
		super();
	}
	
	public RecorderStateMachine getRecorder() {
		return recorder;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		HandlerThread thread = new HandlerThread("blackbox_thread");
		thread.start(); 	// create looper

		recorder = new RecorderStateMachine(this, thread.getLooper());
	}

	@Override
	public void onDestroy() {
		recorder.post(new RecorderShutdownTask(recorder));
		Logger.close();
		super.onDestroy();
	}
}
