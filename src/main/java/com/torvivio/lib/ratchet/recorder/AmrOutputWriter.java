/*
 * Passes each encoded AMR packet, whole and in order, to the pipeline's writer; the timestamp is
 * not used.
 */
package com.torvivio.lib.ratchet.recorder;

class AmrOutputWriter implements EncodedDataListener {

    final AudioPipeline recorder;

    AmrOutputWriter(AudioPipeline recorder) {
        this.recorder = recorder;
    }

    @Override
    public void onEncodedData(byte[] bytes, long timestamp) {
        recorder.writer.writeBytes(bytes, bytes.length);
    }
}
