package com.torvivio.lib.ratchet.recorder;

class EncoderFeeder implements EncodedDataListener {

    final AudioPipeline recorder;

    EncoderFeeder(AudioPipeline recorder) {
        this.recorder = recorder;
    }

    /**
     * Every encoded chunk goes to the writer; the timestamp is unused.
     */
    @Override
    public void onEncodedData(byte[] bytes, long timestamp) {
        recorder.writer.writeBytes(bytes, bytes.length);
    }
}
