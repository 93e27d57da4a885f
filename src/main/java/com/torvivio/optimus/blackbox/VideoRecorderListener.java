/*
 * Routes MediaRecorderWrapper errors into the controller as ERROR_MEDIA_RECORDER messages; start
 * and stop are only logged.
 */
package com.torvivio.optimus.blackbox;

import com.torvivio.caroo.util.CarooLog;

class VideoRecorderListener implements RecorderCallback {
    
    final BlackboxController controller;
    
    VideoRecorderListener(BlackboxController controller) {
        this.controller = controller;
    }

    @Override
    public void onStarted() {
        CarooLog.info("Blackbox", "Video Recorder started");
    }
    
    @Override
    public void onError(int what) {
        CarooLog.error("Blackbox", "Video Recorder error: " + what);
        // In STATE_STARTED this clears recording and reports onError(103, what); in other states
        // handleError maps it by state.
        controller.sendError(BlackboxController.ERROR_MEDIA_RECORDER, what);
    }
    
    @Override
    public void onStopped() {
        CarooLog.info("Blackbox", "Video Recorder stopped");
    }
}
