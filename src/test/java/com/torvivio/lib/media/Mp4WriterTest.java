package com.torvivio.lib.media;

import static org.junit.Assert.*;

import com.torvivio.lib.mp4.reader.Mp4Reader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Mp4WriterTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	static final byte[] SPS_PPS = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, (byte) 0x95, (byte) 0xa0, 0x50, 0x7c,
			0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};

	private Mp4Writer open(File f, boolean audio) throws Exception {
		Mp4Writer w = new Mp4Writer(f.getPath());
		w.setVideoSize(640, 480);
		w.setVideoFrameRate(1);
		if (audio) w.setAudioSampleRate(1);
		w.setVideoInitData(SPS_PPS);
		w.open();
		return w;
	}

	/** Video and audio interleaved, ending with video: every sample comes back where it was written. */
	@Test
	public void clipWithVideoAndAudioReadsBack() throws Exception {
		File f = tmp.newFile("clip.mp4");
		Mp4Writer w = open(f, true);
		long offset = 32; // ftyp (24) + mdat header (8)
		List<Long> videoOffsets = new ArrayList<Long>(), audioOffsets = new ArrayList<Long>();
		for (int i = 0; i < 30; i++) {
			byte[] frame = new byte[100 + i];
			Arrays.fill(frame, (byte) i);
			w.writeVideoSample(i * 33, frame, i % 10 == 0);
			videoOffsets.add(offset);
			offset += frame.length;
			if (i % 5 == 4 && i < 25) {
				// 5 AMR frames of 32 bytes: callers pass (bytes per frame, frame count)
				w.writeAudioChunk(new byte[160], 32, 5);
				for (int k = 0; k < 5; k++) audioOffsets.add(offset + 32 * k);
				offset += 160;
			}
		}
		w.close();

		Mp4Reader r = new Mp4Reader(f.getPath());
		assertEquals(640, r.getVideoWidth());
		assertEquals(480, r.getVideoHeight());
		for (int i = 0; i < 30; i++) {
			assertEquals("offset " + i, (long) videoOffsets.get(i), r.getFrameOffset(i));
			assertEquals(100 + i, r.getFrameSize(i));
			assertEquals(i % 10 == 0, r.isKeyFrame(i));
			assertEquals((byte) i, r.readBytes(r.getFrameOffset(i), r.getFrameSize(i))[0]);
		}
		assertEquals(-1, r.getFrameOffset(30));
		assertTrue(r.hasAudio());
		for (int k = 0; k < audioOffsets.size(); k++) {
			assertEquals("audio " + k, (long) audioOffsets.get(k), r.getAudioOffset(k));
			assertEquals(32, r.getAudioSize(k));
		}
		assertEquals(-1, r.getAudioOffset(audioOffsets.size()));
		assertEquals(20, r.findSampleIndexForTime(25 * 33));
		r.release();
	}

	/** Two frames with the same time must not turn the next frame's delta into its absolute time. */
	@Test
	public void repeatedTimestampKeepsLaterTimes() throws Exception {
		File f = tmp.newFile("dup.mp4");
		Mp4Writer w = open(f, false);
		long[] times = {0, 33, 66, 66, 100, 133};
		for (long t : times) w.writeVideoSample(t, new byte[10], t == 0);
		w.close();

		Mp4Reader r = new Mp4Reader(f.getPath());
		for (int i = 0; i < times.length; i++) assertEquals(times[i], r.getFrameTimeMs(i));
		assertFalse(r.hasAudio());
		r.release();
	}
}
