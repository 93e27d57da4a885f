/*
 * Background loop that checks free storage every 100 ms and then drains queued frame segments into
 * MP4 files. It opens each file lazily from a segment's timestamp and rolls to a new one once the
 * file reaches the maximum duration. Frames also feed an optional metadata track, and audio
 * buffers from unitSource are interleaved up to the video time. A closed segment ends the stream;
 * other exceptions become one error code for the listener, and the open file is closed before
 * onWriteFinished. Storage levels set the owner's paused and closing flags, and while paused,
 * segments are consumed but dropped.
 */
package com.torvivio.lib.recording.writer;

import android.os.SystemClock;

import com.torvivio.lib.recording.RecordingConfig;
import com.torvivio.lib.metadata.MediaSample;
import com.torvivio.lib.metadata.TrackWriter;
import com.torvivio.lib.logging.Logger;
import com.torvivio.lib.media.Mp4Writer;
import com.torvivio.lib.recorder.frames.Frame;
import com.torvivio.lib.recorder.frames.FrameSegment;
import com.torvivio.lib.recorder.frames.PacketBuffer;

import java.io.IOException;

class NormalWriterThread extends Thread {
	final NormalWriter owner;

	private String filePath = null;

	public NormalWriterThread(NormalWriter owner, String threadName) {
		super(threadName);
		this.owner = owner;
	}

	private long writeFrames(Mp4Writer videoWriter, FrameSegment segment,
			long totalProcessedVideoPts, TrackWriter trackwriter) {
		for (Frame frame : segment) {

			try {
				// Each frame is stamped with the running total divided by 90 (milliseconds), and
				// the total then grows by the frame's getSize; a total of 450000 stamps the frame
				// at 5000 ms.
				videoWriter.writeVideoSample((int) (totalProcessedVideoPts / 90),
						frame.getData(), frame.isKeyFrame());

				MediaSample sample = frame.getSample();
				if (sample != null && trackwriter != null) {

					// The metadata entry gets the same millisecond time as its video frame.
					sample.getCounter().setValue((int) (totalProcessedVideoPts / 90));

					trackwriter.writeEntry(sample);
				}

			} catch (IOException e) {
				// A failed frame is logged and skipped, but the running total still advances
				// below, so later frames keep their timing.
				Logger.error(owner.name, "Failed to write video frame",
						e);

			}

			totalProcessedVideoPts += frame.getSize();
		}

		return totalProcessedVideoPts;
	}

	/**
	 * Returns null while the owner is paused, so no file path is created and no file is opened.
	 */
	private Mp4Writer createWriter(long pts) throws IOException {
		Mp4Writer writer = null;

		if (owner.paused) {

		} else {
			filePath = owner.storage.dailyNormalFilePath(pts);

			Logger.debug(owner.name, "Create new mp4 file: " + filePath);

			writer = new Mp4Writer();

			writer.setFile(filePath);

			writer.setVideoFrameRate(2);

			writer.setVideoSize(owner.width, owner.height);
			writer.setVideoInitData(owner.extraData);

			if (owner.unitSource != null) {
				writer.setAudioSampleRate(1);
			}

			writer.open();
		}

		return writer;
	}

	private void checkStorage() {
		long availableSpace = owner.storage.getAvailableMb();

		if (availableSpace < owner.storage.getReserveMb()) {

			if (!owner.lowSpaceWarned) {
				if (owner.listener != null) {
					owner.listener
							.onWarningLevel(availableSpace < 0 ? 0 : availableSpace);
				}
				owner.lowSpaceWarned = true;
			}

			long target = owner.storage.getReserveMb();
			// A negative reading is added to the target: reserve 500 with -100 available gives a
			// target of 600.
			if (availableSpace < 0) {
				target += Math.abs(availableSpace);
			}

			long availableAfterDelete = owner.storage.ensureFreeSpace(target, filePath);
			Logger.warn(owner.name, String.format("Delete elder normal files... %dMB available", availableAfterDelete));

			// From here on the thresholds are compared against the value returned by
			// ensureFreeSpace rather than a fresh space query.
			availableSpace = availableAfterDelete;
		}

		// Three bands: below SPACE_MIN_MB it closes and pauses, below SPACE_CRITICAL_MB it only
		// pauses, otherwise both flags are cleared with one listener call per cleared state.
		if (availableSpace < RecordingConfig.SPACE_MIN_MB) {
			if (owner.closing) {
				// already closing, do nothing
			} else {
				if (owner.listener != null) {
					owner.listener.onStallLevel(availableSpace);
				}
				owner.closing = true;
				// Pausing only stops createWriter from opening the next file; a writer already
				// open keeps receiving frames until it is rolled.
				owner.paused = true;
			}
		} else if (availableSpace < RecordingConfig.SPACE_CRITICAL_MB) {
			if (owner.paused) {
				// already paused, do nothing
			} else {
				if (owner.listener != null) {
					owner.listener.onCriticalLevel(availableSpace);
				}
				owner.paused = true;
			}
		} else {
			if (owner.closing) {
				if (owner.listener != null) {
					owner.listener.onStallCleared();
				}
				owner.closing = false;
			}

			if (owner.paused) {
				// resume
				if (owner.listener != null) {
					owner.listener.onCriticalCleared();
				}
				owner.paused = false;
			}

			owner.paused = false;
		}
	}

	@Override
	public void run() {
		Mp4Writer mp4Writer = null;
		TrackWriter trackWriter = null;
		
		FrameSegment segment;
		long videoPts = 0;
		long lastAudioTime = 0;
		// The maximum file length in the same units as videoPts (milliseconds times 90); a 60000
		// ms default would give 5400000.
		final long maxDuration = RecordingConfig.DEFAULT_MAX_DURATION_MS * 90;

		if (owner.listener != null) {
			owner.listener.onWriteStarted();
		}

		try {
			for (;;) {
				/* sleep 100ms */
				SystemClock.sleep(100);

				/* check storage */
				checkStorage();

				/* write all queued segments */
				for (;;) {
					// poll returns null once the queue is empty, which ends this batch and sends
					// the loop back to sleep.
					segment = owner.videoSource.poll();
					if (segment == null)
						break;

					/* create new mp4 writer */
					if (mp4Writer == null) {
						// A stream closed before any file is open ends without creating one.
						if (segment.isClosed()) {
							throw new WriterException(owner);
						}

						// Returns null while paused; the segment is then consumed without being
						// written.
						mp4Writer = createWriter(segment.getTimestamp());

						try {
							// The metadata path is derived from the new file's path; an
							// IllegalStateException while opening it leaves the video without
							// metadata.
							trackWriter = mp4Writer == null ? null : new TrackWriter(owner.storage
									.metaPathFor(filePath));

						} catch (IllegalStateException e) {
							trackWriter = null;
						}

						// Both clocks restart at 0 for each file, so timestamps are relative to
						// the file's start.
						videoPts = 0;
						lastAudioTime = 0;
					}

					/* write frames to mp4 */
					if (mp4Writer != null) videoPts = writeFrames(mp4Writer, segment, videoPts,
							trackWriter);
					// The closed segment's frames are written before the stream ends, so the file
					// keeps its last frames.
					if (segment.isClosed()) {
						throw new WriterException(owner);
					}

					/* write audio chunks to mp4 */
					if (mp4Writer != null && owner.unitSource != null
							&& lastAudioTime < videoPts / 90) {
						// Audio catches up to the video time at 20 ms per packet: at 1000 ms of
						// video with no audio yet, buffers are taken until 50 packets are written
						// or none is ready.
						while (true) {
							PacketBuffer buffer = owner.unitSource.takeWriteBuffer();
							if (buffer == null)
								break;
							mp4Writer.writeAudioChunk(buffer.getData(),
									buffer.getCapacity(), buffer.getPacketCount());
							lastAudioTime += buffer.getPacketCount() * 20;
							if (lastAudioTime >= videoPts / 90) {
								break;
							}
						}
					}

					/* max time over..*/
					if (mp4Writer != null && videoPts >= maxDuration) {
						// Clearing mp4Writer here makes the next segment open a new file from its
						// own timestamp.
						Logger.info(
								owner.name,
								String.format(
										"max duration reached: %dsec (target:%dsec)",
										videoPts / 90 / 1000,
										maxDuration / 90 / 1000));
						mp4Writer.close();
						mp4Writer = null;
						
						if (trackWriter != null) trackWriter.close();
						trackWriter = null;
						
						filePath = null;
					}
				}
			}
		} catch (WriterException e) {
			Logger.debug(owner.name, "End of video stream");
		} catch (Exception e) {
			// Any exception other than WriterException also ends the loop and is reported once
			// through onWriteError; the open file is still closed below.
			int errorCode = 99;

			if (e instanceof IllegalStateException) {
				Logger.error(owner.name, "Failed to create mp4 writer",
						e);
				errorCode = 1;
			} else if (e instanceof IOException) {
				Logger.error(owner.name, "Failed to create mp4 writer",
						e);
				errorCode = 13;
			} else if (e instanceof NullPointerException) {
				Logger.error(owner.name,
						"Access unit is null!, never happened. :(", e);
				errorCode = 14;
			} else {
				Logger.error(owner.name, "Uncaught exception", e);
				errorCode = 99;
			}

			if (owner.listener != null) {
				owner.listener.onWriteError(errorCode);
			}
		}

		if (mp4Writer != null) {
			try {
				mp4Writer.close();
			} catch (IOException e) {
				// A close failure is reported with the same code as an IOException inside the
				// loop.
				Logger.error(owner.name, "Failed to close mp4 writer", e);
				if (owner.listener != null) owner.listener.onWriteError(13);
			}
			if (trackWriter != null) trackWriter.close();
			filePath = null;
		}

		if (owner.listener != null) {
			owner.listener.onWriteFinished();
		}

		Logger.debug(owner.name, "Normal Writer thread exit!");
	}
}
