/*
 * Watches the preview TextureView. When its surface texture becomes available, the texture is
 * stored in previewSurface and the blackbox is initialized, so setup waits until a surface exists.
 */
package com.torvivio.caroo.activity;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.torvivio.caroo.util.CarooLog;

/** Texture listener */
class TextureListener implements TextureView.SurfaceTextureListener {
	final MainFuncActivity activity;

	TextureListener(MainFuncActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		CarooLog.debug("MainFuncActivity", "onSurfaceTextureAvailable() : "+width+" * "+height);
		activity.previewSurface = surface;
		activity.initBlackbox();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning false tells TextureView not to release the SurfaceTexture itself, leaving its
		// release to whoever holds previewSurface.
		return false;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		CarooLog.debug("MainFuncActivity", "onSurfaceTextureSizeChanged() : "+width+" * "+height);
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}
}
