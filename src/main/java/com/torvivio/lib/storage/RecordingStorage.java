/*
 * Lays out recordings under a root directory with normal and event subdirectories, builds
 * time-stamped mp4 paths and their .meta companions, and frees space. Normal files go in a per-day
 * folder, while event and root files sit directly in their directory. Each directory getter
 * recreates its directory if it is missing. ensureFreeSpace deletes the oldest normal recordings,
 * with their metadata, until the shortfall against getAvailableMb is covered, then prunes empty
 * day folders.
 */
package com.torvivio.lib.storage;

import android.os.StatFs;
import android.text.format.DateFormat;

import com.torvivio.lib.file.StorageUtils;
import com.torvivio.lib.logging.Logger;
import com.torvivio.lib.recording.RecordingConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class RecordingStorage {
	final String tag = "StorageManager";
	/**
	 * kk is the 00-23 hour field of Android DateFormat (00 at midnight); file names are compared
	 * as text to order them by age.
	 */
	private final String fileTimeFormat = "yyyyMMddkkmmss";
	private final String dayFormat = "yyyy-MM-dd";
	
	private final String normalDirName = "normal";
	private final String eventDirName = "event";
	private final String tripDirName = "trip";
	
	private final String videoExtension = ".mp4";
	private final String metaExtension = ".meta";
	private final String tripExtension = ".trip";
	
	private final File rootDir;
	private final File normalDir;
	private final File eventDir;

	private int reserveMb;
	/**
	 * 0 means no quota, and getAvailableMb then reports raw filesystem space.
	 */
	private int limitMb = 0;

	private Comparator nameAscComparator = new NameAscComparator(this);
	private Comparator nameDescComparator = new NameDescComparator(this);
	
	public RecordingStorage(String rootPath) {
		reserveMb = RecordingConfig.DEFAULT_RESERVE_MB;
		rootDir = new File(rootPath);
		if (!rootDir.exists()) {
			// mkdir creates only the last level, so a missing parent leaves root absent;
			// getRootDir later retries with mkdirs.
			rootDir.mkdir();
		}
		normalDir = new File(rootDir.getAbsolutePath(), normalDirName);
		if (!normalDir.exists()) {
			normalDir.mkdirs();
		}
		eventDir = new File(rootDir.getAbsolutePath(), eventDirName);
		if (!eventDir.exists()) {
			eventDir.mkdirs();
		}
	}
	
	public int getReserveMb() {
		return reserveMb;
	}

	public void setReserveMb(int reserveMb) {
		this.reserveMb = reserveMb;
	}
	
	public File getRootDir() {
		if (!rootDir.exists()) {
			rootDir.mkdirs();
		}
		return rootDir;
	}
	
	public File getNormalDir() {
		if (!normalDir.exists()) {
			normalDir.mkdirs();
		}
		return normalDir;
	}
	
	public File getEventDir() {
		if (!eventDir.exists()) {
			eventDir.mkdirs();
		}
		return eventDir;
	}
	
	/**
	 * Swaps the last .mp4 and everything after it for .meta, so /r/event/a.mp4 becomes
	 * /r/event/a.meta. Returns null when .mp4 is missing or at index 0.
	 */
	public String metaPathFor(String path) {
		int extPos = path.lastIndexOf(videoExtension);
		if (extPos > 0) {
			return path.substring(0, extPos) + metaExtension;
		}
		return null;
	}
	
	/**
	 * The folder name comes from dayFormat and the file name from fileTimeFormat, so two
	 * recordings in the same second get the same path.
	 */
	public String dailyNormalFilePath(long timestamp) {
		Date t = new Date(timestamp);
		final CharSequence cThisDay = DateFormat.format(dayFormat, t);
		final File dir = new File(getNormalDir(), cThisDay.toString());
		if (!dir.exists()) {
			// A single mkdir is enough because getNormalDir has just made sure the parent exists.
			dir.mkdir();
		}
		final CharSequence cFileTime = DateFormat.format(fileTimeFormat, t);
		final StringBuffer sb = new StringBuffer();
		sb.append(dir.getAbsolutePath());
		sb.append(File.separator);
		sb.append(cFileTime);
		sb.append(videoExtension);
		return sb.toString();
	}
	
	/**
	 * Same naming as dailyNormalFilePath, but placed directly in the event directory with no day
	 * folder.
	 */
	public String eventFilePath(long timestamp) {
		Date t = new Date(timestamp);
		final CharSequence cFileTime = DateFormat.format(fileTimeFormat, t);
		final StringBuffer sb = new StringBuffer();
		sb.append(getEventDir().getAbsolutePath());
		sb.append(File.separator);
		sb.append(cFileTime);
		sb.append(videoExtension);
		return sb.toString();
	}
	
	/**
	 * Same naming, placed directly in the root directory; EventWriterThread uses this for
	 * pre-buffer files.
	 */
	public String rootFilePath(long timestamp) {
		Date t = new Date(timestamp);
		final CharSequence cFileTime = DateFormat.format(fileTimeFormat, t);
		final StringBuffer sb = new StringBuffer();
		sb.append(getRootDir().getAbsolutePath());
		sb.append(File.separator);
		sb.append(cFileTime);
		sb.append(videoExtension);
		return sb.toString();
	}
	
	public void setLimitGb(int totalGb) {
		// Converts GB to MB at 1024, so 4 gives 4096; 0 turns the quota off.
		limitMb = totalGb * 1024;
	}
	
	/**
	 * Only .mp4 files under normal are candidates; event and root files are never deleted here.
	 * currentFilePath is matched against getAbsolutePath, so it must be absolute to be protected.
	 */
	public long ensureFreeSpace(long expectedFreeSizeMb, final String currentFilePath) {
		final List<File> files = new ArrayList<File>();
		collectVideos(normalDir, files);
		Collections.sort(files, nameAscComparator);
		// sorted by name ascending (oldest file first)
		
		final long requiredBytes = (expectedFreeSizeMb - getAvailableMb()) * 1024 * 1024;
		long remainingBytes = requiredBytes;
		if (requiredBytes > 0) {
			for (File file : files) {
				if (currentFilePath != null) {
					if (file.getAbsolutePath().equals(currentFilePath)) {
						Logger.debug("secureSDFreeSpace", ">>>>> do not delete current recording file : " + currentFilePath);
						continue;
					}
				}

				// The length counts toward the shortfall whatever delete returns.
				remainingBytes -= file.length();
				// The metadata goes first, while the video is still a file, because deleteMeta
				// checks isFile.
				deleteMeta(file);
				file.delete();
				Logger.debug("secureSDFreeSpace", String.format("Delete file : %s => remain %dB", file.getName(), remainingBytes));
				if (remainingBytes <= 0) {
					break;
				}
			}
			
			// delete empty directory
			final File[] dirs = normalDir.listFiles();
			for (File dir : dirs != null ? dirs : new File[0]) {
				if (dir.isDirectory()) {
					String[] filenames = dir.list();
					if (filenames == null || filenames.length == 0) {
						Logger.debug("secureSDFreeSpace", String.format("Delete empty directory : %s", dir.getName()));
						dir.delete();
					}
				}
			}
		}
		
		// Returns the quota figure from StorageUtils, not the amount freed.
		return getTotalSpace();
	}

	private void deleteMeta(File file) {
		if (file.isFile()) {
			final String metaPath = metaPathFor(file.getAbsolutePath());
			if (metaPath != null) {
				final File metaFile = new File(metaPath);
				if (metaFile.exists()) {
					metaFile.delete();
				}
			}
		}
	}
	
	/**
	 * Depth-first walk that adds .mp4 files; a directory whose listFiles returns null is skipped.
	 */
	private void collectVideos(File parent, List<File> accum) {
		final File[] files = parent.listFiles();
		for (File file : files != null ? files : new File[0]) {
			if (file.isDirectory()) {
				collectVideos(file, accum);
			} else if (file.getName().endsWith(videoExtension)) {
				accum.add(file);
			}
		}
	}
	
	public long getAvailableMb() {
		// Free blocks times block size in MB; for example, 262144 blocks of 4096 bytes give 1024.
		if (limitMb == 0) {
			StatFs stat = new StatFs(rootDir.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			return availableBlocks * blockSize / (1024 * 1024);
		}
		// Example: a 4096 limit with 3000 used gives 1096, which is cut to 800 if the device has
		// only 800 free; usage above the limit gives a negative result.
		long currentUsageMb = StorageUtils.directorySizeBytes(rootDir) / (1024 * 1024);
		long realSize = limitMb - currentUsageMb;
		if (realSize >= StorageUtils.getFreeSpaceMb()) {
			realSize = StorageUtils.getFreeSpaceMb();
		}
		return realSize;
	}

	public long getTotalSpace() {
		return StorageUtils.getAvailableQuotaMb();
	}	
}
