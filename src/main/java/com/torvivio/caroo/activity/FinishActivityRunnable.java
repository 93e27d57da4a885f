/*
 * Runnable that finishes the MainActivity when run, but only if it was built with finishFlag true;
 * otherwise running it does nothing.
 */
package com.torvivio.caroo.activity;

class FinishActivityRunnable implements Runnable {

	final MainActivity activity;
	private final boolean finishFlag;

	FinishActivityRunnable(MainActivity activity, boolean finishFlag) {
		this.activity = activity;
		this.finishFlag = finishFlag;
	}

	@Override
	public void run() {
		if (finishFlag)
			activity.finish();
	}
}
