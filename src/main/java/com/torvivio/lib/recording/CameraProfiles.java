/*
 * Probes the camera once to build the list of recordable video profiles. The constructor opens the
 * camera, readParameters copies the preview size, frame rate and supported size lists, and
 * populate turns them into VideoProfile entries before the camera is released. scanSizes sets the
 * four standard-size flags from one source, and buildEntries pairs each flagged size with a
 * preview size from findBestPreviewSize. The instance is reached through getInstance, and
 * getEntries hands out copies of the entries list.
 */
package com.torvivio.lib.recording;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CameraProfiles {

	/**
	 * Package-visible because each VideoProfile copies cameraId and frameRate when it is built, so
	 * readParameters must set them before populate runs.
	 */
	int cameraId = -1;
	int frameRate = 30;
	private Camera.Size previewSize;
	private List previewSizes;
	private List videoSizes;
	private List camcorderProfiles;

	private final List entries;
	
	private boolean has640;
	private boolean has720;
	private boolean has1280;
	private boolean has1920;

	/**
	 * Opens the camera, reads its parameters and releases it. Any failure while reading releases
	 * the handle and throws; a camera that cannot be opened also throws.
	 */
	CameraProfiles() {
		CameraHandle handle = CameraOpener.open();
		if (handle != null) {
			entries = new ArrayList();			
			try {
				readParameters(handle.camera.getParameters(), handle.cameraId);
				populate();

			} catch (Exception e) {
				CameraOpener.release(handle);
				throw new RuntimeException();
			} 
			 
			CameraOpener.release(handle);
		} else {
			throw new RuntimeException("cannot open camera");			
		}
	}

	public static CameraProfiles getInstance() {
		return CameraProfilesHolder.instance;
	}

	private List collectCamcorderProfiles(int cameraId) {
		List profiles = new ArrayList();
		
		// The 480P, 720P and 1080P quality constants are consecutive, so this loop visits exactly
		// those three.
		for (int quality=CamcorderProfile.QUALITY_480P;quality<CamcorderProfile.QUALITY_1080P+1;quality++) {
			CamcorderProfile camcorderProfile = findCamcorderProfile(cameraId, quality);
			if (camcorderProfile!=null) {
				profiles.add(camcorderProfile);					
			}			
		}
		return profiles;
	}
	
	/**
	 * Marks which of the standard frame sizes are supported.
	 * 
	 * @param width
	 * The width.
	 * @param height
	 * The height.
	 */
	private void recordSupportedSize(int width, int height) {
		// Only these four exact sizes count; any other size, such as 1280x960, sets no flag.
		if (width==640 && height==480) {
			has640 = true;
		} else if (width==720 && height==480) {
			has720 = true;
		} else if (width==1280 && height==720) {
			has1280 = true;
		} else if (width==1920 && height==1080) {
			has1920 = true;
		}
	}

	private void readParameters(Camera.Parameters params, int cameraId) {
		if (params == null) {
			throw new NullPointerException();
		}
		this.cameraId = cameraId;
		this.previewSize = params.getPreviewSize();
		if (9<=Build.VERSION.SDK_INT) {
			int range[] = new int[2];
			// The fps range is scaled by 1000 and index 1 holds the maximum, so a range of 15000
			// to 30000 gives frameRate 30.
			params.getPreviewFpsRange(range);
			this.frameRate = range[1] / 1000;
		} else {
			this.frameRate = params.getPreviewFrameRate();
		}
		this.previewSizes = params.getSupportedPreviewSizes();
		// Before API 11 videoSizes and camcorderProfiles stay null, and getSupportedVideoSizes can
		// return null on its own, so scanSizes falls back to other sources.
		if (11<=Build.VERSION.SDK_INT) {
			this.videoSizes = params.getSupportedVideoSizes();
			this.camcorderProfiles = collectCamcorderProfiles(cameraId);
		}
	}
	
	private CamcorderProfile findCamcorderProfile(int cameraId, int quality) {
		final int timeLapseQuality;
		switch (quality) {
		case CamcorderProfile.QUALITY_480P:
			timeLapseQuality = CamcorderProfile.QUALITY_TIME_LAPSE_480P;
			break;
		case CamcorderProfile.QUALITY_720P:
			timeLapseQuality = CamcorderProfile.QUALITY_TIME_LAPSE_720P;
			break;
		case CamcorderProfile.QUALITY_1080P:
			timeLapseQuality = CamcorderProfile.QUALITY_TIME_LAPSE_1080P;
			break;
		default:
			return null;
		}

		// The regular profile wins; the time-lapse profile of the same quality is used only when
		// the regular one is missing, and null means neither exists.
		if (CamcorderProfile.hasProfile(cameraId, quality)) {
			return CamcorderProfile.get(cameraId, quality);
		} else if (CamcorderProfile.hasProfile(cameraId, timeLapseQuality)) {
			return CamcorderProfile.get(cameraId, timeLapseQuality);
		} else {
			return null;
		}
	}

	/**
	 * The first pass keeps sizes whose width-to-height ratio is within 0.1 of the target and takes
	 * the one with the closest height, the earliest winning ties. For 1280x720 (ratio 1.78),
	 * 640x480 (1.33) is skipped, and 1280x720 beats 1920x1080 with a height difference of 0
	 * against 360.
	 */
	private Camera.Size findBestPreviewSize(int dstWidth, int dstHeight) {
		double ASPECT_TOLERANCE = 0.1;
		double targetRatio = (double) dstWidth / dstHeight;

		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		int targetHeight = dstHeight;

		for (Object size : previewSizes) {
			Camera.Size s = (Camera.Size) size;
			double ratio = (double) s.width / s.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			if (Math.abs(s.height - targetHeight) < minDiff) {
				optimalSize = s;
				minDiff = Math.abs(s.height - targetHeight);
				Log.w("BlackboxProfileBase",
						String.format("*** %dx%d-%f", s.width, s.height,
								minDiff));
			}
		}

		// No size matched the ratio, so the second pass ignores it: the closest height wins, ties
		// go to the wider size, and the current preview size replaces the result when its area is
		// larger.
		if (optimalSize == null) {
			Log.e("BlackboxProfileBase",
					"Cannot find the one match the aspect ratio, ignore the requirement");
			minDiff = Double.MAX_VALUE;
			for (Object size : previewSizes) {
				Camera.Size s = (Camera.Size) size;
				if (Math.abs(s.height - targetHeight) < minDiff) {
					optimalSize = s;
					minDiff = Math.abs(s.height - targetHeight);
					Log.w("BlackboxProfileBase",
							String.format("%dx%d-%f", s.width, s.height,
									minDiff));
				} else if (Math.abs(s.height - targetHeight) == minDiff
						&& s.width > optimalSize.width) {
					optimalSize = s;
				}
			}

			if (previewSize != null
					&& previewSize.width * previewSize.height > optimalSize.width
							* optimalSize.height) {
				optimalSize = previewSize;
			}
		}

		return optimalSize;
	}

	private void populate() {
		scanSizes();
		buildEntries();
	}

	/**
	 * Only one source feeds the flags, in this order of preference; a non-null but empty video
	 * size list sets no flags and still blocks the fallback.
	 */
	private void scanSizes() {
		if (videoSizes!=null) {
			scanVideoSizes();
		} else if (camcorderProfiles!=null && camcorderProfiles.size()>0) {
			scanCamcorderProfiles();
		} else if (previewSizes!=null) {
			scanPreviewSizes();
		}
	}
	
	/**
	 * Always adds at least one entry, in the order 640, 720, 1280, 1920. Example: flags for
	 * 640x480 and 1280x720 with preview sizes listed give two entries, each carrying the preview
	 * size picked for it.
	 */
	private void buildEntries() {
		entries.clear();

		if (has640 || has720 || has1280 || has1920) {
			// Pair each supported size with the closest preview size
			if (previewSizes!=null) {
				if (has640) {
					final Camera.Size neighbor = findBestPreviewSize(640, 480);
					entries.add(new VideoProfile(this, 640, 480, neighbor.width, neighbor.height));
				}
				if (has720) {
					final Camera.Size neighbor = findBestPreviewSize(720, 480);
					entries.add(new VideoProfile(this, 720, 480, neighbor.width, neighbor.height));
				}
				if (has1280) {
					final Camera.Size neighbor = findBestPreviewSize(1280, 720);
					entries.add(new VideoProfile(this, 1280, 720, neighbor.width, neighbor.height));
				}
				if (has1920) {
					final Camera.Size neighbor = findBestPreviewSize(1920, 1080);
					entries.add(new VideoProfile(this, 1920, 1080, neighbor.width, neighbor.height));
				}
			} else if (previewSize!=null) {
				// No preview size list: use the current preview size
				if (has640) {
					entries.add(new VideoProfile(this, 640, 480, previewSize.width, previewSize.height));
				}
				if (has720) {
					entries.add(new VideoProfile(this, 720, 480, previewSize.width, previewSize.height));
				}
				if (has1280) {
					entries.add(new VideoProfile(this, 1280, 720, previewSize.width, previewSize.height));
				}
				if (has1920) {
					entries.add(new VideoProfile(this, 1920, 1080, previewSize.width, previewSize.height));
				}
			} else {
				// No preview information at all
				entries.add(new VideoProfile(this, 640, 480, 640, 480));
			}
		} else {
			// No standard size was found, so the current preview size serves as both video and
			// preview size, and its quality is null unless its width is 640, 720, 1280 or 1920.
			if (previewSize!=null) {
				entries.add(new VideoProfile(this, previewSize.width, previewSize.height,
					previewSize.width, previewSize.height));
			} else {
				entries.add(new VideoProfile(this, 640, 480, 640, 480));				
			}
		}
	}
	
	
	private void scanVideoSizes() {
		if (videoSizes!=null) {
			for (Object size : videoSizes) {
				Camera.Size s = (Camera.Size) size;
				recordSupportedSize(s.width, s.height);
			}			
		}
	}

	private void scanPreviewSizes() {
		if (previewSizes!=null) {
			for (Object size : previewSizes) {
				Camera.Size s = (Camera.Size) size;
				recordSupportedSize(s.width, s.height);
			}			
		}
	}

	private void scanCamcorderProfiles() {
		if (camcorderProfiles!=null) {
			for (Object item : camcorderProfiles) {
				final CamcorderProfile profile = (CamcorderProfile) item;
				recordSupportedSize(profile.videoFrameWidth, profile.videoFrameHeight);
			}
		}
	}
	
	/**
	 * Builds a fresh list on each call, so callers such as ProfileSelector can remove items
	 * without changing this instance's entries; the VideoProfile objects themselves are shared.
	 */
	public List getEntries() {
		List entries = new ArrayList();
		for (Object object : this.entries) {
			VideoProfile profile = (VideoProfile) object;
			entries.add(profile);
		}
		
		return entries;
	}	
	
}
