/*
 * Bound foreground service that, on creation, starts a background HandlerThread whose looper runs
 * a ServiceHandler. It also adds a floating overlay window holding a SurfaceView that serves as
 * the recording preview. Clients bind through BlackboxBinder and fetch both the handler and the
 * preview surface from the service.
 */
package com.torvivio.lib.bumblebee;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.torvivio.lib.logging.Logger;
import com.torvivio.lib.service.ForegroundService;
import com.torvivio.skids.R;

public class BumblebeeService extends ForegroundService {

	private final String tag = "BlackboxService";
	private final boolean debug = false;
	/**
	 * The binder handed out to clients binding to this service.
	 */
	private final IBinder binder = new BlackboxBinder(this);

	/**
	 * The overlay UI view for this service. This view contains a preview
	 * surface for recording.
	 */
	private View overlayView;

	/**
	 * The {@link android.view.SurfaceView} displaying the preview from the camera.
	 */
	private SurfaceView preview;
	
	/**
	 * The {@link android.view.WindowManager} for this service.
	 */
	private WindowManager windowManager;

	/**
	 * The {@link com.torvivio.lib.bumblebee.ServiceHandler} for this service.
	 */
    private ServiceHandler handler;

	private int dpToPx(int dp) {
	    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
	}

	private LayoutParams createLayoutParams() {
		// Example: 4 dp at density 2.0 gives 8 px, so the margin is 9 and the x offset is -9,
		// placing the window 9 px past the left edge, which FLAG_LAYOUT_NO_LIMITS permits.
		int rightMargin = dpToPx(4) + 1;
		LayoutParams params = new LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                rightMargin * -1, 0,
                WindowManager.LayoutParams.TYPE_PHONE, getOverlayFlags(),
                PixelFormat.TRANSPARENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        
		return params;
	}

	private int getOverlayFlags() {
		// Not focusable, so key events keep going to the window behind the overlay.
		return WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| WindowManager.LayoutParams.FLAG_DITHER;
	}

	private void showOverlay() {
		// Guarded so that repeated calls add the window only once; hideOverlay resets the field.
		if (overlayView == null) {
			int layoutId = R.layout.service_overlay;
			LayoutParams params = createLayoutParams();
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			overlayView = inflater.inflate(layoutId, null);
			preview = (SurfaceView) overlayView.findViewById(R.id.preview);

			SurfaceHolder holder = preview.getHolder();
			// setType matters only on old platform versions, where camera preview needed push
			// buffers; newer versions set the type themselves.
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			holder.addCallback(new PreviewCallback(this));
			windowManager.addView(overlayView, params);
		}
	}

	private void hideOverlay() {
		if (overlayView != null) {
			windowManager.removeView(overlayView);
			overlayView = null;
		}
	}
 
    public ServiceHandler getHandler() {    	
        return handler;
    }

    public Surface getPreviewSurface() {
        // Works only after onCreate has shown the overlay; the Surface may not be usable before
        // the holder reports surfaceCreated.
        return preview.getHolder().getSurface();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
 
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        /*
         * Message handler for the service, runs on a background thread.
         */
        HandlerThread thread = new HandlerThread("blackbox_thread");
        thread.start();
        // ServiceHandler runs on the blackbox_thread looper, so its work happens off the main
        // thread.
        handler = new ServiceHandler(this, thread.getLooper());
        
        // Show service overlay
        showOverlay();
		
    }
    
    @Override
    public void onDestroy() {
    	Logger.close();
		Logger.verbose(tag, "onDestroy()");
		hideOverlay();
		// The background looper ends after the messages already queued (stop, release).
		handler.post(new Runnable() {
			// Runs on the handler's own thread, so myLooper is the background looper, not the main
			// one.
			public void run() { Looper.myLooper().quit(); }
		});
		super.onDestroy();
    }
    
}
