/*
 * Robolectric tests for the blackbox recording classes, each running its work on the test thread.
 * They cover StorageManager's quota and clean-up against a ShadowStatFs folder, VideoReader's
 * search for the mdat box, NormalWriter and EventWriter draining FrameQueues through their
 * threads' run(), and RecorderErrorListener passing a MediaRecorder error on to the callback. Each
 * queue handed to a writer ends with a group marked last.
 */
package com.torvivio.optimus.blackbox;

import static org.junit.Assert.*;

import android.media.MediaRecorder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlackboxWritersTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** The "Full" store size (0) leaves the whole free space; a lost normal folder deletes nothing. */
	@Test
	public void storageFullSettingAndMissingNormalFolder() {
		// Converts megabytes to StatFs blocks, so the registered stats read as 2000 MB total, 1000
		// MB free and 1000 MB available.
		int blocksPerMb = 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
		ShadowStatFs.registerStats(tmp.getRoot(), 2000 * blocksPerMb, 1000 * blocksPerMb, 1000 * blocksPerMb);
		StorageManager storage = new StorageManager(tmp.getRoot().getPath());
		storage.setQuota(0);
		assertEquals(1000, storage.getAvailableMb());
		// The delete succeeding shows that the StorageManager constructor made this folder under
		// the root, and that it is still empty.
		assertTrue(new File(tmp.getRoot(), "CaroO/normal").delete());
		// Asking for 2000 MB with nothing to delete still gives back the 1000 MB that is
		// available.
		assertEquals(1000, storage.ensureFreeSpace(2000, null));
	}

	@Test
	public void mdatFoundAfterDoubledM() throws Exception {
		// A second 'm' comes right before "mdat", so the search must not lose that 'm' after the
		// first match fails; once mdat is found, the stream is left just past it, and the next
		// read gives '!'.
		InputStream in = new ByteArrayInputStream("ftypmmdat!".getBytes());
		new VideoReader(null, new FrameQueue(), null).findMdatBox(in);
		assertEquals('!', in.read());
	}

	/** Out of space (StatFs shows none here): groups still reach the event queue, the end mark too. */
	@Test
	public void normalWriterOutOfSpaceStillFeedsEventQueue() {
		FrameQueue pending = new FrameQueue(), written = new FrameQueue();
		FrameGroup last = new FrameGroup();
		last.setLast(true);
		pending.add(new FrameGroup());
		pending.add(last);
		// No stats are registered for this root, so ShadowStatFs reports no space at all.
		NormalWriter writer = new NormalWriter(new StorageManager(tmp.getRoot().getPath()), pending, written,
				1, new byte[0], 640, 480, 30, null);
		writer.startWriting();
		// Calling run() directly keeps the writer on the test thread, so outOfSpace and the queue
		// size are final when they are checked.
		new NormalWriterThread(writer, "normal").run();
		assertTrue(writer.outOfSpace);
		assertEquals(2, written.size());
	}

	/** Paused: no clip and no error; a .meta that cannot be made: the clip is closed, one error. */
	@Test
	public void eventWriterPausedOrWithoutTrackFile() {
		final List<Integer> errors = new ArrayList<Integer>();
		EventWriterCallback callback = new EventWriterCallback() {
			public void onStopped() {}
			public void onEventExtracted(boolean fake) {}
			public void onError(int what) { errors.add(what); }
			public void onExtracting() {}
		};
		StorageManager storage = new StorageManager(tmp.getRoot().getPath());
		FrameQueue queue = new FrameQueue();
		EventWriter owner = new EventWriter(storage, queue, 1, new byte[0], 640, 480, callback);
		// While paused, the event must be taken from the queue with no clip and no error reported.
		owner.paused = true;
		queueEvent(queue);
		new EventWriterThread(owner, "event").run();
		assertEquals(0, errors.size());

		owner.paused = false;
		// The clip path comes from the second event's start time; a directory at its .meta path
		// means the .meta file cannot be made.
		String clip = storage.newEventPath(queueEvent(queue).getStartTime());
		assertTrue(new File(storage.getMetaPath(clip)).mkdir());
		new EventWriterThread(owner, "event").run();
		assertEquals(1, errors.size());
		// The clip still has content, so it was written and closed even though the .meta failed.
		assertTrue(new File(clip).length() > 0);
	}

	/** The media server dying while recording reaches the callback, as an unknown error does. */
	@Test
	public void mediaServerDeathReachesTheCallback() {
		final List<Integer> errors = new ArrayList<Integer>();
		new RecorderErrorListener(new MediaRecorderWrapper(new RecorderCallback() {
			public void onStarted() {}
			public void onError(int error) { errors.add(error); }
			public void onStopped() {}
		})).onError(null, MediaRecorder.MEDIA_ERROR_SERVER_DIED, 0);
		// MEDIA_ERROR_SERVER_DIED reaches the callback as the value 8.
		assertEquals(Arrays.asList(8), errors);
	}

	/**
	 * Builds one event, a group that requests a key frame followed by a group marked last, and
	 * returns the first so that its start time can name the clip.
	 */
	private FrameGroup queueEvent(FrameQueue queue) {
		FrameGroup event = new FrameGroup(), last = new FrameGroup();
		event.setKeyRequested(true);
		last.setLast(true);
		queue.add(event);
		queue.add(last);
		return event;
	}
}
