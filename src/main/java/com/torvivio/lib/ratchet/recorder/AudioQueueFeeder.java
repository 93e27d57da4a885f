/*
 * Wraps each captured buffer in a Frame and appends it to pending; size is ignored, so the whole
 * array is queued.
 */
package com.torvivio.lib.ratchet.recorder;

import com.torvivio.lib.recorder.frames.Frame;

class AudioQueueFeeder implements AudioListener {

    final AudioPipeline recorder;

    AudioQueueFeeder(AudioPipeline owner) {
        this.recorder = owner;
    }

    @Override
    public void onAudioData(byte[] data, int size) {
        Frame frame = new Frame(data, 0);
        recorder.pending.add(frame);
    }
}
