package com.torvivio.lib.recorder;

import android.media.MediaRecorder;

import com.torvivio.lib.logging.Logger;

class RecorderErrorListener implements MediaRecorder.OnErrorListener {
    final MediaRecorderWrapper owner;

    RecorderErrorListener(MediaRecorderWrapper mediaRecorderWrapper) {
        owner = mediaRecorderWrapper;
    }

    @Override
    public void onError(MediaRecorder mediaRecorder, int what, int extra) {
        // Only the unknown error code is forwarded to the callback; other codes are ignored.
        switch (what) {
            case MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN: {
                Logger.logError(owner.logTag, "MEDIA_RECORDER_ERROR_UNKNOWN");
                if (owner.callback != null) owner.callback.onRecorderError();
                break;
            }
        }
    }
}
