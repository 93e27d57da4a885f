/*
 * Manages the app's recording folders and storage accounting under a root chosen by configure.
 * configure picks the internal or external root detected by ExternalStorage and sets a space
 * limit; the directory getters then build folders under that root and create them when absent.
 * Other methods list files by suffix, delete files together with their .meta companions, and
 * measure folder sizes and volume space in megabytes. getAvailableQuotaMb combines these figures
 * into the space still usable for event data. Debug and log files always sit under the internal
 * root, whatever configure chose.
 */
package com.torvivio.lib.file;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.StatFs;
import android.text.format.DateFormat;

import com.torvivio.lib.logging.Logger;
import com.torvivio.optimus.blackbox.FileNameDescComparator;

import java.io.File;
import java.io.FileFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class StorageUtils {
    
	/**
	 * Folder names appended to rootPath; each begins with the separator, so plain concatenation
	 * forms a valid path.
	 */
	private static final String appDirName = File.separator + "CaroO";
	private static final String normalDir = appDirName + File.separator + "normal";
	private static final String eventDir = appDirName + File.separator + "event";
	private static final String tripDir = appDirName + File.separator + "trip";
	
	/**
	 * Space limit in megabytes; it stays at 4 * 1024 until configure replaces it.
	 */
	private static long			storageLimit = 4 * 1024;
	
	/**
	 * Root chosen by configure. The directory getters need it set first, since concatenating a
	 * null root gives a path that starts with "null".
	 */
	private static String		rootPath = null;
	
	// Method to get root path
	public static String getRootPath() { return rootPath; }
	
	// Comparator for sorting file lists
	private static Comparator fileComparator = new FileNameDescComparator();
	
	public static File getAppDir() {
		File appDir = new File (rootPath + appDirName);
		if (!appDir.exists())
			appDir.mkdirs();
		
		return appDir;
	}

	public static File getTripDir() {
		File tripFileDir = new File(rootPath + tripDir);
		if (!tripFileDir.exists())
			tripFileDir.mkdirs();
		
		return tripFileDir;
	}

	// 날짜별 trip 디렉토리 안에 시각 이름으로 된 trip 파일 경로를 돌려줌
	public static String getTripFilePath(long time) {
		Date date = new Date(time);
		// Files are grouped in one folder per day, named yyyy-MM-dd and created with mkdir; this
		// relies on getTripDir having already created the trip folder.
		File dayDir = new File(getTripDir(), DateFormat.format("yyyy-MM-dd", date).toString());
		if (!dayDir.exists())
			dayDir.mkdir();
		
		// The file name is the time in yyyyMMddkkmmss form plus ".trip", which is the form
		// parseTripDate reads back.
		CharSequence fileName = DateFormat.format("yyyyMMddkkmmss", date);
		return dayDir.getAbsolutePath() + File.separator + fileName + ".trip";
	}

	/**
	 * Returns null when the name does not start with a time in yyyyMMddkkmmss form. parse reads
	 * only the leading text, so a trailing ".trip" does not cause a failure.
	 */
	public static Date parseTripDate(String fileName) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddkkmmss");
        Date date = null;
        try {
            date = format.parse(fileName);
        } catch (ParseException e){ }
        return date;
	}
	
	public static File getNormalDir(){
		File normalFileDir = new File(rootPath + normalDir);
		if (!normalFileDir.exists())
			normalFileDir.mkdirs();
		
		return normalFileDir;
	}
	
	// mp4 파일과 같은 이름으로 생성되는 메타정보 파일 경로를 돌려줌
	public static String metaPathFor(String path) {
		// Replaces the last ".mp4" and anything after it with ".meta", so "/x/a.mp4" gives
		// "/x/a.meta". Returns null when ".mp4" is absent or sits at index 0.
		int extPos = path.lastIndexOf(".mp4");
		if (extPos > 0) {
			String prefix = path.substring(0, extPos);
			return new StringBuilder(prefix).append(".meta").toString();
		}
		
		return null;
	}
	
	// mp4 파일을 위한 메타정보 파일을 삭제함
	private static void deleteMetaFor(File mp4File) {
		if (mp4File.isFile()) {
			String metaPath = metaPathFor(mp4File.getAbsolutePath());
			if (metaPath != null) {
				File metaFile = new File(metaPath);
				if (metaFile.exists()) {
					metaFile.delete();
				}
			}
		}
	}
	
	public static File getEventDir(){
		File eventFileDir = new File(rootPath + eventDir);
		if (!eventFileDir.exists())
			eventFileDir.mkdirs();
		
		return eventFileDir;
	}
	
	/**
	 * Uses the internal root even when configure chose external, and returns null when there is no
	 * internal root; the folder is created but the file itself is not.
	 */
	public static File getDebugFile(){
		String path = StorageUtils.getInternalRootPath();
		
		if (path != null) {
			File internalAppDir = new File (path + appDirName);
			if (!internalAppDir.exists())
				internalAppDir.mkdirs();
			
			return new File(internalAppDir, "debug");
		} else {
			return null;
		}
	}

	public static File getLogFile() {
		String path = StorageUtils.getInternalRootPath();
		
		if (path != null) {
			File internalAppDir = new File (path + appDirName);
			if (!internalAppDir.exists())
				internalAppDir.mkdirs();
			
			return new File(internalAppDir, "caroo.log");
		} else {
			return null;
		}
	}

	/**
	 * Empties a directory while keeping it, or deletes a single file; in both cases each deleted
	 * file's .meta companion is deleted too.
	 */
	public static void deleteContents(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles()){
            	// Subdirectories are emptied first because File.delete removes only empty
            	// directories.
            	if (child.isDirectory())
            		deleteRecursively(child);
        		deleteMetaFor(child);
                child.delete();
            }
        else {
        	deleteMetaFor(fileOrDirectory);
        	fileOrDirectory.delete();
        }
    }
	
	/**
	 * Like deleteContents, but it also deletes the given directory or file itself.
	 */
	public static void deleteRecursively(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles()){
				if (child.isDirectory())
					deleteRecursively(child);
				deleteMetaFor(child);
				child.delete();
			}
		
		deleteMetaFor(fileOrDirectory);
		fileOrDirectory.delete();
	}
	
	/**
	 * Lists matching entries one level deep only: the recursive flag just lets subdirectories
	 * themselves into the result, and their contents are not listed. A directory that cannot be
	 * listed gives an empty list.
	 */
	public static List listFilesWithSuffix(File dir, String suffix, boolean recursive) {
		FileFilter fileFilter = new SuffixFileFilter(recursive, suffix);
		File[] files = dir.listFiles(fileFilter);
		List resultList = new ArrayList();
		if (files != null) {
			for (File file : files) {
				resultList.add(file);
			}
		}
		return resultList;
	}
	
	/**
	 * Lists the .mp4 files and subdirectories directly under the event folder, sorted with
	 * fileComparator.
	 */
	public static List listAllMp4() {
		List allFileList = listFilesWithSuffix(getEventDir(), ".mp4", true);
		Collections.sort(allFileList, fileComparator);
		
		return allFileList;
	}
	
	public static List listTripFiles(File dir) {
		List tripFiles = listFilesWithSuffix(dir, ".trip", true);
		Collections.sort(tripFiles, fileComparator);

		return tripFiles;
	}
	
	public static List listMp4Files(File dir) {
		List mp4Files = listFilesWithSuffix(dir, ".mp4", true);
		Collections.sort(mp4Files, fileComparator);
		
		return mp4Files;
	}
	
	/**
	 * Sums file lengths through all subdirectories; a folder that cannot be listed counts as 0
	 * bytes.
	 */
	public static long directorySizeBytes(File dir) {
    	long size = 0;
    	
    	File[] files = dir.listFiles();
    	if (files != null) {
	    	for (File file : files) {
	    		if (file.isDirectory()) {
	    			size += directorySizeBytes(file);
	    		} else {
	    			size += file.length();
	    		}
	    	}
    	}

    	return size;
	}
	
	/**
	 * Total size of the volume holding the app folder, floored to whole megabytes: 16,106,127,360
	 * bytes give 15360. Before Gingerbread it uses StatFs block count times block size, and the
	 * multiplication widens the int count to long.
	 */
	@SuppressLint("NewApi")
	public static long getTotalSpaceMb() {
		File appDir = getAppDir();
		
		long sizeBytes = 0;
		
		if (appDir.exists()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				sizeBytes = appDir.getTotalSpace();
			} else {
				StatFs stat = new StatFs(getAppDir().getAbsolutePath());
				@SuppressWarnings("deprecation")
				int blockCount = stat.getBlockCount();
				@SuppressWarnings("deprecation")
				long blockSize = stat.getBlockSize();
				sizeBytes = blockCount * blockSize;
			}
		}
		
		return sizeBytes / (1024 * 1024);
	}
	
	/**
	 * Same as getTotalSpaceMb, but for the app folder under the internal root for "internal" and
	 * under the external root for any other kind, creating that folder first. On old platforms a
	 * StatFs failure is logged and gives 0.
	 */
	@SuppressLint("NewApi")
	public static long getTotalSpaceMb(String kind) {
		File appDir = null;

		if (kind.equals("internal")) {
			appDir = new File(StorageUtils.getInternalRootPath() + appDirName);
		} else {
			appDir = new File(StorageUtils.getExternalRootPath() + appDirName);
		}
		
		long sizeBytes = 0;
		
		if (appDir != null) {
			if (!appDir.exists()) {
				appDir.mkdirs();
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				sizeBytes = appDir.getTotalSpace();
			} else {
				try {
					StatFs stat = new StatFs(appDir.getAbsolutePath());
					@SuppressWarnings("deprecation")
					int blockCount = stat.getBlockCount();
					@SuppressWarnings("deprecation")
					long blockSize = stat.getBlockSize();
					sizeBytes = blockCount * blockSize;
				} catch (IllegalArgumentException e) {
					Logger.error("FileUtils", "getTotalSpace()", e);
				}
			}
		}
		
		return sizeBytes / (1024 * 1024);
	}
	
	/**
	 * Free space on the volume of the app folder in whole megabytes; SDK 9 is Gingerbread,
	 * matching the check in getTotalSpaceMb.
	 */
	@SuppressLint("NewApi")
	public static long getFreeSpaceMb() {
		long sizeBytes = 0;
		
		if (Build.VERSION.SDK_INT >= 9) {
			sizeBytes = getAppDir().getFreeSpace();
		} else {
			StatFs stat = new StatFs(getAppDir().getAbsolutePath());
			@SuppressWarnings("deprecation")
			long blockSize = stat.getBlockSize();
			@SuppressWarnings("deprecation")
			int availableBlocks = stat.getAvailableBlocks();
			sizeBytes = availableBlocks * blockSize;
		}
		
		return sizeBytes / (1024*1024);
	}
	
	/**
	 * Total size of the normal folder tree in whole megabytes.
	 */
	public static long getNormalDirSizeMb() {
		File dir = getNormalDir();
		long sizeBytes = directorySizeBytes(dir);
		return sizeBytes / (1024 * 1024);
	}
	
	public static long getEventDirSizeMb() {
		File dir = getEventDir();
		long sizeBytes = directorySizeBytes(dir);
		return sizeBytes / (1024 * 1024);
	}
	
	/**
	 * Sets the root from storageType, where "internal" means internal and anything else means
	 * external, and creates its app folder. limit is multiplied by 1024 to give megabytes, so "8"
	 * gives 8192; a limit of 0, or one above the volume's total size, becomes that total. A null
	 * storageType changes nothing, a null root or null limit leaves storageLimit as it was, and a
	 * non-numeric limit throws NumberFormatException.
	 */
	public static void configure(String storageType, String limit) {
		if (storageType != null) {
			if (storageType.equals("internal")) {
				rootPath = getInternalRootPath();
			} else {
				rootPath = getExternalRootPath();
			}
			if (rootPath != null) {
				File appDir = new File (rootPath + appDirName);
				if (!appDir.exists())
					appDir.mkdirs();
				if (limit != null) {
					storageLimit = Integer.parseInt(limit) * 1024;
					if (storageLimit > StorageUtils.getTotalSpaceMb()
						|| storageLimit == 0L) {
						storageLimit = StorageUtils.getTotalSpaceMb();
					}
				}
			}
		}
	}
	
	/**
	 * True when ExternalStorage currently detects a root of that type; any type other than
	 * "internal" is checked as external.
	 */
	public static boolean isStorageAvailable(String storageType) {
		if (storageType.equals("internal")) {
			if (StorageUtils.getInternalRootPath() == null) {
				return false;
			} else {
				return true;
			}
		} else {
			if (StorageUtils.getExternalRootPath() == null) {
				return false;
			} else {
				return true;
			}
		}
	}
	
    /**
     * Example: a limit of 8192 MB with 1000 MB of events gives a quota of 7192; with 3000 MB free
     * and 2000 MB of normal files the space is 5000, so 5000 is returned. The quota term becomes
     * negative once events exceed the limit.
     */
    public static long getAvailableQuotaMb() {
    	long quotaAvailable = storageLimit - getEventDirSizeMb();	// 저장 공간 제한까지 남은 Event 데이터 공간
    	long spaceAvailable = getFreeSpaceMb() + getNormalDirSizeMb();
    	return quotaAvailable >= spaceAvailable ? spaceAvailable : quotaAvailable;
    } 
    
    /**
     * Each call re-runs ExternalStorage.detectStorage, which rereads /proc/mounts and vold.fstab
     * and can change ExternalStorage's static roots.
     */
    private static String getInternalRootPath() {
    	ExternalStorage.detectStorage();
    	return ExternalStorage.getInternalStorage() != null ? ExternalStorage.getInternalStorage().getAbsolutePath() : null;
    }
    
    private static String getExternalRootPath() {
    	ExternalStorage.detectStorage();
    	return ExternalStorage.getExternalStorage() != null ? ExternalStorage.getExternalStorage().getAbsolutePath() : null;
    }
	
}
