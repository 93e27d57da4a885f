/*
 * Reads a video's length by preparing a MediaPlayer on the path, and makes a scaled thumbnail from
 * a mini-kind video frame. Both return a marker value (-1 or null) instead of throwing when the
 * media can't be read.
 */
package com.torvivio.caroo.util;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore.Images;

import java.io.File;
import java.io.IOException;

public class MediaUtils {
	
	public static int getVideoDuration(File file) {
		return getVideoDuration(file.getAbsolutePath());
	}

	public static int getVideoDuration(String filePath) {
		MediaPlayer mp = new MediaPlayer();
		int duration = -1;
		try {
			mp.setDataSource(filePath);
			mp.prepare();
			// Integer division truncates milliseconds, so 2999 ms gives 2. A duration of -1 from
			// the player gives 0, not -1.
			duration = mp.getDuration() / 1000;
		} catch (IllegalArgumentException e) {
		} catch (SecurityException e) {
		} catch (IllegalStateException e) {
		} catch (IOException e) {
		} finally {
			// The player is released on every path, including the swallowed exceptions that leave
			// the result at -1.
			mp.release();
		}

		return duration;
	}

	public static Bitmap getVideoThumbnail(File file, int width, int height) {
		Bitmap thumbnail = null;
		// Below API level 8 the result is always null; extractThumbnail center-crops and scales
		// the frame to width by height.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
			Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(
					file.getPath(), Images.Thumbnails.MINI_KIND);
			if (videoThumbnail != null) {
				thumbnail = ThumbnailUtils.extractThumbnail(videoThumbnail,
						width, height);
			}
		}

		return thumbnail;
	}
	
	
}
