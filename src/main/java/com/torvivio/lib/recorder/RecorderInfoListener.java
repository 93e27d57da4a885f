package com.torvivio.lib.recorder;

import android.media.MediaRecorder;

import com.torvivio.lib.logging.Logger;

/**
 * Only logs limit events; recording is not stopped or restarted here.
 */
class RecorderInfoListener implements MediaRecorder.OnInfoListener {
    final MediaRecorderWrapper owner;

    RecorderInfoListener(MediaRecorderWrapper mediaRecorderWrapper) {
        owner = mediaRecorderWrapper;
    }

    @Override
    public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        switch (what) {
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED: {
                // A maximum duration had been setup and has now been reached
                Logger.info(owner.logTag, "MEDIA_RECORDER_INFO_MAX_DURATION_REACHED");
                break;
            }
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED: {
                // A maximum filesize had been setup and has now been reached
                Logger.info(owner.logTag, "MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED");
                break;
            }
        }
    }
}
