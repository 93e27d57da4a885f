/*
 * Drives an Android MediaRecorder whose encoded output goes to a local socket rather than a file.
 * start picks a mode label from which sources are set, connects the socket, configures, prepares
 * and starts the recorder, and reports onStarted or one error code through the callback. stop
 * releases recorder and socket and reports onStopped.
 */
package com.torvivio.optimus.blackbox;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.view.Surface;

import com.torvivio.caroo.util.CarooLog;
import com.torvivio.lib.recorder.RecordingProfile;

import java.io.FileDescriptor;
import java.io.IOException;

public class MediaRecorderWrapper {
	static final String TAG = "MediaRecorderWrapper";

	/**
	 * Both listeners are built at field initialization with this wrapper so they can reach
	 * callback.
	 */
	private MediaRecorder.OnInfoListener infoListener = new RecorderInfoListener(this);
	private MediaRecorder.OnErrorListener errorListener = new RecorderErrorListener(this);
	private LocalSocket socket;
	private MediaRecorder recorder;
	private String mode;
	final RecorderCallback callback;

	public MediaRecorderWrapper(RecorderCallback callback) {
		this.callback = callback;
	}

	/**
	 * Works in any state: release runs even if stop throws, the socket closes afterwards, and
	 * onStopped is sent even when nothing was running.
	 */
	public void stop() {
		if (recorder != null) {
			try {
				CarooLog.debug(TAG, "[+] stop video recorder");

				recorder.stop();

				CarooLog.debug(TAG, "[-] stop video recorder");
			} catch (Exception e) {
				CarooLog.error(TAG, "stop(): " + mode + "Failed to stop media recorder", e);
			} finally {
				CarooLog.debug(TAG, "[+] release video recorder");

				recorder.release();
				recorder = null;

				CarooLog.debug(TAG, "[-] release video recorder");
			}
		}

		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				CarooLog.error(TAG, "stop(): " + mode + "Failed to close socket", e);
			} finally {
				socket = null;
			}
		}

		if (callback != null) {
			callback.onStopped();
		}
	}

	public void start(Camera camera, Surface previewDisplay, String socketName, RecordingProfile profile) {
		// -1 marks an absent source; with neither source set, start reports 7 and creates no
		// socket or recorder.
		if (profile.getVideoSource() != -1 && profile.getAudioSource() != -1) {
			mode = "[AV]";
		} else if (profile.getVideoSource() != -1) {
			mode = "[V]";
		} else if (profile.getAudioSource() != -1) {
			mode = "[A]";
		} else {
			CarooLog.error(TAG, "start(): Invalid params");
			if (callback != null) {
				callback.onError(7);
			}
			return;
		}

		// create send socket
		socket = new LocalSocket();
		FileDescriptor fd;
		try {
			// The recorder writes to this socket's descriptor, so something must already listen on
			// socketName; a failed connect closes the socket and reports 10.
			socket.connect(new LocalSocketAddress(socketName));
			fd = socket.getFileDescriptor();
		} catch (Exception e) {
			CarooLog.error(TAG, "start(): " + mode + " Failed to connect send socket", e);
			try {
				socket.close();
			} catch (Exception e2) {
			}
			socket = null;

			if (callback != null) {
				callback.onError(10);
			}
			return;
		}

		recorder = new MediaRecorder();
		// The camera is unlocked before setCamera so MediaRecorder can take it over.
		if (camera != null) {
			camera.unlock();
			recorder.setCamera(camera);
		}

		recorder.setOnErrorListener(errorListener);
		recorder.setOnInfoListener(infoListener);

		// MediaRecorder needs sources set before setOutputFormat, and sizes, rates and encoders
		// after it, so this order must stay.
		if (profile.getVideoSource() != -1) {
			recorder.setVideoSource(profile.getVideoSource());
		}

		if (profile.getAudioSource() != -1) {
			recorder.setAudioSource(profile.getAudioSource());
		}

		recorder.setOutputFormat(profile.getOutputFormat());
		recorder.setOutputFile(fd);

		if (profile.getVideoSource() != -1) {
			recorder.setVideoSize(profile.getVideoWidth(), profile.getVideoHeight());

			// Optional settings left at -1 keep the recorder's defaults.
			if (profile.getVideoFrameRate() != -1) {
				recorder.setVideoFrameRate(profile.getVideoFrameRate());
			}
			if (profile.getVideoBitRate() != -1) {
				recorder.setVideoEncodingBitRate(profile.getVideoBitRate());
			}

			recorder.setVideoEncoder(profile.getVideoEncoder());
		}

		if (profile.getAudioSource() != -1) {
			if (profile.getAudioChannels() != -1) {
				recorder.setAudioChannels(profile.getAudioChannels());
			}
			if (profile.getAudioSamplingRate() != -1) {
				recorder.setAudioSamplingRate(profile.getAudioSamplingRate());
			}
			if (profile.getAudioEncodingBitRate() != -1) {
				recorder.setAudioEncodingBitRate(profile.getAudioEncodingBitRate());
			}
			recorder.setAudioEncoder(profile.getAudioEncoder());
		}

		recorder.setMaxDuration(profile.getMaxDuration());
		recorder.setPreviewDisplay(previewDisplay);

		// Prepare and start failures each undo everything: socket closed, recorder reset and
		// released, then codes 4 and 5 respectively.
		try {
			recorder.prepare();
		} catch (Exception e) {
			CarooLog.error(TAG, "start(): " + mode + " Failed to prepare media recorder", e);
			try {
				socket.close();
			} catch (Exception e2) {
			}
			socket = null;
			recorder.reset();
			recorder.release();
			recorder = null;

			if (callback != null) {
				callback.onError(4);
			}
			return;
		}

		try {
			recorder.start();
		} catch (Exception e) {
			CarooLog.error(TAG, "start(): " + mode + " Failed to start media recorder", e);
			try {
				socket.close();
			} catch (Exception e2) {
			}
			socket = null;
			recorder.reset();
			recorder.release();
			recorder = null;

			if (callback != null) {
				callback.onError(5);
			}
			return;
		}

		if (callback != null) {
			callback.onStarted();
		}
	}

}
