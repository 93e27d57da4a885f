/*
 * Bridges EventWriter callbacks to the controller. Errors become ERROR_EVENT_WRITER messages
 * handled on the looper, while extraction progress goes straight to BlackboxCallback, on the
 * calling thread, when a callback is set.
 */
package com.torvivio.optimus.blackbox;

import com.torvivio.caroo.util.CarooLog;

class EventWriterListener implements EventWriterCallback {

    final BlackboxController controller;
    
    EventWriterListener(BlackboxController controller) {
        this.controller = controller;
    }

    @Override
    public void onStopped() {
        CarooLog.info("Blackbox", "Event Writer stopped");

        // When requestRestart was called, the flag is reset and the whole process is killed once
        // the writer reports it has stopped.
        if (controller.restartRequested) {
            controller.restartRequested = false;
            CarooLog.error("Blackbox",
                    "Kill self to restart in backround when blackbox released");
            android.os.Process
                    .killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public void onError(int extra) {
        CarooLog.error("Blackbox", "Event Writer error: " + extra);
        controller.sendError(BlackboxController.ERROR_EVENT_WRITER, extra);
    }

    @Override
    public void onEventExtracted(boolean fake) {
        CarooLog.info("Blackbox", "Event Writer event extracted: "
                + (fake ? "fake" : "real"));
        if (controller.callback != null) {
            controller.callback.onEventExtracted(fake);
        }
    }      

    @Override
    public void onExtracting() {
        CarooLog.info("Blackbox", "Event Writer event extracting...");
        if (controller.callback != null) {
            controller.callback.onEventExtracting();
        }
    }    
}
