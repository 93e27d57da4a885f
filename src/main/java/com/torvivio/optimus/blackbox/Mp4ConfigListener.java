/*
 * Turns the config provider's callbacks into controller messages. onMaxDuration posts
 * MSG_CONFIG_READY, accepted only in STATE_LOADING_CONFIG and reported as an invalid state
 * elsewhere; errors post ERROR_MP4_CONFIG.
 */
package com.torvivio.optimus.blackbox;

import com.torvivio.caroo.util.CarooLog;

class Mp4ConfigListener implements
        com.torvivio.lib.optimus.RecorderCallback {

    final BlackboxController controller;

    Mp4ConfigListener(BlackboxController controller) {
        this.controller = controller;
    }

    @Override
    public void onMaxDuration() {
        CarooLog.info("Blackbox", "MP4 Config ready");
        controller.sendEmptyMessage(BlackboxController.MSG_CONFIG_READY);
    }

    @Override
    public void onError(int extra) {
        CarooLog.error("Blackbox", "MP4 Config error: " + extra);
        controller.sendError(BlackboxController.ERROR_MP4_CONFIG, extra);
    }
}
