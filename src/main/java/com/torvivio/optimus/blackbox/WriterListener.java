/*
 * Progress and storage callbacks from NormalWriterThread; each storage warning except low storage
 * has a matching recovery call.
 */
package com.torvivio.optimus.blackbox;

public interface WriterListener {

	void onStarted();
	void onError(int error);
	void onLowStorage(long availableMegaBytes);
	void onFinished();
	void onCriticalStorage(long availableMegaBytes);
	void onStorageRecovered();
	void onFatalStorage(long availableMegaBytes);
	void onFatalStorageRecovered();
}
