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
        // The unknown error and the death of the media server are forwarded to the callback; other
        // codes are ignored.
        switch (what) {
            case MediaRecorder.MEDIA_ERROR_SERVER_DIED:
            case MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN: {
                Logger.logError(owner.logTag, "media recorder error " + what);
                if (owner.callback != null) owner.callback.onRecorderError();
                break;
            }
        }
    }
}
