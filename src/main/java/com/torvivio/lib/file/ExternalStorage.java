/*
 * Works out which writable storage root counts as internal and which as external, and keeps the
 * answer in static fields. detectStorage gathers mount points from /proc/mounts and adds the
 * primary external storage directory if it is mounted but not listed. It then reads volume entries
 * from vold.fstab, keeps the mounts that match a volume path and are writable directories, and
 * assigns the two roots. getInternalStorage and getExternalStorage only read the result of the
 * last detectStorage call, so that call must come first; getStorageType runs it itself.
 */
package com.torvivio.lib.file;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@SuppressLint("NewApi")
public class ExternalStorage {
	
	/**
	 * State written by detectStorage and assignStorageRoots; internalPath and externalPath are
	 * what the getters below read.
	 */
	private static List knownVolumes = null;
	private static List writableMounts = null;
	private static String internalPath = null;
	private static String externalPath = null;
	
	/**
	 * Keeps, in mount order, each mount point that equals the path of some known volume and is an
	 * existing, writable directory.
	 */
	private static List filterWritableMounts (List mounts, List knownVolumes) {
		List writableMounts = new ArrayList(0);
		for (int i = 0; i < mounts.size(); i++) {
			String mount = (String)mounts.get(i);
			for (int j = 0; j < knownVolumes.size(); j++) {
				if (((VolumeInfo)knownVolumes.get(j)).path.equals(mount)) {
					File root = new File (mount);
					if (root.exists()
						&& root.isDirectory()
						&& root.canWrite()) {
						writableMounts.add(mount);
					}
				}
			}
		}
		return writableMounts;
	}
	
	public static void detectStorage() {
		List mounts = readMountPoints();           
		
		String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
		
		boolean foundPrimary = false;
		for (int i = 0; i < mounts.size(); i++) {
			if (primary.equals(mounts.get(i))) {
				foundPrimary = true;
			}
		}
		// If 'primary' is not found in mounts
		if (!foundPrimary && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// The primary directory then goes through the same writability check, even though
			// /proc/mounts does not list it.
			mounts.add(primary);
		}
		
		knownVolumes = ExternalStorage.readVoldVolumes();
		writableMounts = ExternalStorage.filterWritableMounts(mounts, knownVolumes);
		assignStorageRoots(writableMounts, knownVolumes);
	}
	
	/**
	 * Chooses the roots by how many volumes are known, counting the primary one that
	 * readVoldVolumes always inserts.
	 */
	private static void assignStorageRoots(List writableMounts, List knownVolumes) {
		if (knownVolumes.size() <= 0) {
			internalPath = null;
			externalPath = null;
		} else if (knownVolumes.size() == 1) {
			// The only known volume is the primary directory inserted by readVoldVolumes, and it
			// must also be writable to be used.
			String path = ((VolumeInfo)knownVolumes.get(0)).path;
			if (writableMounts.contains(path)) {
				String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
				if (primary.equals(path)) {
					// Before Gingerbread the primary storage is treated as external. Up to
					// Honeycomb it is external when removable. From Honeycomb on it must also not
					// be emulated, so an emulated primary becomes internal.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
						externalPath = path;
					} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						if (Environment.isExternalStorageRemovable()) {
							externalPath = path;
						} else {
							internalPath = path;
						}
					} else {
						if (Environment.isExternalStorageRemovable()
							&& !Environment.isExternalStorageEmulated()) {
							externalPath = path;
						} else {
							internalPath = path;
						}
					}
				} else {
					internalPath = null;
					externalPath = null;
				}
			} else {
				internalPath = null;
				externalPath = null;
			}
		} else if (knownVolumes.size() >= 2) {
			// Writable volumes are collected in vold.fstab order, so the primary volume, which is
			// listed first, leads when it is writable. Unwritable volumes whose label starts with
			// "sdcard" go to sdcardPaths.
			List sdcardPaths = new ArrayList(0);
			List volumes = new ArrayList(0);
			for (int i = 0; i < knownVolumes.size(); i++) {
				String label = ((VolumeInfo)knownVolumes.get(i)).label;
				String path = ((VolumeInfo)knownVolumes.get(i)).path;
				if (writableMounts.contains(path)) {
					volumes.add(path);
				} else {
					if (label.startsWith("sdcard")) {
						sdcardPaths.add(path);
					}
				}
			}
			String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
			if (volumes.size() <= 0) {
				internalPath = null;
				externalPath = null;
			} else if (volumes.size() == 1) {
				// A single writable volume counts only if it is the primary directory, and then it
				// becomes the internal root.
				if (((String)volumes.get(0)).equals(primary)) {
					internalPath = (String)volumes.get(0);
					if (sdcardPaths.size() > 0) {
						externalPath = null;
					} else {
						externalPath = null;
					}
				} else {
					internalPath = null;
					externalPath = null;
				}
			} else if (volumes.size() >= 2) {
				// Example: writable volumes [/mnt/sdcard, /mnt/extsd] with primary /mnt/sdcard
				// give internal /mnt/sdcard and external /mnt/extsd, the first other writable
				// volume.
				if (volumes.contains(primary)) {
					internalPath = primary;
					externalPath = null;
					for (int i = 0; i < volumes.size(); i++) {
						if (!((String)volumes.get(i)).equals(primary)) {
							externalPath = (String)volumes.get(i);
							break;
						}
					}
				} else {
					// Without a writable primary, the first writable volume becomes external and
					// no internal root is set.
					internalPath = null;
					if (volumes.size() > 0) {
						externalPath = (String)volumes.get(0);
					} else {
						externalPath = null;
					}
				}
			}
		}
	}
	
	/**
	 * Returns a new File for the root chosen by the last detection, or null when none was chosen.
	 */
	public static File getInternalStorage() {
		return internalPath != null ? new File (internalPath) : null;
	}
	
	public static File getExternalStorage() {
		return externalPath != null ? new File (externalPath) : null;
	}
	
	/**
	 * Re-runs detection on each call and prefers internal: returns "internal" when an internal
	 * root exists, otherwise "external" when an external one exists, otherwise null.
	 */
	public static String getStorageType() {
		detectStorage();
		return (getInternalStorage() != null)
				? "internal"
				: (getExternalStorage() != null)
				? "external"
				: null;
	}
	
	/**
	 * Collects the second space-separated field of each /proc/mounts line, which is the mount
	 * point, keeping each value once. On any error, such as an unreadable file or a short line,
	 * the stack trace is printed and the points gathered so far are returned.
	 */
	private static List readMountPoints() {
        List mounts = new ArrayList(0);
        
        try {
            Scanner scanner = new Scanner(new File("/proc/mounts")); 
            
            while (scanner.hasNext()) {
            	String line = scanner.nextLine();
            	String[] fields = line.split(" ");
            	String mount = fields[1];
            	if (!mounts.contains(mount)) {
            		mounts.add(mount);
            	}
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return mounts;
    }

	/**
	 * Builds the volume list from the dev_mount lines of /system/etc/vold.fstab, taking the second
	 * and third space-separated fields as label and path. An entry whose path equals the primary
	 * directory is skipped because that volume is already listed, and a read error leaves only the
	 * entries gathered so far.
	 */
	private static List readVoldVolumes() {
        List volumes = new ArrayList(0);
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        String path;
        String label;
        
        VolumeInfo volume;
        
        // The primary storage is always listed first, labelled "sdcard"
        volume = new VolumeInfo();
        label = "sdcard";
        path = primary;
        volume.label = label;
		volume.path = path;
		volumes.add(volume);
        
		try {
            Scanner scanner = new Scanner(new File("/system/etc/vold.fstab")); 
            
            while (scanner.hasNext()) {
            	String line = scanner.nextLine();
            	if (line.startsWith("dev_mount")) {
            		String[] fields = line.split(" ");
            		label = fields[1];
            		path = fields[2];
            		if (!path.equals(primary)) {
	            		volume = new VolumeInfo();
	            		volume.label = label;
	            		volume.path = path;
	            		volumes.add(volume);
            		}
            	}
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return volumes;
    }

}
