/*
 * Cuts event clips out of the owner's shared frame queue. run scans the queue every 500 ms through
 * collectUnits, which trims old head groups and records end, trigger and queued time in one reused
 * EventWriteState. On a trigger it waits until enough time follows the event, then writes groups
 * from the queue head into a new mp4 with a metadata track. After each trigger it decrements the
 * owner's pending event count and notifies the listener. Groups are read in place; only the
 * trimming and the final clear remove them from the queue.
 */
package com.torvivio.optimus.blackbox;

import android.os.SystemClock;

import com.torvivio.caroo.util.CarooLog;
import com.torvivio.lib.media.Mp4Writer;
import com.torvivio.lib.recording.RecordingConfig;
import com.torvivio.lib.metadata.MediaSample;
import com.torvivio.lib.metadata.TrackWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * record event files
 * 
 */
class EventWriterThread extends Thread {

	/**
	 * Path of the event file being written; openWriter sets it, the metadata track path is derived
	 * from it, and it is cleared after closing.
	 */
	private String filePath = null;

	final EventWriter owner;
	/**
	 * Scratch list of group durations reused by collectUnits, emptied at the end of each call that
	 * fills it.
	 */
	private final List unitDurations = new ArrayList();

	public EventWriterThread(EventWriter owner, String name) {
		super(name);
		this.owner = owner;
	}

	/**
	 * Sums the durations of all queued groups, or returns -1 as soon as a last group is met, so
	 * the wait loop in run also stops at stream end.
	 */
	private int queuedDuration() {
		int duration = 0;
		for (FrameGroup group : owner.queue) {
			if (group.isLast()) {
				duration = -1;
				break;
			}
			duration += group.getDuration();
		}
		return duration;
	}

	private int sumDurations(List list) {
		int duration = 0;
		for (Integer iDuration : (List<Integer>) list) {
			duration += iDuration;
		}
		return duration;
	}

	/**
	 * Writes each unit at pts, kept in 90 kHz ticks and passed as milliseconds (pts / 90), and
	 * stamps the same millisecond value on the unit's metadata sample; returns pts advanced by
	 * every unit's duration. With a null writer, as while paused, units are skipped but pts still
	 * advances. A failed unit is logged and the rest continue.
	 */
	private long writeFrames(Mp4Writer writer, FrameGroup group, long pts, TrackWriter mp4sWriter) {
		for (AccessUnit au : group) {
			if (writer != null) {
				try {
					writer.writeVideoSample(pts / 90, au.getData(), au.isKeyFrame());

					MediaSample frame = au.getFrame();
					if (frame != null) {
						frame.getCounter().setValue((int) (pts / 90));
						mp4sWriter.writeEntry(frame);
					}
				} catch (IOException e) {
					CarooLog.error(owner.tag, "Failed to write video frame", e);
				}
			}
			pts += au.getDuration();
		}

		return pts;
	}

	/**
	 * Returns null without creating a file while the owner is paused; otherwise opens an mp4 named
	 * from the first group's start time, and filePath is valid only after this call.
	 */
	private Mp4Writer openWriter(long firstFramePts) throws IOException {
		Mp4Writer writer = null;
		if (!owner.paused) {
			filePath = owner.storage.newEventPath(firstFramePts);
			CarooLog.debug(owner.tag, "Create new mp4 file: " + filePath);
			writer = new Mp4Writer(filePath);
			writer.setVideoFrameRate(1);
			writer.setVideoSize(owner.width, owner.height);
			writer.setVideoExtraData(owner.mp4Config);
			writer.open();
		}

		return writer;
	}

	/**
	 * Scans the queue up to and including the first group flagged for an event, clearing that flag
	 * so the same event is not written again.
	 */
	private void collectUnits(EventWriteState state) {
		int endCount = 0;
		boolean eventFlagFound = false;

		for (FrameGroup group : owner.queue) {
			unitDurations.add(new Integer(group.getDuration()));
			if (group.isLast()) {
				endCount++;
			}

			if (group.isKeyRequested()) {
				group.setKeyRequested(false);
				CarooLog.debug(owner.tag, ">>>>> got event flag");
				eventFlagFound = true;
				break;
			}
		}

		int durationMs = sumDurations(unitDurations);
		int discardCount = 0;
		// Drops head groups while the time after the head exceeds half the interval. E.g. with a
		// half interval of 10000 ms and fifteen 1000 ms groups, margin starts at 14000, four heads
		// go, and margin stops at 10000 with durationMs 11000. A single remaining entry gives
		// margin 0, so the list never empties.
		if (unitDurations.size() > 0) {
			int head = (Integer) unitDurations.get(0);
			int margin = durationMs - head;

			while (margin > (RecordingConfig.DEFAULT_INTERVAL_MS / 2)) {
				++discardCount;
				unitDurations.remove(0);

				durationMs = sumDurations(unitDurations);
				head = (Integer) unitDurations.get(0);
				margin = durationMs - head;
			}

			unitDurations.clear();
		}

		if (discardCount > 0) {
			CarooLog.debug(owner.tag, "drop past acess unit : " + discardCount);
			// remove discarded item from queue
			for (int i = 0; i < discardCount; ++i) {
				owner.queue.poll();
			}
		}

		// All three fields are overwritten on each pass, so nothing carries over from an earlier
		// scan.
		state.endOfStream = endCount > 0;
		state.triggered = eventFlagFound;
		state.durationMs = durationMs;
	}

	@Override
	public void run() {
		EventWriteState state = new EventWriteState(this);
		while (true) {
			collectUnits(state);

			if (state.triggered) {
				// Units queued before the event are already included in
				// state.durationMs.
				final long then = SystemClock.elapsedRealtime();
				Mp4Writer writer = null;
				TrackWriter mp4sWriter = null;

				// Clip length is the trimmed pre-event time plus half an interval, capped at one
				// interval; e.g. 8000 ms before with a 20000 ms interval gives 18000 ms, and
				// maxPts is that in 90 kHz ticks.
				int target = (RecordingConfig.DEFAULT_INTERVAL_MS / 2) + state.durationMs;
				if (target > RecordingConfig.DEFAULT_INTERVAL_MS) {
					target = RecordingConfig.DEFAULT_INTERVAL_MS;
				}
				final long maxPts = 90l * target;
				long pts = 0;

				CarooLog.debug(owner.tag, "Wait frames... : duration in queue = " + state.durationMs + "ms");
				int duration = 0;
				// Polls every 100 ms until the queue holds the target time or a last group
				// arrives; there is no other exit.
				while (true) {
					duration = queuedDuration();
					CarooLog.debug(owner.tag, String.format("=====> wait : %d / %d ms", duration, target));
					if (duration >= target || duration == -1) {
						break;
					}

					SystemClock.sleep(100);
				}
				CarooLog.debug(owner.tag, "Ready to write event file : duration in queue = " + duration + "ms");
				try {
					// The file opens lazily on the first group so its name uses that group's start
					// time.
					for (FrameGroup group : owner.queue) {
						if (writer == null) {
							writer = openWriter(group.getStartTime());
							mp4sWriter = writer == null ? null : new TrackWriter(owner.storage.getMetaPath(filePath));
						}
						pts = writeFrames(writer, group, pts, mp4sWriter);

						if (group.isLast()) {
							CarooLog.debug(owner.tag, "Got end flag while writing event file");
							break;
						}

						if (pts >= maxPts) {
							CarooLog.info(
									owner.tag,
									String.format("max duration reached: %dsec (target:%dsec)", (pts / 90000),
											(maxPts / 90000)));
							break;
						}
					}
				} catch (Exception e) {
					// Any failure while writing is reported once: 13 for I/O errors, 99 otherwise;
					// a writer already opened is still closed below.
					int error = 99;
					if (e instanceof IOException) {
						CarooLog.error(owner.tag, "Failed to create mp4 writer", e);
						error = 13;
					} else {
						CarooLog.error(owner.tag, "Uncaught exception", e);
					}

					if (owner.listener != null) {
						owner.listener.onError(error);
					}
				}

				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						CarooLog.error(owner.tag, "Failed to close mp4 writer", e);
						if (owner.listener != null) owner.listener.onError(13);
					}
					if (mp4sWriter != null) {
						mp4sWriter.close();
					}
					filePath = null;
				}

				final long now = SystemClock.elapsedRealtime();
				CarooLog.debug(owner.tag, "Event writing time : " + (now - then) + "ms");

				// decrement of pending event counter
				synchronized (owner) {
					--owner.realEventCount;
				}

				if (owner.listener != null) {
					owner.listener.onEventExtracted(false);
				}
			}

			// Checked after any event write, so an event seen in the same scan as the end is
			// written before the queue is cleared and the thread stops.
			if (state.endOfStream) {
				CarooLog.debug(owner.tag, "End of video stream");
				owner.queue.clear();
				if (owner.listener != null) {
					owner.listener.onStopped();
				}
				break;
			}

			// wait for more frames
			SystemClock.sleep(500);
		}

		CarooLog.debug(owner.tag, "Event Writer thread exit!");
	}
}
