/*
 * Receives encoder output on behalf of a camera recorder. Configuration data builds and starts one
 * normal writer and one event writer. Both writers take the recorder's segment queues, storage and
 * audio pool. Each encoded NAL unit then goes to the segment builder.
 */
package com.torvivio.lib.ratchet.recorder;

import com.torvivio.lib.logging.Logger;
import com.torvivio.lib.recording.writer.EventWriter;
import com.torvivio.lib.recording.writer.NormalWriter;

class RecorderDataListener implements DataListener {

	final CameraRecorder recorder;
	
	RecorderDataListener(CameraRecorder recorder) {
		this.recorder = recorder;
	}
	
	@Override
	public void onConfigData(byte[] configData) {
		Logger.debug("CameraRecorder", "onConfigData()");
		
		// The preview size is read at this moment, so camera setup must already have set it.
		recorder.normalWriter = new NormalWriter(recorder.normalSegments, recorder.storage, 
				1, configData, recorder.getPreviewWidth(), recorder.getPreviewHeight(), 
				recorder.audioInput, recorder.writerListener);
		recorder.eventWriter = new EventWriter(recorder.eventSegments, recorder.storage, 
				1, configData, recorder.getPreviewWidth(), recorder.getPreviewHeight(), 
				recorder.audioInput, recorder.eventWriterListener);

		recorder.normalWriter.start();
		recorder.eventWriter.start();
	}
	
	@Override
	public void onFrame(byte[] nalUnit, long pts, boolean isKeyFrame) {
		recorder.segmentBuilder.onNalUnit(nalUnit, pts);
	}
}
