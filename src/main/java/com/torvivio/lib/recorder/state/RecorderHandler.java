/*
 * Runs a recorder state machine on the handler's looper: callers post messages through the send
 * methods, and handleMessage routes each one by the current state (IDLE, PREPARING, PREPARED,
 * RECORDING). The forward path is configure, prepare, start, then stop back to PREPARED, and
 * release takes PREPARING or PREPARED back to IDLE. Each step moves the state only when the
 * matching subclass can-check returns true, and then calls the on-hook. Messages that a state does
 * not act on go to processMessage, pause and resume reach their own hooks only while recording,
 * and error messages reach onError in every state.
 */
package com.torvivio.lib.recorder.state;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torvivio.lib.recording.RecordingConfig;
import com.torvivio.lib.metadata.MetadataSource;

public abstract class RecorderHandler extends Handler {
	// Recorder states
	private static final int IDLE = 0;
	private static final int PREPARING = 1;
	private static final int PREPARED = 2;
	private static final int RECORDING = 3;

	// Message codes
	private static final int MSG_ERROR = -1;
	private static final int MSG_CONFIGURE = 1;
	private static final int MSG_PREPARE = 2;
	private static final int MSG_START = 3;
	private static final int MSG_STOP = 4;
	private static final int MSG_RELEASE = 5;
	private static final int MSG_PAUSE = 6;
	private static final int MSG_RESUME = 7;

	/**
	 * Written by the handle methods on the handler thread and read through getState from any
	 * thread, so both accessors synchronize on this handler.
	 */
	private int state = IDLE;
	protected MetadataSource metadataSource;	
	
	private synchronized void setState(int state) {
		this.state = state;
	}

	public RecorderHandler(Context context, Looper looper) {
		super(looper);
	}
		
	public void setMetadataSource(MetadataSource metadataSource) {
		this.metadataSource = metadataSource;
	}
	
	/**
	 * The config travels in msg.obj and is cast back to RecordingConfig in handleConfigure; it
	 * takes effect only while IDLE.
	 */
	public void sendConfigure(RecordingConfig config) {
        Message msg = obtainMessage(MSG_CONFIGURE);
        msg.obj = config;
        sendMessage(msg);
	}
	
	public void sendPrepare() {
		sendEmptyMessage(MSG_PREPARE);
	}
	
	/**
	 * The window object is passed unchanged to canStart, and only the PREPARED state uses it.
	 */
	public void sendStart(Object window) {
		Message msg = obtainMessage(MSG_START);
		msg.obj = window;
		sendMessage(msg);
	}
	
	public void sendStop() {
		sendEmptyMessage(MSG_STOP);
	}
	
	public void sendRelease() {
		sendEmptyMessage(MSG_RELEASE);
	}
	
	public void sendPause()	{
		sendEmptyMessage(MSG_PAUSE);
	}

	public boolean isRecording() {
		return (RECORDING == getState());
	}
	
	public synchronized int getState() {
		return this.state;
	}
	
	@Override
	public void handleMessage(Message msg) {
		// The state is read once per message, and a message code that the chosen dispatch switch
		// does not list is dropped with no callback.
		switch (getState()) {
		case IDLE :
			dispatchIdle(msg);
			break;
			
		case PREPARING :
			dispatchPreparing(msg);
			break;
			
		case PREPARED :
			dispatchPrepared(msg);
			break;
			
		case RECORDING :
			dispatchRecording(msg);
			break;
		}
	}
	
	private void dispatchIdle(Message msg) {
		switch(msg.what) {
		case MSG_CONFIGURE:
			handleConfigure(msg);
			break;
			
		case MSG_ERROR:
			onError(msg);
			break;

		case MSG_PREPARE:
		case MSG_START:
		case MSG_RELEASE:
		case MSG_STOP:
		case MSG_PAUSE:
		case MSG_RESUME:
			processMessage(msg);
			break;
		}
	}
	
	private void dispatchPreparing(Message msg) {
		switch(msg.what) {
		case MSG_ERROR:
			onError(msg);
			break;

		case MSG_PREPARE:
			handlePrepare(msg);
			break;

		case MSG_CONFIGURE:
		case MSG_START:
		case MSG_STOP:
		case MSG_PAUSE:
		case MSG_RESUME:
			processMessage(msg);
			break;
			
		// Release resets PREPARING or PREPARED to IDLE, but while RECORDING it goes to
		// processMessage instead, so a recording must be stopped before it can be reset.
		case MSG_RELEASE:
			handleReset(msg);
			break;
		}
	}
	
	private void dispatchPrepared(Message msg) {
		switch(msg.what) {
		case MSG_ERROR:
			onError(msg);
			break;
			
		case MSG_START:
			handleStart(msg);
			break;

		case MSG_CONFIGURE:
		case MSG_PREPARE:
		case MSG_STOP:
		case MSG_PAUSE:
		case MSG_RESUME:
			processMessage(msg);
			break;
			
		case MSG_RELEASE:
			handleReset(msg);
			break;
		}
	}
	
	private void dispatchRecording(Message msg) {
		switch(msg.what) {
		case MSG_ERROR:
			onError(msg);
			break;
			
		case MSG_STOP:
			handleStop(msg);
			break;

		case MSG_PAUSE:
			processPause(msg);
			break;
			
		case MSG_RESUME:
			processResume(msg);
			break;
			
		case MSG_CONFIGURE:
		case MSG_PREPARE:
		case MSG_START:
		case MSG_RELEASE:
			processMessage(msg);
			break;
		}
	}
	
	private void handleConfigure(Message msg) {
		final RecordingConfig config = (RecordingConfig) msg.obj;
		
		// The state changes only after the subclass check passes, so can-checks see the old state
		// and on-hooks see the new one through getState; configure has no on-hook.
		if (canConfigure(config)) {
			setState(PREPARING);
		}
	}
	
	private void handlePrepare(Message msg) {
		if (canPrepare(msg)) {
			setState(PREPARED);
			onPrepared();
		}
	}
	
	private void handleStart(Message msg) {
		if (canStart(msg.obj)) {
			setState(RECORDING);
			onStarted();
		}
	}
	
	private void handleStop(Message msg) {
		if (canStop(msg)) {
			// Stopping returns to PREPARED rather than IDLE, so a new START can follow without
			// another configure and prepare.
			setState(PREPARED);
			onStopped();
		}
	}
	
	private void handleReset(Message msg) {
		if (canReset(msg)) {
			setState(IDLE);
		}
	}
	
	protected abstract void processMessage(Message msg);
	
	protected abstract void processPause(Message msg);
	
	protected abstract void processResume(Message msg);
	
	protected abstract boolean canConfigure(RecordingConfig config);
	
	protected abstract boolean canPrepare(Message msg);
	
	protected abstract void onPrepared();
	
	protected abstract boolean canStart(Object window);
	
	protected abstract void onStarted();
	
	protected abstract boolean canStop(Message msg);
	
	protected abstract void onStopped();

	protected abstract boolean canReset(Message msg);
	
	protected abstract void onError(Message msg);
	
}
