/*
 * Callbacks an EventWriter uses to report stopping, extraction progress and errors.
 */
package com.torvivio.optimus.blackbox;

public interface EventWriterCallback {
    void onStopped();
    void onEventExtracted(boolean fake);
    void onError(int what);
	void onExtracting();
}
