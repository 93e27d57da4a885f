/*
 * Records a short clip with MediaRecorder to a temporary MP4 on external storage so the encoder's
 * sample description can be pulled out. start configures and starts the recorder from a
 * RecordingProfile and reports prepare and start failures as codes 4 and 5; after two seconds the
 * recording reaches its limit and onMaxDuration is reported. stop then finalizes the file, walks
 * its atoms to copy the stsd box, saves that box under this object's width and height, and deletes
 * the file. getDecodingInfo returns what was saved earlier for that size, or null.
 */
package com.torvivio.lib.optimus;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.Surface;

import com.torvivio.lib.bytes.ByteUtils;
import com.torvivio.lib.logging.Logger;
import com.torvivio.lib.mp4.BoxTypes;
import com.torvivio.lib.recorder.RecordingProfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class VideoRecorder {
	private MediaRecorder recorder;
	private final String logTag = "DecodingInfoLoader";
	private final String tempFileName = "/torvivio.tmp";
	private final int maxDurationMs = 2000;
	private final DecodingInfoStore store;
	/**
	 * Store key set at construction, independent of the video size in the profile passed to start.
	 */
	private int width;
	private int height;
	private String outputPath;
	
	/**
	 * Package-visible so the info and error listeners can read it; while it is null their events
	 * are dropped.
	 */
	RecorderCallback callback;
	
	private MediaRecorder.OnInfoListener infoListener = new RecorderInfoListener(this);
	private MediaRecorder.OnErrorListener errorListener = new RecorderErrorListener(this);
	
	public VideoRecorder(Context ctx, int width, int height) {
		super();
		
		store = new DecodingInfoStore(ctx);	
		this.width = width;
		this.height = height;
	}
	
	// overwrite the avcC profile, compatibility and level bytes with those of the SPS that follows
	private void copyHeaderBytes(byte[] buf) {
		// Fixed offsets into the copied stsd box; for example byte 119 is copied into byte 111. A
		// buffer shorter than 122 bytes throws ArrayIndexOutOfBoundsException, which
		// readSampleInfo catches.
		int profilePos = 111;
		int compatibilityPos = 112;
		int levelPos = 113;
		int spsOffset = 8;
		
		buf[profilePos] = buf[profilePos + spsOffset];
		buf[compatibilityPos] = buf[compatibilityPos + spsOffset];
		buf[levelPos] = buf[levelPos + spsOffset];
	}
	
	private byte[] readSampleInfo(File outputFile) {
		
		RandomAccessFile mp4 = null;
		byte[] ret = null;
		try {
			
			mp4 = new RandomAccessFile(outputFile, "rw");
		    int bufferSize = 2048;	    
		    byte[] buffer = new byte[bufferSize];
		    int numRead, atomSize = 0;
		    int offset = 0;
		    boolean head = false;
		    
		    while (!head) {
		    	// Each read starts at the next atom, which may lie past the previous buffer's end.
		    	mp4.seek(offset);
		    	numRead = mp4.read(buffer);
		    	// Fewer than 8 bytes cannot hold an atom header, so the scan stops at end of file.
		    	if (numRead < 8) {
		    		break;
		    	}
		    	int i;
			    // Each atom starts with a 4-byte size then a 4-byte name; the step jumps to the
			    // next sibling atom; a header cut by the buffer's end is read again with the next one.
			    for (i = 0; i + 7 < numRead; i += atomSize) {
			    	
			    	atomSize = ByteUtils.bytesToInt(buffer, i);
		    		int atomName = ByteUtils.bytesToInt(buffer, i + 4);
		    		 
		    		if (atomName == BoxTypes.mdatType) {
		    			// skip the media data
		    			i += atomSize;
		    			mp4.seek(offset + i);
		    			break;
		    		} else if (atomName == BoxTypes.moovType) {
		    			// position right after the moov header
		    			mp4.seek(offset + i + 8);
		    			head = true;
		    			break;
		    		}
			    }
			    
			    // After an mdat, i already includes its size, so offset lands on the following
			    // atom; otherwise i is the start of the first atom whose header did not fit in the
			    // buffer.
			    offset += i;
		    }		    
		    
		    // atomSize still holds the moov size; its 8-byte header was already passed, so only
		    // atomSize - 8 body bytes are read, and the last 8 bytes of the array stay zero.
		    byte[] sample = new byte[atomSize];
		    mp4.read(sample, 0, atomSize - 8);
		    
		    boolean done = false;
		    int i = 0;
		    
		    // Container atoms in the list below are entered by skipping only their 8-byte header,
		    // and all other atoms are skipped whole, so the walk descends trak, mdia, minf, stbl
		    // down to the first stsd.
		    while (!done && i < sample.length) {
		    	int atomLength = ByteUtils.bytesToInt(sample, i);
		    	int type = ByteUtils.bytesToInt(sample, i + 4);
		    	
		    	switch (type) {
		    		case 1835297121: // "mdia"
		    		case 1835626086: // "minf"
		    		case 1937007212: // "stbl"
		    		case 1953653099: // "trak"
			    		// continue bypasses the atomLength step at the bottom, which is what
			    		// descends into the container.
			    		i += 8;
		    			continue;
		    		case 1937011556: // "stsd"
		    			ret = new byte[atomLength];
		    			System.arraycopy(sample, i, ret, 0, atomLength);
		    			copyHeaderBytes(ret);
		    			done = true;
		    	}
		    	
		    	i += atomLength;
		    }
		    
		} catch (FileNotFoundException e) {
			Logger.logError(logTag, "Failed to open mp4 file");
		} catch (IOException e) {
			Logger.error(logTag, "Failed to read mp4 file", e);
		} catch (IndexOutOfBoundsException e) {
			Logger.error(logTag, "Failed to read mp4 file", e);
		} finally {
	    	// Close errors are ignored; ret is returned either way and is still null if any
	    	// failure came before stsd was found.
	    	try {
	    		if (mp4 != null) {
	    			mp4.close();
	    		}
		    } catch (Exception e) {
		    }
		}
		
		return ret;
	}
	
	public void start(Camera camera, Surface surface, RecordingProfile profile) {
		recorder = new MediaRecorder();
		
		// Without setCamera, MediaRecorder handles the camera on its own.
		if (camera != null) {
			recorder.setCamera(camera);
		}
		
		recorder.setOnErrorListener(errorListener);
		recorder.setOnInfoListener(infoListener);
		
		// -1 in the profile means no such track, and the matching size and encoder calls below are
		// skipped too. This keeps the order MediaRecorder requires: sources, output format and
		// file, then size and encoders.
		if (profile.getVideoSource() != -1) {
			recorder.setVideoSource(profile.getVideoSource());
		}
		
		if (profile.getAudioSource() != -1) {
			recorder.setAudioSource(profile.getAudioSource());
		}
		
		recorder.setOutputFormat(profile.getOutputFormat());
		
		String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		// The same fixed file is used for every recording; stop deletes it after reading.
		outputPath = absolutePath + tempFileName;
		recorder.setOutputFile(outputPath);
		
		if (profile.getVideoSource() != -1) {
			recorder.setVideoSize(profile.getVideoWidth(), profile.getVideoHeight());
			recorder.setVideoEncoder(profile.getVideoEncoder());
		}
		
		if (profile.getAudioSource() != -1) {
			recorder.setAudioEncoder(profile.getAudioEncoder());
		}

		// Limits the clip to 2000 ms; reaching the limit fires the info event that
		// RecorderInfoListener turns into onMaxDuration.
		recorder.setMaxDuration(maxDurationMs);
		recorder.setPreviewDisplay(surface);

		try {
			recorder.prepare();
			
		} catch (Exception e) {
			Logger.error(logTag, "Failed to prepare media recorder", e);
			// On failure the recorder is released and nulled, so a later stop does nothing; the
			// error goes out as code 4 for prepare and 5 for start.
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
			Logger.error(logTag, "Failed to start media recorder", e);
			recorder.reset();
			recorder.release();
			recorder = null;
			if (callback != null) {
				callback.onError(5);
			}
			
		}
	}
	
	public void setCallback(RecorderCallback cb) {
		callback = cb;
	}
	
	public byte[] getDecodingInfo() {
		// Reads the store only; returns null until a stop with this width and height has saved
		// data, and again after an OS or schema change clears the store.
		return store.load(width, height);
	}
	
	public void stop() {
		if (recorder != null) {
			
			// MediaRecorder.stop throws RuntimeException if no valid data was received, and that
			// exception propagates to the caller.
			recorder.stop();
			recorder.release();
			recorder = null;		
			
			File outputFile = new File(outputPath);
			
			byte[] dec = readSampleInfo(outputFile);
			// Only a found stsd box is saved, so a failed parse keeps earlier data; the temp file
			// is deleted either way.
			if (dec != null) {
				store.save(dec, width, height);
			}
			outputFile.delete();
		}
	}
}
