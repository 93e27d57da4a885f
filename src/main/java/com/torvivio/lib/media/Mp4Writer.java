/*
 * Writes an MP4 file in one pass. open writes the file-type box and an mdat header; each sample
 * write appends raw media bytes and records the sample's offset, size and time in a track's sample
 * table. close appends the movie box and patches the mdat size. Frame rate, sample rate, size and
 * codec data must be set before open, which builds a video track, an audio track or both from
 * them. Switching between video and audio writes ends the other track's current chunk.
 */
package com.torvivio.lib.media;

import com.torvivio.lib.mp4.BoxTypes;
import com.torvivio.lib.mp4.box.FileTypeBox;
import com.torvivio.lib.mp4.box.MediaDataBox;
import com.torvivio.lib.mp4.box.MovieBox;
import com.torvivio.lib.mp4.box.SampleTableBox;
import com.torvivio.lib.mp4.box.TrackBox;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Mp4Writer extends BoxTypes {
	
	private File file;
	private RandomAccessFile randomAccessFile;
	
	private FileTypeBox ftypBox;
	private MediaDataBox mdatBox;
	private MovieBox moovBox;
	
	private SampleTableBox videoTrack, audioTrack;
	/**
	 * Only videoFrameRate starts at -1; width and height start at 0. A rate of -1 marks that track
	 * as unset when open checks it.
	 */
	private int videoWidth, videoHeight, videoFrameRate = -1;
	private int audioSampleRate = -1, audioBitrate = -1;
	private int trackCount = 0;
	
	private byte[] videoInitData, videoExtraData; 
	private byte[] audioInitData, audioExtraData;
	
	/**
	 * Absolute file position of the next sample byte; each sample's offset is recorded from it.
	 */
	private int writeOffset = 32;		// size of 'ftyp' + size of 'mdat'
	private boolean stopped;			// Mp4Writer is stopped?
	
	private int currentTrack;			// 1: video track, 2: audio track
	
	public Mp4Writer() {
		file = null;
		videoTrack = audioTrack = null;
		currentTrack = -1;
		stopped = true;
	}
	
	public Mp4Writer(String fileName) {
		this();
		file = new File(fileName);
	}

	public String getPath() {
		return file.getAbsolutePath();
	}

	private void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) { }
	}
	
	/**
	 * Keeps the mdat size and the file position in step after each data write.
	 */
	private void advanceOffset(int bytesWritten) {
		mdatBox.growSize(bytesWritten);
		writeOffset += bytesWritten;
	}

	/**
	 * The movie box must be written while the file pointer is still past the last sample; seeking
	 * back first would make it overwrite sample data. Offset 24 and the initial writeOffset of 32
	 * both assume the byte lengths of the boxes that open writes.
	 */
	private void writeMetadata() throws IOException {
		moovBox.finish();

		// Append moovBox at the end of the file
		randomAccessFile.write(moovBox.toBytes());
		
		// Write the mdat box size here
		randomAccessFile.seek(24);
		randomAccessFile.writeInt(mdatBox.getSize());
	}
	
	private void writeData(byte[] data) throws IOException {
		synchronized(randomAccessFile) {
			randomAccessFile.write(data);
		}
	}
	
	public void setFile(File file) {
		this.file = file;
	}
	
	public void setFile(String fileName) {
		setFile(new File(fileName));
	}

	public void setVideoExtraData(byte[] extraData) {
		this.videoExtraData = extraData;
	}

	public void setVideoInitData(byte[] initData) {
		this.videoInitData = initData;
	}
	
	public void setAudioExtraData(byte[] extraData) {
		this.audioExtraData = extraData;
	}

	public void setVideoFrameRate(int fps) {
		videoFrameRate = fps;
	}

	public void setAudioSampleRate(int sampleRate) {
		audioSampleRate = sampleRate;
	}

	public void setVideoSize(int width, int height) {
		videoWidth = width;
		videoHeight = height;
	}

	/**
	 * Drops the sample when no frame rate was set or the writer is stopped. The timestamp is
	 * multiplied by 90 to pair with the track's 90000 argument, so 40 gives 3600. The offset is
	 * recorded before advanceOffset moves it.
	 */
	public void writeVideoSample(long timestamp, byte[] sampleData, boolean isKeyFrame) throws IOException {
		if (videoFrameRate > 0 && !stopped) {
			if (1 != currentTrack) {
				if (audioTrack != null) { // Mp4Writer may has only a video track
					audioTrack.endChunk();
				}
				currentTrack = 1;
			}

			writeData(sampleData);
			videoTrack.addSyncSample(isKeyFrame, timestamp * 90L, sampleData.length, writeOffset);
			advanceOffset(sampleData.length);
		}
	}
	
	/**
	 * Records sampleCount samples of sampleSize bytes each at the current offset. The offset
	 * advances by sampleSize * sampleCount rather than by data.length, so the two must match for
	 * later offsets to stay correct.
	 */
	public void writeAudioChunk(byte[] data, int sampleSize, int sampleCount) throws IOException {
		if (2 != currentTrack) {
			if (videoTrack != null) { // Mp4Writer may has only an audio track
				videoTrack.endChunk();
			}
			currentTrack = 2;
		}
		
		writeData(data);
		audioTrack.addSampleRun(sampleSize, sampleCount, writeOffset);
		advanceOffset(sampleSize * sampleCount);
	}

	/**
	 * Like writeVideoSample, but for audio: the timestamp is multiplied by 8 to pair with the
	 * track's 8000 argument, so 125 gives 1000.
	 */
	public void writeAudioSample(long timestamp, byte[] sampleData) throws IOException {
		if (audioSampleRate > 0 && !stopped) {
			if (2 != currentTrack) {
				if (videoTrack != null) {
					videoTrack.endChunk();
				}
				currentTrack = 2;
			}

			writeData(sampleData);
			audioTrack.addSample(timestamp * 8, sampleData.length, writeOffset);
			advanceOffset(sampleData.length);
		}
	}

	/**
	 * Throws IllegalArgumentException when there is no file and IllegalStateException when neither
	 * rate was set. On an I/O failure the boxes are cleared, the file is closed and the error is
	 * rethrown, leaving the writer stopped.
	 */
	public void open() throws IOException {
		if (file == null) {
			throw new IllegalArgumentException();
		}

		if (videoFrameRate < 0 && audioSampleRate < 0) {
			throw new IllegalStateException();
		}

		try {
			randomAccessFile = new RandomAccessFile(file, "rw");
			ftypBox = new FileTypeBox();
			mdatBox = new MediaDataBox();
			moovBox = new MovieBox();
			randomAccessFile.write(ftypBox.toBytes());
			randomAccessFile.write(mdatBox.toBytes());
		} catch (IllegalArgumentException e) {
		} catch (IOException e) {
			ftypBox = null;
			mdatBox = null;
			moovBox = null;

			closeQuietly(randomAccessFile);

			throw e;
		}

		if (videoFrameRate > 0) {
			// The third argument counts tracks in creation order, so in an audio-only file the
			// audio track gets 1.
			TrackBox trackBox = new TrackBox(moovBox, 1, ++trackCount, 90000);
			trackBox.setDimensions(videoWidth, videoHeight);

			videoTrack = trackBox.getSampleTable();

			if (videoInitData != null) {
				videoTrack.getSampleDescription().setAvcConfig(videoInitData);
			}

			if (videoExtraData != null) {
				videoTrack.getSampleDescription().setRawEntry(videoExtraData);
			}

			moovBox.addTrack(trackBox);
		}

		if (audioSampleRate > 0) {
			TrackBox trackBox = new TrackBox(moovBox, 2, ++trackCount, 8000);

			audioTrack = trackBox.getSampleTable();

			if (audioInitData != null) {
				audioTrack.getSampleDescription().setAvcConfig(audioInitData);
			}

			if (audioExtraData != null) {
				audioTrack.getSampleDescription().setRawEntry(audioExtraData);
			}

			if (audioBitrate > 0) {
				audioTrack.getSampleSizes().setSampleSize(audioBitrate);
			}

			moovBox.addTrack(trackBox);
		}

		stopped = false;
	}

	 /**
	  * Stops sample writes before writing metadata; a write error is thrown after the file is
	  * closed, as the file is then unplayable.
	  */
	 public void close() throws IOException {
		stopped = true;

		try {
			writeMetadata();
		} finally {
			closeQuietly(randomAccessFile);
		}

		// These are cleared only when writeMetadata succeeded; an exception from it skips them.
		randomAccessFile = null;
		ftypBox = null;
		mdatBox = null;
		moovBox = null;
	 }
}
