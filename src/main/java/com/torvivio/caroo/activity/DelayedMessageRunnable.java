/*
 * Waits one second on whatever thread runs it, then sends message 1 to the activity's handler if
 * it exists; an interruption skips the send.
 */
package com.torvivio.caroo.activity;

class DelayedMessageRunnable implements Runnable {
	final MainActivity activity;
	DelayedMessageRunnable(MainActivity activity) {
		this.activity = activity;
	}
	
    @Override
	public void run() {
		try {
			Thread.sleep(1000);
			if (activity.handler != null)
				activity.handler.sendEmptyMessage(1);
    	} catch (InterruptedException e) {}
	}		
}
