/*
 * Background loop that cuts event clips out of a rolling queue of video segments. Each pass,
 * collectPreRoll scans the queue up to the first marked segment, drops the oldest segments beyond
 * half the event buffer length, and fills WriteState. A pending pre-buffer request then writes the
 * queue to a root file. A marker makes the pass wait until enough footage follows, then write an
 * event mp4 with its metadata track and audio, and report the path. Passes repeat every 500 ms
 * until a closed segment ends the stream; the queue is then cleared and the listener told.
 */
package com.torvivio.lib.recording.writer;

import android.os.SystemClock;

import com.torvivio.lib.logging.Logger;
import com.torvivio.lib.media.Mp4Writer;
import com.torvivio.lib.recorder.frames.Frame;
import com.torvivio.lib.recorder.frames.FrameSegment;
import com.torvivio.lib.recorder.frames.PacketBuffer;
import com.torvivio.lib.recording.RecordingConfig;
import com.torvivio.lib.metadata.MediaSample;
import com.torvivio.lib.metadata.TrackWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class EventWriterThread extends Thread {
	final EventWriter owner;
	/**
	 * Dropped time still owed to the audio pool and not yet matched by removed buffers; it carries
	 * over from one call to the next.
	 */
	private int pendingUnits = 0;
	/**
	 * Scratch list of durations that collectPreRoll refills each pass and leaves empty when it
	 * returns.
	 */
	private final List segmentDurations = new ArrayList();
	
	public EventWriterThread(EventWriter owner, String name) {
		super(name);
		this.owner = owner;
	}
	
	/**
	 * Returns -1 as soon as a closed segment is found; otherwise it sums the queued segment
	 * lengths in milliseconds (getDurationSeconds gives ticks / 90).
	 */
	private int bufferedUnits() {
		int totalSeconds = 0;
		final Iterator it = owner.videoSource.iterator();
		while (it.hasNext()) {
			final FrameSegment segment = (FrameSegment) it.next();
			// A closed segment means the stream has ended, and the -1 lets run's wait loop stop
			// instead of waiting for the full length.
			if (segment.isClosed()) {
				return -1;
			}
			totalSeconds += segment.getDurationSeconds();
		}
		return totalSeconds;
	}
	
	private int sumDurations(List durations) {
		int sum = 0;
		Iterator it = durations.iterator();
		while (it.hasNext()) {
			sum += ((Integer)it.next()).intValue();
		}
		return sum;
	}
	
	/**
	 * Stamps each frame with the running timestamp divided by 90 and then advances it by
	 * frame.getSize(), returning the value so the next segment continues where this one ended.
	 * Example: starting at 0 with two frames of size 9000 stamps them 0 and 100 and returns 18000.
	 */
	private long writeFrames(Mp4Writer writer, FrameSegment segment, long timestamp, TrackWriter trackWriter) {
		final Iterator it = segment.iterator();
		while (it.hasNext()) {
			final Frame frame = (Frame) it.next();
			try {
				writer.writeVideoSample((int) (timestamp / 90L), frame.getData(), frame.isKeyFrame());
				
				// add frames to sampler
				final MediaSample sample = frame.getSample();
				if (sample != null && trackWriter != null) {
					// The metadata sample gets the same time value as the video sample, so the two
					// tracks line up.
					sample.getCounter().setValue((int)(timestamp/90L));
					trackWriter.writeEntry(sample);
				}
			} catch (IOException failure) {
				// A failed frame is logged and skipped, but the timestamp still advances, so later
				// frames keep their spacing.
				Logger.error(owner.name, "Failed to write video frame", failure);
			}
			timestamp += frame.getSize();
		}		
		return timestamp;
	}
	
	/**
	 * Returns null when the owner is marked stopped. Otherwise it opens an mp4 at path with the
	 * owner's frame size and init data, and declares an audio track only when an audio pool
	 * exists.
	 */
	private Mp4Writer openWriter(String path) throws IOException {
		if (owner.stopped) {
			return null;
		}
		final Mp4Writer writer = new Mp4Writer();
		writer.setFile(path);
		writer.setVideoFrameRate(2);
		writer.setVideoSize(owner.width, owner.height);
		writer.setVideoInitData(owner.extraData);
		if (owner.unitSource != null) {
			writer.setAudioSampleRate(1);
		}
		writer.open();
		return writer;
	}
	
	/** A failed close (the file is then unplayable) is reported as a write error, 13. */
	private void closeWriter(Mp4Writer writer) {
		try {
			writer.close();
		} catch (IOException e) {
			Logger.error(owner.name, "Failed to close mp4 writer", e);
			if (owner.listener != null) owner.listener.onError(13);
		}
	}

	/**
	 * Writes queued segments, oldest first, into one root-directory file until a closed segment or
	 * the flagTime limit is reached; nothing is removed from the queue. onFileClosed is sent even
	 * when no file was opened, with a null path.
	 */
	private void writeEventFile(int flagTime) {
		// flagTime is in milliseconds, so the limit is flagTime times 90 in 90 kHz ticks.
		final long maxDuration = flagTime * 90;
		long duration = 0;
		String path = null;
		Mp4Writer writer = null;
		TrackWriter trackWriter = null;
		try {
			final Iterator it = owner.videoSource.iterator();
			while (it.hasNext()) {
				final FrameSegment segment = (FrameSegment) it.next();
				if (writer == null) {
					if (segment.isClosed()) {
						Logger.debug(owner.name, "Got end flag while writing event file");
						break;
					}
					// create a new file and writer
					path = owner.eventStorage.rootFilePath(segment.getTimestamp());
					writer = openWriter(path);
					try {
						// When TrackWriter throws IllegalStateException, the clip is written
						// without metadata instead of being aborted.
						trackWriter = new TrackWriter(owner.eventStorage.metaPathFor(path));
					} catch (IllegalStateException ise) {
						trackWriter = null;
					}
				}
				
				duration = writeFrames(writer, segment, duration, trackWriter);
				if (segment.isClosed()) {
					Logger.debug(owner.name, "Got end flag while writing event file");
					break;
				}
				// The limit is checked only after a whole segment, so a file can run past it by up
				// to one segment.
				if (duration >= maxDuration) {
					Logger.info(owner.name, String.format("max duration reached: %dsec (target:%dsec)", (duration / 90000L), (maxDuration / 90000L)));
					break;
				}
			}
		} catch (Exception e) {
			int errorCode;
			if (e instanceof IOException) {
				Logger.error(owner.name, "Failed to create mp4 writer", e);
				errorCode = 13;
			} else {
				Logger.error(owner.name, "Uncaught exception", e);
				errorCode = 99;	
			}
			if (owner.listener != null) {
				owner.listener.onError(errorCode);
			}
		}
		// Closing after the try means a failure partway through still finalises what was written.
		if (writer != null) {
			closeWriter(writer);
		}
		if (trackWriter != null) {
			trackWriter.close();
		}
		if (owner.listener != null) {
			owner.listener.onFileClosed(path);
		}
	}
	
	/**
	 * Scans oldest first, recording each duration, and stops at the first marked segment. It
	 * clears that marker so later passes do not fire on it again. Any closed segment seen before
	 * the marker sets endOfStream.
	 */
	private void collectPreRoll(WriteState state) {
		int eventFlags = 0;
		int endFlags = 0;
		final Iterator it = owner.videoSource.iterator();
		while (it.hasNext()) {
			final FrameSegment segment = (FrameSegment) it.next();
			final int seconds = segment.getDurationSeconds();
			segmentDurations.add(new Integer(seconds));
			
			if (segment.isClosed()) {
				endFlags++;
			}
			if (segment.hasMarkerFlag()) {
				segment.clearMarker();
				eventFlags++;
				Logger.logError(owner.name, ">>>>> got event flag");
				break;
			}
		}
		
		// The total counts only the segments up to and including the marker.
		int totalQueuedSeconds = sumDurations(segmentDurations);
		
		// drop the oldest segments beyond half of the event buffer length
		int segmentsToDrop = 0;
		int dropSum = 0;
		if (segmentDurations.size() > 0) {
			int oldestDuration = ((Integer)segmentDurations.get(0)).intValue();
			// Example with EVENT_BUFFER_LENGTH 60 (half 30) and durations 10, 10, 10, 10, 10: at
			// total 50, 50 - 10 > 30 drops one; at 40, 40 - 10 = 30 stops. That leaves one segment
			// to drop and a dropSum of 10.
			while (totalQueuedSeconds - oldestDuration > RecordingConfig.EVENT_BUFFER_LENGTH / 2) {
				dropSum += oldestDuration;
				segmentsToDrop++;
				segmentDurations.remove(0);
				totalQueuedSeconds = sumDurations(segmentDurations);
				oldestDuration = ((Integer)segmentDurations.get(0)).intValue();
			}
			segmentDurations.clear();
		}
		// One poll per dropped duration, made only after the scan so the iterator above is not
		// disturbed.
		while (--segmentsToDrop >= 0) {
			owner.videoSource.poll();
		}
		// Audio is trimmed by the same dropped amount so it stays aligned with the remaining
		// video.
		if (owner.unitSource != null && dropSum > 0) {
			dropPastUnits(dropSum);
		}
		state.endOfStream = (endFlags > 0);
		state.eventFlag = (eventFlags > 0);
		state.bufferedSize = totalQueuedSeconds;
	}
	
	/**
	 * Takes buffers from the audio pool while more than 999 is owed, subtracting each buffer's
	 * getSize, and carries the remainder into the next call. Example: 400 owed plus 800 gives
	 * 1200; one buffer of size 1000 leaves 200, and the loop stops.
	 */
	private void dropPastUnits(int seconds) {
		pendingUnits += seconds;
		while (pendingUnits > 999) {
			final PacketBuffer unit = owner.unitSource.takeReadBuffer();
			if (unit != null) {
				pendingUnits -= unit.getSize();
			} else {
				Logger.logError(owner.name, "unit is null");
				break;
			}
			Logger.warn(owner.name, "dropPastChunkUnits() " + pendingUnits);
		}
	}
	
	public void run() {
		WriteState state = new WriteState(this);
		
		while (true) {
			
			collectPreRoll(state);
			
			// The request is honoured only once something is queued; until then the flag stays
			// set.
			if (owner.preBufferPending && state.bufferedSize > 0) {
				Logger.logError(owner.name, ">>>>> pre buffer write flag");
				owner.preBufferPending = false;
				writeEventFile(state.bufferedSize);
			}
			
			if (state.eventFlag) {
				final long startTime = SystemClock.elapsedRealtime();
				Mp4Writer writer = null;
				TrackWriter trackWriter = null;
				String path = null;
				
				// The clip covers the queued pre-roll plus half the buffer length after the
				// marker, capped at the full length. Example with length 60: 20 queued gives 50,
				// and 40 queued gives 70, which is capped to 60.
				int remainingSeconds = (state.bufferedSize + RecordingConfig.EVENT_BUFFER_LENGTH / 2);
				if (remainingSeconds > RecordingConfig.EVENT_BUFFER_LENGTH) {
					remainingSeconds = RecordingConfig.EVENT_BUFFER_LENGTH;
				}
				
				long maxDuration = remainingSeconds * 90;
				int bufferedUnits;
				long duration = 0;
				
				// Checks every 100 ms. The whole queue is counted here, including segments after
				// the marker.
				while ((bufferedUnits = bufferedUnits()) < remainingSeconds) {
					if (bufferedUnits == -1) {
						// end of stream while waiting
						break;
					}
					SystemClock.sleep(100);
				}
				try {
					// Unlike writeEventFile, this opens a file even when the first segment is
					// already closed, and it writes from the queue head through the segments after
					// the marker.
					final Iterator it = owner.videoSource.iterator();
					while (it.hasNext()) {
						final FrameSegment segment = (FrameSegment) it.next();
						if (writer == null) {
							// create a new file and writer
							path = owner.eventStorage.eventFilePath(segment.getTimestamp());
							writer = openWriter(path);
							try {
								trackWriter = new TrackWriter(owner.eventStorage.metaPathFor(path));
							} catch (IllegalStateException ise) {
								trackWriter = null;
							}
						}
						
						duration = writeFrames(writer, segment, duration, trackWriter);
						if (segment.isClosed()) {
							Logger.debug(owner.name, "Got end flag while writing event file");
							break;
						}
						if (duration >= maxDuration) {
							Logger.info(owner.name, String.format("max duration reached: %dsec (target:%dsec)", (duration / 90000L), (maxDuration / 90000L)));
							break;
						}
					}
										
					// Audio buffers are iterated until their total reaches the video length in
					// duration / 90 units, each packet counting 20. Example: a video duration of
					// 90000 gives 1000, which is reached after 50 packets.
					if (owner.unitSource != null) {
						long audioDuration = 0;
						Iterator itUnit = owner.unitSource.iterateRead();
						while (itUnit.hasNext()) {
							final PacketBuffer unit = (PacketBuffer) itUnit.next();
							writer.writeAudioChunk(unit.getData(), unit.getCapacity(), unit.getPacketCount());
							audioDuration += (20 * unit.getPacketCount());
							if (audioDuration >= duration / 90L) {
								break;
							}
						}
					}
					
				} catch (Exception e) {
					int errorCode;
					if (e instanceof IOException) {
						Logger.error(owner.name, "Failed to create mp4 writer", e);
						errorCode = 13;
					} else {
						Logger.error(owner.name, "Uncaught exception", e);
						errorCode = 99;	
					}
					if (owner.listener != null) {
						owner.listener.onError(errorCode);
					}
				}
				
				if (writer != null) {
					closeWriter(writer);
					if (trackWriter != null) trackWriter.close();
				}
				
				final long endTime = SystemClock.elapsedRealtime();
				Logger.debug(owner.name, "Event writing time : " + (endTime - startTime) + "ms");
				
				// Sent even after an error, with the path chosen so far, which may be null.
				if (owner.listener != null) {
					owner.listener.onFileCreated(path);
				}
			}
			// endOfStream comes from this pass's scan, so any event found in the same pass is
			// still written before the loop ends.
			if (state.endOfStream) {
				Logger.debug(owner.name, "End of video stream");
				break;
			}
			SystemClock.sleep(500);
		}
		// Clearing drops everything left, including segments queued after the closed one.
		owner.videoSource.clear();
		
		if (owner.listener != null) {
			owner.listener.onEventFinished();
		}

		Logger.warn(owner.name, "Event Writer thread exit!");
	}
	
}
