/*
 * Opens an MP4 file read-only, locates the moov box by walking top-level box headers or, failing
 * that, by scanning the bytes for "moov", and reads its payload into memory. parseBoxes walks that
 * payload as one flat run of box headers, stepping into container boxes and handing each sample
 * table to SampleTables for the most recently announced track. buildSampleIndexes then expands
 * those tables into per-sample timestamps, file offsets and sizes held in a video and an audio
 * SampleIndex, which the public methods query by sample index or by time in milliseconds. All of
 * this runs in the constructor; release closes the file and drops the tables.
 */
package com.torvivio.lib.mp4.reader;

import com.torvivio.lib.logging.Logger;
import com.torvivio.lib.mp4.BoxTypes;
import com.torvivio.lib.mp4.box.ChunkOffset64Box;
import com.torvivio.lib.mp4.box.ChunkOffsetBox;
import com.torvivio.lib.mp4.box.HandlerBox;
import com.torvivio.lib.mp4.box.MediaHeaderBox;
import com.torvivio.lib.mp4.box.MovieHeaderBox;
import com.torvivio.lib.mp4.box.SampleSizeBox;
import com.torvivio.lib.mp4.box.SampleToChunkBox;
import com.torvivio.lib.mp4.box.SampleToChunkEntry;
import com.torvivio.lib.mp4.box.SyncSampleBox;
import com.torvivio.lib.mp4.box.TimeToSampleBox;
import com.torvivio.lib.mp4.box.TimeToSampleEntry;
import com.torvivio.lib.mp4.box.TrackHeaderBox;
import com.torvivio.lib.mp4.io.ByteReader;
import com.torvivio.lib.bytes.ByteUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class Mp4Reader extends BoxTypes {
	final String TAG = "MP4Reader";
	final boolean enabled = true;
	
	private RandomAccessFile file = null;
	/**
	 * Whole seconds, from the mvhd duration divided by its timescale.
	 */
	private int duration;
	private int videoWidth;
	private int videoHeight;
	private SampleTables sampleTables;
	private SampleIndex videoIndex;
	private SampleIndex audioIndex;
    /**
     * State of the byte scan shared across findMoovInChunk calls: file bytes already passed, and
     * the tail of the previous chunk not yet checked.
     */
    int bytesConsumed;
    byte[] pendingBytes;
	
	public Mp4Reader(String filePath) throws IOException {
		File theFile = new File(filePath);
		if (!theFile.exists()) {
			throw new FileNotFoundException(filePath);
		}

		file = new RandomAccessFile(theFile, "r");
		// sampleTables must exist before parseBoxes runs, because every table box is stored in it.
		sampleTables = new SampleTables(this);
		byte[] moovBuffer = readMoovBytes();
		if (moovBuffer == null) {
			release();
			throw new IOException();
		}
		parseBoxes(ByteBuffer.wrap(moovBuffer));
	}
	
	/**
	 * Searches one chunk for the "moov" type tag and returns the file offset of that box's header,
	 * or -1. The previous chunk's unchecked tail is put in front, so a tag split across two reads
	 * is still found, and bytesConsumed is the file position of the combined buffer's first byte.
	 * Example: a first 1 MiB read with no match leaves r = 1048572, bytesConsumed = 1048572 and
	 * four pending bytes; if the next combined buffer matches at r = 10, the tag is at 1048582 and
	 * the header starts at 1048578.
	 */
	private int findMoovInChunk(byte[] buffer, int bytesRead) {
		if (pendingBytes != null) {
			byte[] combinedBytes = new byte[bytesRead + pendingBytes.length];
			System.arraycopy(pendingBytes, 0, combinedBytes, 0, pendingBytes.length);
			System.arraycopy(buffer, 0, combinedBytes, pendingBytes.length, bytesRead);
			buffer = combinedBytes;
			bytesRead = combinedBytes.length;
			pendingBytes = null;
		}
		int r;
		// The bound stops before the last four bytes, and those become pendingBytes for the next
		// call.
		for (r = 0; r < bytesRead - 4; r++) {
			if ((buffer[r] == 'm') 
					&& (buffer[r + 1] == 'o') 
					&& (buffer[r + 2] == 'o') 
					&& (buffer[r + 3] == 'v')) {
				Logger.warn(TAG, "found moov");
				// The size field sits four bytes before the type tag, so this is where the box
				// header begins.
				return r + bytesConsumed - 4;
			}
		}
		bytesConsumed += r;
		if (bytesRead - r > 0) {
			pendingBytes = new byte[bytesRead - r];
			for (int k = 0; k < bytesRead - r; k++) {
				pendingBytes[k] = buffer[r + k];
			}
		}
		return -1;
	}

	/**
	 * Expands the run-length time entries into one cumulative time per sample, each including its
	 * own delta: entries (3 samples, delta 1000) and (1, 500) give 1000, 2000, 3000, 3500.
	 */
	private List buildTimestamps(List times) {
		List<Long> ts = new ArrayList<Long>();
		long t = 0;

		Iterator iter = times.iterator();
		while (iter.hasNext()) {
			TimeToSampleEntry entry = (TimeToSampleEntry) iter.next();
			for (int n = entry.getSampleCount(); n > 0; n--) {
				t += entry.getSampleDelta();
				ts.add(Long.valueOf(t));
			}
		}
		return ts;
	}

	/**
	 * Gives each sample a file offset when all samples share one size. Each sample-to-chunk entry
	 * covers the chunks from its first chunk up to the next entry's first chunk, and samples
	 * follow one another inside a chunk. Example: entries (chunk 1, 2 per chunk) and (chunk 3, 1
	 * per chunk), chunk offsets 100, 500, 900 and size 10 give 100, 110, 500, 510, 900.
	 */
	private List buildFixedSizeOffsets(List offs, List stscEntries, int theSampleSize) {
		Iterator chunkOffsets = offs.iterator();
		Iterator sampleToChunkEntries = stscEntries.iterator();
		List fileOffsets = new ArrayList();
		try {
			SampleToChunkEntry current = null;
			if (sampleToChunkEntries.hasNext()) {
				current = (SampleToChunkEntry) sampleToChunkEntries.next();
			}
			while (sampleToChunkEntries.hasNext()) {
				SampleToChunkEntry next = (SampleToChunkEntry) sampleToChunkEntries.next();
				int chunksLeft = (int) (next.getFirstChunk() - current.getFirstChunk());
				while (chunksLeft > 0) {
					long chunkOffset = ((Long) chunkOffsets.next()).longValue();
					int remaining = (int) current.getSamplesPerChunk();
					while (remaining > 0) {
						fileOffsets.add(Long.valueOf(chunkOffset));
						chunkOffset += theSampleSize;
						remaining--;
					}
					chunksLeft--;
				}
				current = next;
			}
			// The last entry has no successor, so it applies to every chunk offset still left.
			while (current != null && chunkOffsets.hasNext()) {
				long chunkOffset = ((Long) chunkOffsets.next()).longValue();
				int remaining = (int) current.getSamplesPerChunk();
				while (remaining > 0) {
					fileOffsets.add(Long.valueOf(chunkOffset));
					chunkOffset += theSampleSize;
					remaining--;
				}
			}
		} catch (NoSuchElementException e) {
			fileOffsets = null;
		}
		return fileOffsets;
	}

	/**
	 * Same walk as buildFixedSizeOffsets, except that each sample advances the offset by its own
	 * size, taken in order from sampleSizes; running out of sizes or chunk offsets makes the
	 * result null.
	 */
	private List buildSampleOffsets(List chunkOffsets, List stscEntries, List sampleSizes) {
		Iterator chunkOffsetIter = chunkOffsets.iterator();
		Iterator sampleToChunkEntries = stscEntries.iterator();
		Iterator sampleSizeIter = sampleSizes.iterator();
		List fileOffsets = new ArrayList();

		try {
			SampleToChunkEntry current = null;
			if (sampleToChunkEntries.hasNext()) {
				current = (SampleToChunkEntry) sampleToChunkEntries.next();
			}

			while (sampleToChunkEntries.hasNext()) {
				SampleToChunkEntry next = (SampleToChunkEntry) sampleToChunkEntries.next();
				int chunksLeft = (int) (next.getFirstChunk() - current.getFirstChunk());

				while (chunksLeft > 0) {
					long chunkOffset = ((Long) chunkOffsetIter.next()).longValue();
					int remaining = (int) current.getSamplesPerChunk();

					while (remaining > 0) {
						long sampleSize = ((Long) sampleSizeIter.next()).longValue();
						fileOffsets.add(Long.valueOf(chunkOffset));
						chunkOffset += sampleSize;
						--remaining;
					}

					--chunksLeft;
				}

				current = next;
			}

			while (chunkOffsetIter.hasNext()) {
				long chunkOffset = ((Long) chunkOffsetIter.next()).longValue();
				int remaining = (int) current.getSamplesPerChunk();

				while (remaining > 0) {
					long sampleSize = ((Long) sampleSizeIter.next()).longValue();
					fileOffsets.add(Long.valueOf(chunkOffset));
					chunkOffset += sampleSize;
					--remaining;
				}
			}
		} catch (NoSuchElementException e) {
			fileOffsets = null;
		}

		return fileOffsets;
	}

	private void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Reads box headers one after another without tracking nesting: for a container only the
	 * 8-byte header is consumed, so the next pass reads its first child. Each parse call must
	 * leave the position at the next header, and unknown boxes are stepped over by their size.
	 */
	private void parseBoxes(ByteBuffer buffer) {
		int timescale = 0;
		int videoWidth = 0;
		int videoHeight = 0;
		while (buffer.remaining() > 8) {
			int boxSize = (int) ByteReader.readUInt32(buffer);
			String boxType = ByteReader.readFourCC(buffer);
			if (boxType.equals("mvhd")) {
				MovieHeaderBox mvhd = new MovieHeaderBox();
				mvhd.parse(buffer);
				// Integer division, e.g. duration 90500 at timescale 1000 gives 90.
				this.duration = (int) (mvhd.getDuration() / mvhd.getTimescale());
			} else if (boxType.equals("trak")) {
				; // container box, its children follow
			} else if (boxType.equals("tkhd")) {
				TrackHeaderBox tkhd = new TrackHeaderBox();
				tkhd.parse(buffer);
				// Kept in locals because tkhd comes before the track's hdlr; they reach the fields
				// only once hdlr marks the track as video.
				videoWidth = (int) tkhd.getWidth();
				videoHeight = (int) tkhd.getHeight();
			} else if (boxType.equals("mdia")) {
				; // container box, its children follow
			} else if (boxType.equals("mdhd")) {
				MediaHeaderBox mdhd = new MediaHeaderBox();
				mdhd.parse(buffer);
				// Held until hdlr creates the track slot that setTimescale writes to.
				timescale = (int) mdhd.getTimescale();
			} else if (boxType.equals("hdlr")) {
				HandlerBox hdlr = new HandlerBox(boxSize);
				hdlr.parse(buffer);
				if (hdlr.getSubtype().equals("vide")) {
					sampleTables.addVideoTrack();
					sampleTables.setTimescale(timescale);
					this.videoWidth = videoWidth;
					this.videoHeight = videoHeight;
				} else if (hdlr.getSubtype().equals("soun")) {
					sampleTables.addAudioTrack();
					sampleTables.setTimescale(timescale);
				} else {
					// Any other track (timecode, text, metadata) takes a slot of its own, so its
					// tables do not overwrite those of the track before it.
					sampleTables.addOtherTrack();
				}
			} else if (boxType.equals("minf")) {
				; // container box, its children follow
			} else if (boxType.equals("stbl")) {
				; // container box, its children follow
			} else if (boxType.equals("stsd")) {
				if (boxSize < 8 || boxSize - 8 > buffer.remaining()) {
					throw new BufferUnderflowException();
				}
				byte[] sampleDesc = new byte[boxSize];
				// The payload goes in after an 8-byte gap, and the size and type are written back
				// into that gap, so the stored description is the whole box as it appears in the
				// file.
				buffer.get(sampleDesc, 8, boxSize - 8);
				byte[] bsize = ByteUtils.intToBytes(boxSize);
				byte[] btype = ByteUtils.stringToBytes(boxType);
				System.arraycopy(bsize, 0, sampleDesc, 0, 4);
				System.arraycopy(btype, 0, sampleDesc, 4, 4);
				sampleTables.setSampleDescription(sampleDesc);
			} else if (boxType.equals("stts")) {
				TimeToSampleBox stts = new TimeToSampleBox();
				stts.parse(buffer);
				sampleTables.setSampleTimes(stts.getEntries());
			} else if (boxType.equals("stsz")) {
				SampleSizeBox stsz = new SampleSizeBox();
				stsz.parse(buffer);
				// A declared size of 0 means each sample has its own entry; otherwise one size
				// covers every sample.
				if (stsz.getSampleSize() == 0) {
					sampleTables.setSampleSizes(stsz.getEntrySizes());
				} else {
					sampleTables.setSampleSizeInfo(stsz.getSampleSize(), stsz.getSampleCount());
				}
			} else if (boxType.equals("stsc")) {
				SampleToChunkBox stsc = new SampleToChunkBox();
				stsc.parse(buffer);
				sampleTables.setSampleToChunk(stsc.getEntries());
			} else if (boxType.equals("stco")) {
				ChunkOffsetBox stco = new ChunkOffsetBox();
				stco.parse(buffer);
				sampleTables.setChunkOffsets(stco.getChunkOffsets());
			} else if (boxType.equals("stss")) {
				SyncSampleBox stss = new SyncSampleBox();
				stss.parse(buffer);
				sampleTables.setKeyframes(stss.getEntries());
			} else if (boxType.equals("co64")) {
				ChunkOffset64Box co64 = new ChunkOffset64Box();
				co64.parse(buffer);
				sampleTables.setChunkOffsets(co64.getChunkOffsets());
			} else if (boxSize > 8) {
				boxSize -= 8;
				ByteReader.skipBytes(buffer, boxSize);
			}
		}
		// Runs once, after every track's tables have been stored.
		buildSampleIndexes();
	}
	
	/**
	 * Fallback search: reads the file from the start in 1 MiB chunks until findMoovInChunk reports
	 * a header, then reads that header's size to locate the payload.
	 */
	private boolean findMoovByScan(BoxLocation location) {
		boolean moovFound = false;
		byte[] buffer = new byte[1048576];
		try {
			file.seek(0);
			int bytesRead;
			int p;
			do {
				bytesRead = file.read(buffer);
				// A read of fewer than 8 bytes, including -1 at end of file, ends the search
				// without a result.
				if (bytesRead < 8) {
					return moovFound;
				}
				p = findMoovInChunk(buffer, bytesRead);
			} while (p < 0);
			byte[] moovSizeBytes = readFileBytes(p, 8);
			if (moovSizeBytes != null) {
				// The first four header bytes are the box size, which includes the 8-byte header,
				// so the payload is 8 bytes shorter.
				int moovSize = ByteUtils.bytesToInt(moovSizeBytes, 0);
				p += 8;
				location.offset = p;
				location.size = moovSize - 8;
				moovFound = true;
			}
		} catch (IOException e) {
		}
		return moovFound;
	}
	
	/**
	 * Returns length bytes from offset, or null when the range lies outside the file, the single
	 * read returns fewer bytes, or reading or allocating fails.
	 */
	private byte[] readFileBytes(long offset, int length) {
		try {
			// Checking the range before allocating keeps a corrupt box size from creating a large
			// array.
			if (offset < 0 || length < 0 || length > file.length() - offset) {
				Logger.logError(TAG, "readFile() : out of range offset = " + offset + " length = " + length);
				return null;
			}
			byte[] ret = new byte[length];
			file.seek(offset);
			if (file.read(ret) == length) {
				return ret;
			}
		} catch (OutOfMemoryError e) {
			Logger.error(TAG, "readFile() ", e);
		} catch (NegativeArraySizeException e) {
			Logger.error(TAG, "readFile() ", e);
		} catch (IOException e) {
			Logger.error(TAG, "readFile() ", e);
		}

		return null;
	}
	
	/**
	 * Walks the top-level box headers from the current file position, where offset is the file
	 * position of buffer[0]. An mdat box, or any box running past the buffered bytes, is jumped
	 * over by seeking to its end and reading a fresh buffer. Example: ftyp of size 32 followed by
	 * an mdat of size 5000000 seeks to 5000032, and the next read starts at the box after the
	 * mdat.
	 */
	private boolean findMoovAtTopLevel(BoxLocation location) {
		try {
			int offset = 0;
			while (true) {
				byte[] buffer = new byte[1048576];
				int bytesRead = file.read(buffer);
				if (bytesRead < 8) {
					break;
				}
				int p = 0;
				while (bytesRead > p + 8) {
					long size = ByteUtils.bytesToInt(buffer, p);
					long type = ByteUtils.bytesToInt(buffer, p + 4);
					// A size below 8 cannot be walked past, so the walk gives up and leaves the
					// byte scan to find moov.
					if (size < 8) {
						return false;
					} else if (type == mdatType) {
						p += size;
						file.seek(offset + p);
						break;
					} else if (type == moovType) {
						// Points past the 8-byte header, at the payload.
						location.offset = p + offset + 8;
						location.size = (int) (size - 8);
						return true;
					} else if (p + size > bytesRead) {
						p += size;
						file.seek(offset + p);
						break;
					}
					p += size;
				}
				offset += p;
			}
		} catch (IOException e) {
		}
		return false;
	}
	
	/**
	 * Video offsets always use per-sample sizes; audio uses the single fixed size when stsz
	 * declared one, and per-sample sizes otherwise.
	 */
	private void buildSampleIndexes() {
		if (sampleTables.hasVideoTrack()) {
			List ts = buildTimestamps(sampleTables.getSampleTimes(true));
			List offs = buildSampleOffsets(sampleTables.getChunkOffsets(true),
				sampleTables.getSampleToChunk(true),
				sampleTables.getSampleSizes(true));
			videoIndex = new SampleIndex(this);
			videoIndex.setTimestamps(ts);
			videoIndex.setSampleOffsets(offs);
			videoIndex.setSampleSizes(sampleTables.getSampleSizes(true));
			videoIndex.setSyncSamples(sampleTables.getKeyframes());
			Logger.logError(TAG, String.format("makeSamplerInfoList() : size = %d, ts = %d, offset = %d ",
				sampleTables.getSampleSizes(true).size(), ts.size(), offs.size()));
		}
		if (sampleTables.hasAudioTrack()) {
			List ts = buildTimestamps(sampleTables.getSampleTimes(false));
			audioIndex = new SampleIndex(this);
			audioIndex.setTimestamps(ts);
			List offs;
			if (sampleTables.getFixedSampleSize() > 0) {
				offs = buildFixedSizeOffsets(sampleTables.getChunkOffsets(false),
					sampleTables.getSampleToChunk(false),
					sampleTables.getFixedSampleSize());
				audioIndex.setFixedSampleSize(sampleTables.getFixedSampleSize());
			} else {
				offs = buildSampleOffsets(sampleTables.getChunkOffsets(false),
					sampleTables.getSampleToChunk(false),
					sampleTables.getSampleSizes(false));
				audioIndex.setSampleSizes(sampleTables.getSampleSizes(false));
			}
			audioIndex.setSampleOffsets(offs);
		}
	}
	
	/**
	 * Tries the header walk first and the byte scan second; null means neither found moov or the
	 * read failed, and the constructor then releases the file and throws.
	 */
	private byte[] readMoovBytes() {
		byte[] ret = null;
		BoxLocation location = new BoxLocation(this);
		if (findMoovAtTopLevel(location)) {
			ret = readFileBytes(location.offset, location.size);
		} else {
			Logger.warn(TAG, "not found moov box. try again");
			if (findMoovByScan(location)) {
				ret = readFileBytes(location.offset, location.size);
			} else {
				Logger.logError(TAG, "not found moov box");
			}
		}
		return ret;
	}
	
	/**
	 * Converts milliseconds to track units, e.g. 2500 ms at timescale 90000 gives 225000, and
	 * returns the 0-based index of the last keyframe whose timestamp is at or below that. Example:
	 * keyframes 1, 31, 61 with timestamps 3000, 93000, 183000 and target 150000 return 30. A
	 * target at or before the first keyframe returns the first keyframe.
	 */
	public int findSampleIndexForTime(long time) {
		long target = sampleTables.getTimescale(true) * time / 1000;
		List ts = videoIndex.getTimestamps();
		Iterator iter = sampleTables.getKeyframes().iterator();

		int ret = 0;
		try {
			// Keyframe numbers are 1-based sample numbers, so 1 is subtracted to index the
			// timestamp list.
			int first = (int) (((Long) iter.next()).longValue() - 1);
			long keyTime = ((Long) ts.get(first)).longValue();
			ret = first;
			if (target > keyTime) {
				while (iter.hasNext()) {
					int nextKey = (int) (((Long) iter.next()).longValue() - 1);
					long nextKeyTime = ((Long) ts.get(nextKey)).longValue();
					if ((keyTime <= target) && (nextKeyTime > target)) {
						break;
					}
					ret = nextKey;
					keyTime = nextKeyTime;
				}
			}
			Logger.debug(TAG,"target = " + target + " ts = " + keyTime + " index = " + ret);
		} catch (IndexOutOfBoundsException e) {
		}
		return ret;
	}
	
	
	public void release() {
		closeQuietly(file);
		sampleTables = null;
		videoIndex = null;
		audioIndex = null;
	}

	/**
	 * Sync sample numbers are 1-based, so index + 1 is compared, and the early break relies on the
	 * list being ascending. With no sync sample list, the null list is caught and the result is
	 * false.
	 */
	public boolean isKeyFrame(int index) {
		try {
			Iterator iter = videoIndex.getSyncSamples().iterator();
			while (iter.hasNext()) {
				long num = ((Long) iter.next()).longValue();
				if (index+1 < num) {
					break;
				}
				if (index+1 == num) {
					return true;
				}
			}
			return false;
		} catch (NullPointerException e) {
		}
		return false;
	}
	
	public byte[] readBytes(long offset, long length) {
		return readFileBytes(offset, (int)length);
	}

	public int getDuration() {
		return duration;
	}

	/**
	 * Returns how many audio timestamps are at or below the target, which is the index of the
	 * first sample after it. Example: 100 ms at 44100 gives 4410, and timestamps 1024, 2048, 3072,
	 * 4096, 5120 give 4. A target before the first timestamp gives 0, and -1 comes only from a
	 * caught null.
	 */
	public int findAudioIndexForTime(long time) {
		try {
			int ret = 0;
			long target = time * sampleTables.getTimescale(false) / 1000l;
			Logger.debug(TAG, "time = " + time + " / " + target + " timescale = " + sampleTables.getTimescale(false));

			List ts = audioIndex.getTimestamps();

			if (target >= (Long) ts.get(0)) {
				Iterator iter = ts.iterator();
				long sampleTime, prevTime = 0l;
				while (iter.hasNext()) {
					sampleTime = (Long) iter.next();
					if ((prevTime <= target) && (sampleTime> target)) {
						break;
					}
					ret = ret + 1;
					prevTime = sampleTime;
				}
				Logger.debug(TAG,"ts = " + prevTime + " / index = " + ret);
			}
			return ret;
		} catch (NullPointerException e) {
		}
		return -1;
	}

	public long getFrameTimeMs(int i) {
		try {
			// Integer arithmetic truncates, e.g. 93000 at timescale 90000 gives 1033 ms.
			return ((Long)videoIndex.getTimestamps().get(i)) * 1000l / sampleTables.getTimescale(true);
		} catch (IndexOutOfBoundsException e) {
		} catch (NullPointerException e) {
		}
		return -1;
	}

	public long getFrameOffset(int i) {
		try {
			return ((Long)videoIndex.getSampleOffsets().get(i));
		} catch (IndexOutOfBoundsException e) {
		} catch (NullPointerException e) {
		}
		return -1;
	}

	public long getFrameSize(int i) {
		try {
			return ((Long)videoIndex.getSampleSizes().get(i));
		} catch (IndexOutOfBoundsException e) {
		} catch (NullPointerException e) {
		}
		return -1;
	}
	
	public int getVideoWidth() {
		return videoWidth;
	}
	
	public int getVideoHeight() {
		return videoHeight;
	}

	
	public long getAudioTimeMs(int i) {
		try {
			return ((Long)audioIndex.getTimestamps().get(i)) * 1000l / sampleTables.getTimescale(false);
		} catch (IndexOutOfBoundsException e) {
		} catch (NullPointerException e) {
		}
		return -1;
	}

	public long getAudioOffset(int i) {
		try {
			return ((Long)audioIndex.getSampleOffsets().get(i));
		} catch (IndexOutOfBoundsException e) {
		} catch (NullPointerException e) {
		}
		return -1;
	}

	/**
	 * The whole stsd box of the video track, with its 8-byte header rebuilt by parseBoxes.
	 */
	public byte[] getVideoCodecConfig() {
		return sampleTables.getSampleDescription(true);
	}

	public long getAudioSize(int i) {
		try {
			// SampleIndex starts this at -1, so only a fixed size set from stsz skips the
			// per-sample list.
			long size = audioIndex.getFixedSampleSize();
			if (size > 0) {
				return size;
			}
			size = ((Long)audioIndex.getSampleSizes().get(i));
			return size;
		} catch (IndexOutOfBoundsException e) {
		} catch (NullPointerException e) {
		}
		return -1;
	}
	
	public byte[] getAudioCodecConfig() {
		return sampleTables.getSampleDescription(false);
	}
	
	public boolean hasAudio() {
		return sampleTables.hasAudioTrack();
	}

}
