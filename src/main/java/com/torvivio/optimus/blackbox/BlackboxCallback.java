/*
 * Callbacks that a BlackboxController owner receives about lifecycle, config loading, event
 * extraction, errors and storage levels. onEventExtracted can also arrive from an EventWriter
 * Timer thread.
 */
package com.torvivio.optimus.blackbox;

public interface BlackboxCallback {
    void onPrepared();
    void onError(int errorType, int errorNo);
    void onReleased();
    void onConfigLoading();
    void onConfigReady();
    void onStarted();
    void onStopped();
    void onEventExtracting();
    void onEventExtracted(boolean fake);
    void onWarning(long availableSpaceMb);
    void onCritical(long availableSpaceMb);
    void onStall(long availableSpaceMb);
    void onStallCleared();
}
