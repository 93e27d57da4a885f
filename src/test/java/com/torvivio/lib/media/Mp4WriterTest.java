/*
 * Round-trip tests of Mp4Writer against Mp4Reader, plus direct checks of the box classes. open()
 * sets a 640×480 writer at one frame per second, optionally with audio, and only then opens it.
 * Clips are written, closed and reopened with Mp4Reader to compare frame and audio offsets, sizes,
 * key flags and times. Other tests append a hand-built trak inside moov, parse hand-filled version
 * 1 headers, and check a 44.1 kHz track's duration and a visual entry's size.
 */
package com.torvivio.lib.media;

import static org.junit.Assert.*;

import com.torvivio.lib.mp4.box.MediaHeaderBox;
import com.torvivio.lib.mp4.box.MovieBox;
import com.torvivio.lib.mp4.box.MovieHeaderBox;
import com.torvivio.lib.mp4.box.TrackBox;
import com.torvivio.lib.mp4.box.TrackHeaderBox;
import com.torvivio.lib.mp4.io.ByteReader;
import com.torvivio.lib.mp4.reader.Mp4Reader;
import com.torvivio.lib.mp4.sample.VisualSampleEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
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
		// Audio is set up only when asked, so clips opened without it must report hasAudio()
		// false.
		if (audio) w.setAudioSampleRate(1);
		w.setVideoInitData(SPS_PPS);
		// open() comes after every setter. For a path in a missing folder, it throws
		// FileNotFoundException.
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
			// Frames are stamped 33 ms apart (0, 33, 66, …), and every tenth frame (0, 10, 20) is
			// a key frame.
			w.writeVideoSample(i * 33, frame, i % 10 == 0);
			videoOffsets.add(offset);
			offset += frame.length;
			// Audio chunks follow frames 4, 9, 14, 19 and 24, giving five chunks and 25 audio
			// frames. No chunk follows the last frame, so the file ends with video.
			if (i % 5 == 4 && i < 25) {
				// 5 AMR frames of 32 bytes: callers pass (bytes per frame, frame count)
				w.writeAudioChunk(new byte[160], 32, 5);
				// Audio frame k of a chunk starts 32·k bytes into it. The first chunk follows
				// frames 0–4 (100+101+102+103+104 = 510 bytes), so it starts at 32 + 510 = 542.
				for (int k = 0; k < 5; k++) audioOffsets.add(offset + 32 * k);
				offset += 160;
			}
		}
		w.close();

		Mp4Reader r = new Mp4Reader(f.getPath());
		assertEquals(640, r.getVideoWidth());
		assertEquals(480, r.getVideoHeight());
		for (int i = 0; i < 30; i++) {
			// Each frame's data must sit exactly where the writer placed it in mdat, with the
			// audio chunks in between.
			assertEquals("offset " + i, (long) videoOffsets.get(i), r.getFrameOffset(i));
			assertEquals(100 + i, r.getFrameSize(i));
			assertEquals(i % 10 == 0, r.isKeyFrame(i));
			assertEquals((byte) i, r.readBytes(r.getFrameOffset(i), r.getFrameSize(i))[0]);
		}
		// Asking for the frame one past the last returns -1, not an exception.
		assertEquals(-1, r.getFrameOffset(30));
		assertTrue(r.hasAudio());
		for (int k = 0; k < audioOffsets.size(); k++) {
			assertEquals("audio " + k, (long) audioOffsets.get(k), r.getAudioOffset(k));
			assertEquals(32, r.getAudioSize(k));
		}
		assertEquals(-1, r.getAudioOffset(audioOffsets.size()));
		// Time 825 ms is frame 25's, but the call returns 20, the key frame before it.
		assertEquals(20, r.findSampleIndexForTime(25 * 33));
		r.release();
	}

	/** Two frames with the same time must not turn the next frame's delta into its absolute time. */
	@Test
	public void repeatedTimestampKeepsLaterTimes() throws Exception {
		File f = tmp.newFile("dup.mp4");
		Mp4Writer w = open(f, false);
		// Frame 66 is repeated, so the delta between those two samples is zero. The frames after
		// it must still read back at 100 and 133.
		long[] times = {0, 33, 66, 66, 100, 133};
		for (long t : times) w.writeVideoSample(t, new byte[10], t == 0);
		w.close();

		Mp4Reader r = new Mp4Reader(f.getPath());
		for (int i = 0; i < times.length; i++) assertEquals(times[i], r.getFrameTimeMs(i));
		assertFalse(r.hasAudio());
		r.release();
	}

	/** A timecode track after the audio track must not replace the audio tables. */
	@Test
	public void extraTrackKeepsAudioTables() throws Exception {
		File f = tmp.newFile("tmcd.mp4");
		Mp4Writer w = open(f, true);
		w.writeVideoSample(0, new byte[50], true);
		w.writeAudioChunk(new byte[160], 32, 5);
		w.writeVideoSample(33, new byte[50], false);
		w.close();
		// The hand-built trak is 80 bytes: an 8-byte header, a 32-byte hdlr of type tmcd, then a
		// 20-byte stsz and a 20-byte stco, each describing one 4-byte sample at offset 0.
		ByteBuffer trak = ByteBuffer.allocate(80).putInt(80).put("trak".getBytes())
				.putInt(32).put("hdlr".getBytes()).putLong(0).put("tmcd".getBytes()).putLong(0).putInt(0)
				.putInt(20).put("stsz".getBytes()).putInt(0).putInt(4).putInt(1)
				.putInt(20).put("stco".getBytes()).putInt(0).putInt(1).putInt(0);
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		// ftyp takes 24 bytes, so the int at 24 is mdat's size and moov starts right after mdat.
		raf.seek(24);
		long moov = 24 + raf.readInt();
		raf.seek(moov);
		int moovSize = raf.readInt();
		raf.seek(moov);
		// moov's size grows by 80 so the trak appended at the end of the file lies inside moov.
		// This works because moov is the last box.
		raf.writeInt(moovSize + 80);
		raf.seek(raf.length());
		raf.write(trak.array());
		raf.close();

		Mp4Reader r = new Mp4Reader(f.getPath());
		// Audio frame k starts after the 32-byte header and the first 50-byte video frame: 82,
		// 114, 146, …
		for (int k = 0; k < 5; k++) assertEquals(32 + 50 + 32 * k, r.getAudioOffset(k));
		assertEquals(32, r.getAudioSize(0));
		r.release();
	}

	@Test(expected = FileNotFoundException.class)
	public void openInMissingFolderThrows() throws Exception {
		open(new File(tmp.getRoot(), "missing/clip.mp4"), false);
	}

	/** Version 1 headers hold 64-bit times; fixed-point and large 32-bit values keep their value. */
	@Test
	public void readerParsesVersion1HeadersAndFixedPoint() throws Exception {
		MediaHeaderBox mdhd = new MediaHeaderBox();
		// A version 1 mdhd body is 36 bytes: version/flags (version 1), 64-bit creation and
		// modification times, a 32-bit timescale, a 64-bit duration, then 4 bytes of language and
		// pre-defined data.
		ByteBuffer b = ByteBuffer.allocate(36).putInt(0x01000000).putLong(1).putLong(2).putInt(44100).putLong(441000).putInt(0);
		mdhd.parse((ByteBuffer) b.rewind());
		assertEquals(44100, mdhd.getTimescale());
		assertEquals(441000, mdhd.getDuration());
		MovieHeaderBox mvhd = new MovieHeaderBox();
		// A version 1 mvhd body is 32 bytes of version, times, timescale and duration, plus 80
		// bytes of rate, volume, matrix and next track ID, left zero here.
		b = ByteBuffer.allocate(112).putInt(0x01000000).putLong(1).putLong(2).putInt(600).putLong(6000);
		mvhd.parse((ByteBuffer) b.rewind());
		assertEquals(600, mvhd.getTimescale());
		assertEquals(6000, mvhd.getDuration());
		TrackHeaderBox tkhd = new TrackHeaderBox();
		b = ByteBuffer.allocate(96).putInt(0x01000001).putLong(1).putLong(2).putInt(1).putInt(0).putLong(10000);
		// In a version 1 tkhd body, width begins at byte 88 (after times, track ID, duration,
		// reserved fields, layer, volume and the 36-byte matrix), and height follows it.
		b.position(88);
		// Width and height are 16.16 fixed point: 640 << 16 reads as 640.0, and 0x01E08000 reads
		// as 480 + 0x8000/65536 = 480.5.
		tkhd.parse((ByteBuffer) b.putInt(640 << 16).putInt(0x01E08000).rewind());
		assertEquals(10000, tkhd.getDuration());
		assertEquals(640.0, tkhd.getWidth(), 0);
		assertEquals(480.5, tkhd.getHeight(), 0);
		// In 8.8 fixed point, the bytes {1, 0x80} give 1 + 128/256 = 1.5.
		assertEquals(1.5f, ByteReader.readFixed88(ByteBuffer.wrap(new byte[] {1, (byte) 0x80})), 0);
		// The high bit must not make the value negative: 0x80000000 comes back as 2147483648 in a
		// long.
		assertEquals(0x80000000L, ByteReader.readUInt32(ByteBuffer.wrap(new byte[] {(byte) 0x80, 0, 0, 0})));
	}

	/** A 44.1 kHz track gets its duration in milliseconds; a non-AVC visual entry counts its config box. */
	@Test
	public void writerBoxesForOtherFormats() throws Exception {
		MovieBox moov = new MovieBox();
		TrackBox track = new TrackBox(moov, 2, 1, 44100);
		track.getSampleTable().addSampleRun(32, 441, 32);
		moov.addTrack(track);
		moov.finish();
		// After finish(), the track header's duration is checked in milliseconds (1600), not in
		// the track's 44100 timescale.
		assertEquals(1600, track.getTrackHeader().getDuration());
		VisualSampleEntry mp4v = new VisualSampleEntry("mp4v", null, 640, 480);
		// getSize() must match the serialized length, including the config box, even for a non-AVC
		// entry built with null config data.
		assertEquals(mp4v.getSize(), mp4v.toBytes().length);
	}
}
