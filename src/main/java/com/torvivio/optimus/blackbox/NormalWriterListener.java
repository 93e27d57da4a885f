/*
 * Maps NormalWriter callbacks onto the controller. Errors post ERROR_NORMAL_WRITER, which in the
 * started state clears recording and aborts the VideoReader. Storage levels reach BlackboxCallback
 * as warning, critical and stall notices carrying the available megabytes, and a stall-cleared
 * notice. onStarted, onFinished and onStorageRecovered only log.
 */
package com.torvivio.optimus.blackbox;

import com.torvivio.caroo.util.CarooLog;

class NormalWriterListener implements WriterListener {

    final BlackboxController controller;
    
    NormalWriterListener(BlackboxController controller) {
        this.controller = controller;
    }

    @Override
    public void onStarted() {
        CarooLog.info("Blackbox", "Normal Writer started");
    }
    
    @Override
    public void onError(int extra) {
        CarooLog.error("Blackbox", "Normal Writer error: " + extra);
        controller.sendError(BlackboxController.ERROR_NORMAL_WRITER, extra);
    }

    @Override
    public void onFinished() {
        CarooLog.info("Blackbox", "Normal Writer stopped");
    }

    @Override
    public void onLowStorage(long availableSpaceMb) {
        // Warning and critical levels pass through without touching recording, unlike the stall
        // level.
        CarooLog.info("Blackbox", "warning level reached");
        if (controller.callback != null) {
            controller.callback.onWarning(availableSpaceMb);
        }
    }

    @Override
    public void onCriticalStorage(long availableSpaceMb) {
        CarooLog.info("Blackbox", "critical level reached");
        if (controller.callback != null) {
            controller.callback.onCritical(availableSpaceMb);
        }
    }

    @Override
    public void onStorageRecovered() {
        CarooLog.info("Blackbox", "critical level cleared!");
    }

    @Override
    public void onFatalStorage(long availableSpaceMb) {
        CarooLog.info("Blackbox", "stall level reached");
        // Clearing recording under the controller's lock stops notifyEvent from posting MSG_EVENT
        // while storage is stalled.
        synchronized (controller) {
            // stop recording
            controller.recording = false;
        }
        if (controller.callback != null) {
            controller.callback.onStall(availableSpaceMb);
        }
    }

    @Override
    public void onFatalStorageRecovered() {
        CarooLog.info("Blackbox", "stall level cleared!");
        synchronized (controller) {
            controller.recording = false;
        }
        if (controller.callback != null) {
            controller.callback.onStallCleared();
        }
    }
    
}
