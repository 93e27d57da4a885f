/*
 * Foreground service that starts a background handler thread for a controller and attaches a small
 * overlay window holding a camera preview surface. onCreate builds the controller on that thread's
 * looper and then adds the overlay. onDestroy removes the overlay and queues a quit of the looper
 * through the controller. Bound clients reach the service through LocalBinder to get the
 * controller and the preview surface.
 */
package com.torvivio.lib.optimus;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.torvivio.lib.logging.Logger;
import com.torvivio.lib.service.ForegroundService;
import com.torvivio.optimus.blackbox.BlackboxController;
import com.torvivio.skids.R;

public class OptimusService extends ForegroundService {
	
	static final String TAG = OptimusService.class.getSimpleName();

	private BlackboxController controller;
	private WindowManager windowManager;
	
	private int dpToPx(int dp) {
		Resources r = getResources();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				r.getDisplayMetrics());
	}

	private WindowManager.LayoutParams createOverlayParams() {
		int w = WindowManager.LayoutParams.WRAP_CONTENT;
		int h = WindowManager.LayoutParams.WRAP_CONTENT;
		// Shifts the window left by 4dp plus one pixel, for example -(8 + 1) = -9 px at density 2,
		// so it starts beyond the left edge; FLAG_LAYOUT_NO_LIMITS lets the window extend outside
		// the screen.
		int x = - (dpToPx(4) + 1);
		int y = 0;
		int type = WindowManager.LayoutParams.TYPE_PHONE;
		int flags = getWindowFlags();
		int gravity = Gravity.TOP | Gravity.LEFT;
		
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(w, h, x, y, type, flags, PixelFormat.TRANSPARENT);
		params.gravity = gravity;
		return params;
	}
	
	@SuppressWarnings("deprecation")
	private int getWindowFlags() {
		return WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
				WindowManager.LayoutParams.FLAG_DITHER;
	}
	
	private SurfaceView preview;
	private View overlayView;
	
	private void addOverlay() {
		// The guard keeps repeated calls from adding a second overlay window.
		if (overlayView == null) {
			WindowManager.LayoutParams params = createOverlayParams();
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			overlayView = inflater.inflate(R.layout.service_overlay, null);
			
			preview = (SurfaceView) overlayView.findViewById(R.id.preview);
			SurfaceHolder holder = preview.getHolder();
			// Deprecated push-buffer type; newer platforms set it automatically and ignore this
			// call.
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			holder.addCallback(new PreviewCallback(this));
			
			windowManager.addView(overlayView, params);
		}
	}
	
	private void removeOverlay() {
		if (overlayView != null) {
			windowManager.removeView(overlayView);
			// Cleared so that a later addOverlay can attach a fresh view.
			overlayView = null;
		}
	}

	public BlackboxController getController() {
		return controller;
	}
	
	public Surface getPreviewSurface() {
		// preview is assigned only in addOverlay, so a call before onCreate throws
		// NullPointerException; the surface may not be valid until surfaceCreated has fired.
		return preview.getHolder().getSurface();
	}

	@Override 
	public IBinder onBind(Intent intent) {
		return new LocalBinder(this);
	}
	
	@Override
	public void onCreate() {
		Logger.verbose(TAG, "onCreate()");
		super.onCreate();

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		//
		// start background logical thread
		//
		HandlerThread thread = new HandlerThread("blackbox_thread");
		thread.start();
		// The controller gets this thread's looper, and onDestroy later quits that same looper
		// through controller.post.
		controller = new BlackboxController(this, thread.getLooper());
		addOverlay();
	}
	
	@Override
	public void onDestroy() {
		Logger.verbose(TAG, "onDestroy()");
		removeOverlay();
		// The background looper ends after the messages already queued (stop, release).
		controller.post(new Runnable() {
			public void run() { Looper.myLooper().quit(); }
		});
		super.onDestroy();
	}
}
