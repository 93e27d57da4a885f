/*
 * Routes VideoReader errors into the controller as ERROR_VIDEO_READER messages; start and stop are
 * only logged.
 */
package com.torvivio.optimus.blackbox;

import com.torvivio.caroo.util.CarooLog;

class VideoReaderStatusListener implements VideoReaderListener {
    final BlackboxController controller;

    VideoReaderStatusListener(BlackboxController controller) {
        this.controller = controller;
    }

    @Override
    public void onStarted() {
        CarooLog.info("Blackbox", "Video Reader started");
    }
    
    @Override
    public void onError(int extra) {
        CarooLog.error("Blackbox", "Video Reader error: " + extra);
        // In STATE_STARTED this clears recording and reports onError(103, extra); in other states
        // handleError maps it by state.
        controller.sendError(BlackboxController.ERROR_VIDEO_READER, extra);
    };
    
    @Override
    public void onStopped() {
        CarooLog.info("Blackbox", "Video Reader stopped");
    };  
}
