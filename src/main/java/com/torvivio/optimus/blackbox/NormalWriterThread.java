/*
 * Writes the normal recording: every 100 ms it checks free space, takes groups from the writer's
 * pending queue, writes them into mp4 files with a metadata track, and hands each group on to
 * written. Before startWriting it measures the real frame interval over measureTime of groups and
 * writes only that many per pass; afterwards it drains pending with the last estimate. Files roll
 * over at the maximum duration, a last group ends the loop through EndOfStreamException, and other
 * failures map to error codes before the file closes and onFinished is sent.
 */
package com.torvivio.optimus.blackbox;

import android.os.Build;
import android.os.SystemClock;

import com.torvivio.caroo.util.CarooLog;
import com.torvivio.lib.media.Mp4Writer;
import com.torvivio.lib.recording.RecordingConfig;
import com.torvivio.lib.metadata.MediaSample;
import com.torvivio.lib.metadata.TrackWriter;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;

class NormalWriterThread extends Thread {
	final NormalWriter writer;
		
	/**
	 * Snapped interval applied to every written unit; it keeps its last estimate once writing
	 * starts.
	 */
	private float frameIntervalMs = 33.333f;		// default = 33ms
	private String currentPath = null;
	private PrintStream logStream = null;
	private float measuredInterval = 0;
	private float minInterval = Float.MAX_VALUE;
	private float maxInterval = Float.MIN_VALUE;
	
	public NormalWriterThread(NormalWriter writer, String name) {		
		super(name);		
		this.writer = writer;		
	}

	/**
	 * Walks groups from the head until their total time reaches measureTime, divides by the unit
	 * count and snaps to a multiple of the nominal frame time; returns the number of groups
	 * measured, or 0 if too little is queued. E.g. at 30 fps, 60 units over 3000 ms give 50 ms,
	 * above 40 and below 86.67, so 66.666 ms.
	 */
	private int estimateFrameInterval(FrameQueue queue){
		int groupCount = 0;
		int unitCount = 0;
		int duration = 0;
		for(FrameGroup group : queue){
			++groupCount;
			unitCount += group.size();
			duration += group.getDuration();
			if(duration < writer.measureTime){
				// not enough data
				continue;
			}else{
				float interval = ((float)duration)/unitCount;
				measuredInterval = interval;
				// interval is measured enough. 
				if(writer.fps == 30){
					if( 86.665794f < interval){
						frameIntervalMs = 100.0f;
					}else if( 39.999603f < interval){
						frameIntervalMs = 66.666f;
					}else{
						frameIntervalMs = 33.333f;
					}
				}else if(writer.fps == 24){
					if( 108.33289f < interval){
						frameIntervalMs = 125.0f;
					}else if( 49.999203f < interval){
						frameIntervalMs = 83.333f;					
					}else{
						frameIntervalMs = 41.666f;
					}
				}else if(writer.fps == 20){
					if( (1000f/20f) *1.3f< interval){
						frameIntervalMs = 1000f/10f;
					}else{
						frameIntervalMs = 1000f/20f;
					}
				}else{
					if( (1000f/writer.fps) *1.2f < interval){
						frameIntervalMs = (1000f/writer.fps) *1.4f;
					}else{
						frameIntervalMs = (1000f/writer.fps);
					}					
				}
				
				if(logStream != null){
					logStream.println(String.format("%d,%d,%d,%f", (int)interval, (int)frameIntervalMs , unitCount, duration/1000f));
				}
				CarooLog.debug(writer.name,String.format("estimated frame interval=%dms (%d in %dms) => %dms",(int)interval,unitCount,duration,(int)frameIntervalMs));
				return groupCount;				
			}			
		}
		
		return 0;
	}
	/**
	 * Overwrites each unit's duration with the snapped interval in 90 kHz ticks, e.g. 33.333 ms
	 * gives 2999, and advances pts by it, so file timing follows the estimate rather than the
	 * units' own durations.
	 */
	private long writeFrames(Mp4Writer writer, FrameGroup group, long pts, TrackWriter mp4sWriter){
		Iterator<AccessUnit>iter = group.iterator();
		int auDur = (int) (frameIntervalMs*90);
		int frDur = 0;
		while(iter.hasNext()){
			AccessUnit au = iter.next();
			au.setDuration(auDur);
			if(writer != null){
				try{							
					writer.writeVideoSample(pts / 90, au.getData(), au.isKeyFrame());
					
					MediaSample frame = au.getFrame();
					if(frame != null){
						frame.getCounter().setValue((int)(pts/90));
						mp4sWriter.writeEntry(frame);
					}
				}catch(IOException e){
					CarooLog.error(this.writer.name, "Failed to write video frame", e);
				}
			}
			pts += auDur;
			// frDur is an int, so each frame adds the interval with its fraction dropped: at
			// 33.333 ms, three frames make 99.
			frDur += frameIntervalMs;
		}		
		// Groups go to written with their new millisecond duration unless a stop was requested,
		// even when no file is open.
		if(!this.writer.stopRequested ){
			group.setDuration(frDur);
			this.writer.written.add(group);
		}
		return pts;
	}
	

	/**
	 * Returns null while outOfSpace is set, so frames still flow on to written without being
	 * stored; currentPath changes only when a file opens.
	 */
	private Mp4Writer openWriter(long firstFramePts) throws IOException{
		Mp4Writer aWriter = null;
		if(!writer.outOfSpace){
			currentPath = this.writer.storage.newRecordPath(firstFramePts);
			CarooLog.debug(writer.name,"Create new mp4 file: " +currentPath);			
			aWriter = new Mp4Writer(currentPath);
			aWriter.setVideoFrameRate(1);
			aWriter.setVideoSize(writer.width, writer.height);
			aWriter.setVideoExtraData(writer.codecConfig);
			aWriter.open();
		}
		return aWriter;
	}
	
	/**
	 * Checks space in bands. Below SPACE_LOW_MB it warns once per writer, calls ensureFreeSpace
	 * with currentPath and uses the space it returns. Below SPACE_MIN_MB it reports fatal once;
	 * below SPACE_CRITICAL_MB, critical once; both set outOfSpace to stop new files. Otherwise
	 * each raised warning gets its recovery call and the flags clear.
	 */
	private void manageStorage(){
		long availableSpace = this.writer.storage.getAvailableMb();	
		// Available space is compared to these limits as returned by getAvailableMb.
		if(availableSpace < RecordingConfig.SPACE_LOW_MB){
			// time to delete oldest.
			if(!this.writer.lowSpaceWarned){
				if(writer.listener != null){
					writer.listener.onLowStorage(availableSpace);
				}
				this.writer.lowSpaceWarned = true;
			}
			// delete oldest
			availableSpace = this.writer.storage.ensureFreeSpace(RecordingConfig.SPACE_LOW_MB, currentPath);
			CarooLog.warn(this.writer.name, String.format("Delete elder normal files... %dMB available",availableSpace));			
		}
		if(availableSpace < RecordingConfig.SPACE_MIN_MB){
			if(!this.writer.criticalWarned){
				if(writer.listener != null){
					writer.listener.onFatalStorage(availableSpace);
				}
				this.writer.criticalWarned = true;
				this.writer.outOfSpace = true;
			}
		}else if(availableSpace < RecordingConfig.SPACE_CRITICAL_MB){
			if(!this.writer.outOfSpace){
				if(writer.listener != null){
					writer.listener.onCriticalStorage(availableSpace);
				}				
				this.writer.outOfSpace = true;					
				
			}
		}else{
			if(this.writer.criticalWarned){
				if(writer.listener != null){
					writer.listener.onFatalStorageRecovered();
				}
				this.writer.criticalWarned = false;
			}
			if(this.writer.outOfSpace){
				if(writer.listener != null){
					writer.listener.onStorageRecovered();
				}
				this.writer.outOfSpace = false;					
			}				
			this.writer.outOfSpace = false;
		}	
	}
	@Override
	public void run() {
		// Files roll over once pts, in 90 kHz ticks, reaches the configured maximum duration; pts
		// restarts at 0 in each new file.
		final long maxPts = RecordingConfig.DEFAULT_MAX_DURATION_MS * 90;
		
		Mp4Writer aWriter = null;		
		TrackWriter mp4sWriter = null;
		long pts = 0;
		if(writer.listener != null){
			writer.listener.onStarted();
		}
		try{
			while(true){				
				SystemClock.sleep(100);
				//manage files
				manageStorage();
				// writing is read on each pass, so startWriting takes effect within about 100 ms.
				if (writer.writing){
					FrameGroup group = null;
					while( (group = writer.pending.poll())!= null ){
						if(aWriter == null){
							// A last group with no open file ends the stream without making an
							// empty file; it is still passed on, so the event writer ends too.
							if(group.isLast()){
								writeFrames(aWriter, group, pts, mp4sWriter);
								throw new EndOfStreamException(writer);
							}
							aWriter = openWriter(group.getStartTime());
							mp4sWriter = aWriter == null ? null : new TrackWriter(writer.storage.getMetaPath(currentPath));
							pts = 0;
						}
						
						pts = writeFrames(aWriter, group, pts, mp4sWriter);
						
						if(group.isLast() ){
							throw new EndOfStreamException(writer);
						}
						
						// With no open file pts is reset for every group, so no rollover applies.
						if (aWriter != null
								&& pts >= maxPts) {
							CarooLog.info(writer.name, String.format("max duration reached: %dsec (target:%dsec)", (pts/90000), (maxPts/90000)));
							aWriter.close();
							aWriter = null;
							mp4sWriter.close();
							mp4sWriter = null;
							currentPath = null;
						}						
					}
				}else{
					// The batch below polls the same head groups that were just measured, so each
					// measured window is written with its own estimate.
					int groupCount = estimateFrameInterval(writer.pending);
					if(groupCount != 0){	
						// Tracks the extreme raw intervals for the summary logged at thread exit.
						if(minInterval > measuredInterval){
							minInterval = measuredInterval;
						}
						if(maxInterval < measuredInterval){
							maxInterval = measuredInterval;
						}
						int count = 0;
						FrameGroup group = null;
						while( (group = writer.pending.poll())!= null){
							if(aWriter == null){
								aWriter = openWriter(group.getStartTime());
								mp4sWriter = aWriter == null ? null : new TrackWriter(writer.storage.getMetaPath(currentPath));
								pts = 0;							
							}
							
							pts = writeFrames(aWriter, group, pts, mp4sWriter);	
							
							if(group.isLast() ){
								throw new EndOfStreamException(writer);
							}
							
							++count;
							if(count >= groupCount){
								break;
							}

							if (aWriter != null
									&& pts >= maxPts) {
								CarooLog.info(writer.name, String.format("max duration reached: %dsec (target:%dsec)", (pts/90000), (maxPts/90000)));
								aWriter.close();
								aWriter = null;
								mp4sWriter.close();
								mp4sWriter = null;
								currentPath = null;
							}									
						}
					}
				}
			}
		}catch(EndOfStreamException endOfStream){
			CarooLog.debug(writer.name, "End of video stream");			
		}catch(Exception e){
			// Codes passed to onError: 13 for I/O errors, 14 for a null pointer, 99 for anything
			// else; the stream end is not an error.
			int error = 99;
			if(e instanceof IOException){
				CarooLog.error(writer.name, "Failed to create mp4 writer", e);	
				error = 13;
			} else if (e instanceof NullPointerException) {
				CarooLog.error(writer.name, "Access unit is null!, never happened. :(", e);
				error = 14;
			}else{
				CarooLog.error(writer.name, "Uncaught exception", e);
			}
			if(writer.listener != null){
				writer.listener.onError(error);
			}
		}
		
		// Every exit path reaches here, so the open file and its metadata track are closed before
		// onFinished.
		if(aWriter != null){		
			try {
				aWriter.close();
			} catch (IOException e) {
				CarooLog.error(writer.name, "Failed to close mp4 writer", e);
				if(writer.listener != null) writer.listener.onError(13);
			}
			if(mp4sWriter != null){
				mp4sWriter.close();
			}
			currentPath = null;
		}
		if(writer.listener != null){
			writer.listener.onFinished();
		}
		
		if (logStream != null) {
			logStream.flush();
			logStream.close();
			logStream = null;
		}
		
		String header = String.format("< Frame Interval for %s >\n", Build.MODEL);
		String measureTime = String.format("\t measure time : %d ms\n", writer.measureTime);
		String intervalMin = String.format("\t minInterval  : %d ms\n", (int)minInterval);
		String intervalMax = String.format("\t maxInterval  : %d ms\n", (int)maxInterval);
		CarooLog.info(writer.name, header + measureTime + intervalMin + intervalMax);
		CarooLog.debug(writer.name,"Normal Writer thread exit!");
	}	
}
