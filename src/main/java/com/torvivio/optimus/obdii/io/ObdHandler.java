/*
 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
 * creates it. Message 1 cycles through three PID requests while the von thread is polling; the
 * other messages log or broadcast.
 */
package com.torvivio.optimus.obdii.io;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.torvivio.caroo.util.CarooLog;

/**
 * 1: von polling tick, 2: no frame for 5 s, 3: vehicle info read, 4: vehicle info written.
 */
class ObdHandler extends Handler {

	final ObdReaderService service;

	private int pidIndex = 0;

	ObdHandler(ObdReaderService service) {
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			ObdBluetoothThread thread = service.vonThread;
			// With no thread, or with polling off, nothing is rescheduled, so a new message 1 is
			// needed to resume.
			if (thread == null || !thread.polling)
				break;
			if (pidIndex == 0)
				service.requestFirstPid();
			else if (pidIndex == 1)
				service.requestSecondPid();
			else
				service.requestThirdPid();
			// Cycles 0, 1, 2, 0; the index survives a stop, so a restart continues where the cycle
			// left off.
			pidIndex = (pidIndex + 1) % 3;
			// one tick pending, however often polling was started
			removeMessages(1);
			// The next tick comes after the thread's updatePeriod in milliseconds.
			sendEmptyMessageDelayed(1, thread.updatePeriod);
			break;
		case 2:
			CarooLog.warn("ObdHandler", "no frame from the adapter for 5 s");
			break;
		case 3:
			service.getApplicationContext().sendBroadcast(new Intent("get von vehicleinfo finished"));
			break;
		case 4:
			service.getApplicationContext().sendBroadcast(new Intent("set von vehicleinfo finished"));
			break;
		}
	}
}
