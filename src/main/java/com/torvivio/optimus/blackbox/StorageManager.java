/*
 * Manages recording files under a fixed folder on the given storage root; the constructor creates
 * the root, normal and event folders. newRecordPath and newEventPath build timestamped .mp4 paths,
 * and normal ones go inside per-day folders. ensureFreeSpace deletes normal recordings in name
 * order along with their .meta companions, then removes emptied day folders. Free space comes from
 * the filesystem, or from what remains of the quota once setQuota is called.
 */
package com.torvivio.optimus.blackbox;

import android.os.StatFs;
import android.text.format.DateFormat;

import com.torvivio.caroo.util.CarooLog;
import com.torvivio.lib.file.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class StorageManager {
	final String tag = "StorageManager";
	
	public static final String ROOT_DIR = File.separator + "CaroO";
	public static final String NORMAL_DIR = ROOT_DIR + File.separator + "normal";
	public static final String EVENT_DIR = ROOT_DIR + File.separator + "event";
	public static final String TRIP_DIR = ROOT_DIR + File.separator + "trip";
	
	private final File rootDir;
	private final File normalDir;
	private final File eventDir;
	
	/**
	 * In megabytes. It stays -1, meaning no quota, until setQuota is called.
	 */
	private int quotaMb = -1;
	
	/**
	 * Ascending order puts the timestamp names from newRecordPath in time order, so
	 * ensureFreeSpace deletes the oldest recordings first.
	 */
	private Comparator ascComparator = new FileNameAscComparator();
	private Comparator descComparator = new FileNameDescComparator();
	
	public StorageManager(String sdcardRoot) {
		rootDir = new File(sdcardRoot + ROOT_DIR);
		if (rootDir.exists() == false) {
			rootDir.mkdirs();
		}
		
		normalDir = new File(sdcardRoot + NORMAL_DIR);
		if (normalDir.exists() == false) {
			normalDir.mkdirs();
		}
		
		eventDir = new File(sdcardRoot + EVENT_DIR);
		if (eventDir.exists() == false) {
			eventDir.mkdirs();
		}
	}
	
	/**
	 * Must run while the video still exists: isFile() is false for a deleted file, and its .meta
	 * file would then be left behind.
	 */
	private void deleteMetaFile(File videoFile) {
		if (videoFile.isFile()) {
			String metaFileName = getMetaPath(videoFile.getAbsolutePath());
			if (metaFileName != null) {
				File metaFile = new File(metaFileName);
				if (metaFile.exists()) {
					metaFile.delete();
				}
			}
		}
	}
	
	/**
	 * Depth-first walk that adds every file whose name ends in lowercase .mp4. listFiles returns
	 * null for a non-folder or an I/O error, which ends that branch.
	 */
	private void collectVideoFiles(File parent, List files) {
		File[] children = parent.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				collectVideoFiles(child, files);
			} else if (child.getName().endsWith(".mp4")) {
				files.add(child);
			}
		}
	}
	
	public long getAvailableMb() {
		// A quota of 0 ("Full") or below means no quota is set, so this reports real free space
		// from StatFs.
		if (quotaMb <= 0) {
			StatFs availSd = new StatFs(rootDir.getPath());
			// The cast widens to long before multiplying, so large block counts don't overflow
			// int.
			return (long) availSd.getAvailableBlocks() * availSd.getBlockSize() / 1048576L;
		} else {
			// Counts everything under the root, events included, against the quota. For example, a
			// 2048 MB quota with 1500 MB used leaves 548, and overuse reports 0.
			long usedBytes = StorageUtils.directorySizeBytes(rootDir);
			long remain = quotaMb - (usedBytes / 1024 / 1024);
			return remain >= 0 ? remain : 0;
		}
	}
	
	public long ensureFreeSpace(long freeMb, String currentRecordingFilePath) {
    	List files = new ArrayList();
    	collectVideoFiles(normalDir, files);
    	
    	Collections.sort(files, ascComparator);
    	// Bytes still to free. For example, freeMb 500 with 300 MB available gives 200 MB; zero or
    	// less skips all deletion and pruning.
    	long neededFree = (freeMb - getAvailableMb()) * 1024 * 1024;
    	if (neededFree > 0) {
    		for (Object o : files) {
    			File f = (File) o;
    			// The file being recorded is always skipped, even when that leaves the target
    			// unmet.
    			if ((currentRecordingFilePath != null) 
    					&& (f.getAbsolutePath().equals(currentRecordingFilePath))) {
    				CarooLog.debug("secureSDFreeSpace", ">>>>> do not delete current recording file : " + currentRecordingFilePath);
    				continue;
    			}
    			// The length is read before the delete, because a deleted file reports 0.
    			neededFree -= f.length();
    			deleteMetaFile(f);
    			f.delete();
    			
    			CarooLog.debug("secureSDFreeSpace", String.format("Delete file : %s => remain %dB", f.getName(), neededFree));
    			if (neededFree <= 0) {
    				break;
    			}
    		}
    		
    		// Only folders directly under normal are checked, which matches the per-day layout
    		// that newRecordPath creates.
    		File dirs[] = normalDir.listFiles();
    		for (File dir : dirs != null ? dirs : new File[0]) {
    			if (dir.isDirectory()) {
    				String names[] = dir.list();
    				if (names == null || names.length == 0) {
    					CarooLog.debug("secureSDFreeSpace", String.format("Delete empty directory : %s", dir.getName()));
    					dir.delete();
    				}
    			}
    		}
    	}
    	
    	// Returns, in MB, the free space plus the size of the normal recordings.
    	return getTotalSpace();
	}
	
	public String newRecordPath(long timeOfFileName) {
	    Date date = new Date(timeOfFileName);
	    CharSequence today = DateFormat.format("yyyy-MM-dd", date);
	    File dayDir = new File(normalDir, today.toString());
	    if (dayDir.exists() == false) {
	        // mkdir, not mkdirs, relies on the constructor having created the normal folder.
	        dayDir.mkdir();
	    }
	    CharSequence todayTime = DateFormat.format("yyyyMMddkkmmss", date);
	    return dayDir.getAbsolutePath() + File.separator + todayTime + ".mp4";
	}
	
	/**
	 * Replaces the last .mp4 occurrence and everything after it with .meta, so /x/a.mp4 becomes
	 * /x/a.meta. No match, or a match at index 0, gives null.
	 */
	public String getMetaPath(String videoFile) {
		int index = videoFile.lastIndexOf(".mp4");
		if (index > 0) {
			return videoFile.substring(0, index) + ".meta";
		}
		return null;
	}
	
    /**
     * For example, setQuota(2) stores 2048, and getAvailableMb then reports what is left of 2048
     * MB.
     */
    public void setQuota(int quotaGb) {
		// Takes the blackbox_max_store_size value in GB; 0 ("Full") or a negative value turns the
		// quota off again.
		quotaMb = quotaGb * 1024;
	}

	public long getTotalSpace() {
    	return getAvailableMb() + (StorageUtils.directorySizeBytes(normalDir) / 1024 / 1024);
    }
	
	/**
	 * Event files sit directly in the event folder, named with the same second-resolution
	 * timestamp.
	 */
	public String newEventPath(long timeOfFileName) {
	    Date date = new Date(timeOfFileName);
	    CharSequence todayTime = DateFormat.format("yyyyMMddkkmmss", date);
	    return eventDir.getAbsolutePath()
	    		+ File.separator + todayTime + ".mp4";
	}
}
