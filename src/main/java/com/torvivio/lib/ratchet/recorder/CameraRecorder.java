/*
 * Runs a camera capture session that turns preview frames into encoded video segments. Calls must
 * come in order: setCameraParameters, then start, then startPreview. start builds the optional
 * audio pool, opens and sizes the camera, opens an encoder and creates the segment queues and
 * builder. Each preview frame is rewritten in place to suit the encoder's colour layout and queued
 * with a wall-clock time. The encoder's callbacks, routed through the listener objects held here,
 * create the writers and feed the segment builder. stop releases the camera, encoder and audio
 * pipeline and returns to state 2.
 */
package com.torvivio.lib.ratchet.recorder;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.os.Build;

import com.torvivio.lib.logging.Logger;
import com.torvivio.lib.metadata.MetadataSource;
import com.torvivio.lib.storage.RecordingStorage;
import com.torvivio.lib.recording.writer.EventWriter;
import com.torvivio.lib.recording.writer.NormalWriter;
import com.torvivio.lib.recorder.RecordingProfile;
import com.torvivio.lib.recorder.frames.BufferPool;
import com.torvivio.lib.recorder.frames.SegmentBuilder;
import com.torvivio.lib.recorder.frames.SegmentQueue;

import java.io.IOException;

/**
 * State values: 1 after construction, 2 after parameters are set and after stop, 3 once started.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public final class CameraRecorder extends RecorderBase {
	
	private int state;		// 1 - IDLE, 2 - CONFIGURED, 3 - PREVIEW
	
	private Encoder encoder;
	
	/**
	 * Set by applyState; processFrame uses these two flags to choose the in-place frame rewrite.
	 */
	private boolean sendingNormal;
	private boolean sendingCamera;

	private boolean audioOnly;
	
	private MetadataSource metadataSource;
	
	private AudioPipeline pipeline;
	SegmentBuilder segmentBuilder;
	SegmentQueue normalSegments;
	SegmentQueue eventSegments;
	NormalWriter normalWriter;
	EventWriter eventWriter;
	BufferPool audioInput;
	
	RecordingStorage storage;
	private RecordingProfile parameters;
	
	LevelListener warningListener;
	EventListener eventListener;
	DataListener configListener = new RecorderDataListener(this);
	com.torvivio.lib.recording.writer.NormalWriterListener writerListener = new NormalWriterListener(this);
	com.torvivio.lib.recording.writer.EventWriterListener eventWriterListener = new EventWriterListener(this);
	
	public CameraRecorder(RecordingStorage storage) {
		this.storage = storage;
		setState(1);
	}
	
	private void setAudioOnly(boolean audioOnly) {
		this.audioOnly = audioOnly;
		restartEncoder();
	}
	
	/**
	 * Chooses the frame rewrite from the encoder's detected profile. Profiles 1 and 2 set
	 * sendingCamera (splitChroma). Profiles 3 and 4 set sendingNormal (swapBytes) unless
	 * audio-only. Profile 5 sets sendingNormal only when audio-only. Any other value, such as -1,
	 * sets neither flag.
	 */
	private void applyState(int profile) {
		switch (profile) {
		case 1:
		case 2:
			sendingCamera = true;
			break;
		case 3:
		case 4:
			if (!audioOnly) {
				sendingNormal = true;
			} 
			break;
		case 5:
			if (audioOnly) {
				sendingNormal = true;
			}
			break;
		}
	}

	/**
	 * Needs parameters and the preview size, so it can run only after setCameraParameters and
	 * setupCamera. The profile flags are applied before the encoder opens.
	 */
	private void restartEncoder() {
		encoder = new Encoder(configListener);
		EncoderConfig config = encoder.getParameters();
		config.setSize(getPreviewWidth(), getPreviewHeight());
		config.setBitrate(parameters.getVideoBitRate());
		encoder.setParameters(config);
		applyState(config.detectProfile());
		encoder.open();
	}
	
	private void stopEncoder() {
		encoder.close();
	}
	
	void setState(int state) {
		this.state = state;
	}
	
	public void setMetadataSource(MetadataSource metadataSource) {
		this.metadataSource = metadataSource;
	}
	
	public void setCameraParameters(RecordingProfile parameters) {
		this.parameters = parameters;
		setState(2);
	}
	
	public void setWarningListener(LevelListener listener) {
		warningListener = listener;
	}
	
	public void setEventListener(EventListener listener) {
		eventListener = listener;
	}

	@Override
	protected void processFrame(byte[] data) {
		// If both flags are set, sendingNormal wins and splitChroma is skipped.
		if (sendingNormal) {
			swapBytes(data, previewWidth, previewHeight);
		} else if (sendingCamera) {
			splitChroma(data, previewWidth, previewHeight);
		}
		
		// The timestamp is wall-clock milliseconds at queueing time.
		encoder.queueInput(data, System.currentTimeMillis());
	}

	public void startPreview(SurfaceTexture texture) throws IOException {
		// Only allowed once start has moved the state to 3.
		if (!isState(3)) {
			throw new IllegalStateException();
		}
		
		super.startPreview(texture);
		
		if (pipeline != null) {
			pipeline.start();
		}
	}
	
	boolean isState(int state) {
		return this.state == state;
	}
	
	@Override
	protected void onCameraReleased() {
		// The encoder closes before the flush, so no further NAL units reach the segment builder
		// while it flushes. The writers stay null if no configuration data ever arrived.
		encoder.close();
		segmentBuilder.flush();
		if (normalWriter != null) normalWriter.requestStop();
		if (eventWriter != null) eventWriter.stop();
	}

	public void start() throws IOException {
		// Needs state 2, set by setCameraParameters or by a prior stop, so calling start twice
		// without a stop in between throws.
		if (parameters == null || state != 2) {
			throw new IllegalStateException();
		}
		
		Logger.logError("CameraRecorder", "parameters.getAudioSource() = " + parameters.getAudioSource());
		// A positive audio source creates the buffer pool the writers receive, and the pipeline
		// that startPreview later starts.
		if ( parameters.getAudioSource() > 0 ) {
			audioInput = new BufferPool();
			pipeline = new AudioPipeline(audioInput);
		}
		if (!openCamera()) {
			throw new IllegalStateException("camera");
		}
		

		setupCamera(parameters.getVideoWidth(), parameters.getVideoHeight());
		
		// Starts the encoder, whose config callback reads normalSegments and eventSegments, which
		// initRecorders only creates afterwards.
		setAudioOnly(parameters.isEnabled());
		initRecorders();

		setState(3);
	}

	public void stop() {
		Logger.debug("CameraRecorder", "stop()");

		releaseCamera();
		stopEncoder();
		
		if (pipeline != null) {
			pipeline.stop();
			pipeline = null;
		}

		// Back to 2 so start may run again; the next start builds a new encoder, new segment
		// queues and a new builder.
		state = 2;
	}

	public void flush() {
		// Valid only after start, because initRecorders is what creates segmentBuilder.
		segmentBuilder.requestKeyFrame();
	}

	void initRecorders() {
		Logger.debug("CameraRecorder", "+++++ init()");
		
		normalSegments = new SegmentQueue();
		eventSegments = new SegmentQueue();
		segmentBuilder = new SegmentBuilder(normalSegments, eventSegments, null);
		// Passes the metadata source held at this moment; a later setMetadataSource does not reach
		// this builder.
		segmentBuilder.setSampleSource(metadataSource);
		
		Logger.debug("CameraRecorder", "----- init()");
	}
}
