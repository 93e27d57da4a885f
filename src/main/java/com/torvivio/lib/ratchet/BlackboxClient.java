/*
 * Client-side front for the recorder service: the constructor binds to RatchetService, and
 * ClientServiceConnection later fills in the service and its RecorderStateMachine. Most calls
 * forward to that state machine (configure and prepare, start on a surface texture, stop, an event
 * sent as pause, release) or to the service for foreground notifications. prepare also starts a
 * motion monitor whose detections reach sendEvent through MotionEventHandler; release stops the
 * monitors, releases the recorder and unbinds.
 */
package com.torvivio.lib.ratchet;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.SurfaceTexture;
import android.os.Build;

import com.torvivio.lib.recording.RecordingConfig;
import com.torvivio.lib.location.GpsListener;
import com.torvivio.lib.location.LocationMonitor;
import com.torvivio.lib.motion.MotionListener;
import com.torvivio.lib.motion.MotionMonitor;
import com.torvivio.lib.logging.Logger;
import com.torvivio.optimus.blackbox.BlackboxCallback;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BlackboxClient {
	
	final String logTag = "Blackbox";

	private final boolean bindAtStart = true;
	boolean bound = false;
	private boolean stopRequested = false;

	private MotionMonitor sensorSource;
	private LocationMonitor locationSource;
	
	private Context context;
	private final ServiceConnection connection;
	ConnectionListener listener;
	
	private MotionListener sensorListener;
	private GpsListener locationListener;
	
	RatchetService service;
	RecorderStateMachine recorder;
	private RecordingConfig settings;
	
	/**
	 * Binding completes asynchronously, so service and recorder stay null until
	 * onServiceConnected; calls that use them must wait for the ConnectionListener's onStart.
	 */
	public BlackboxClient(Context context) {
		super();
				
		this.connection = new ClientServiceConnection(this);		
		this.sensorListener = new MotionEventHandler(this);
		this.locationListener = new LocationEventAdapter(this);
				
		Intent bindServiceIntent = new Intent(context, RatchetService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; a false result means no
		// connection will arrive.
		boolean succeeded = context.bindService(bindServiceIntent, connection, Context.BIND_AUTO_CREATE);
		if (succeeded) {
			Logger.info(logTag, "successfully bound to the service");
		} else {
			Logger.logError(logTag, "the connection is not made");
		}	
		
		this.context = context;
	}
	
	public void cancelNotification(int id) {
		service.stopForegroundNotification(id);
	}
	
	public void showNotification(int notificationId, Notification notification) {
		service.startForegroundNotification(notificationId, notification);
	}
	
	public void start(SurfaceTexture surface) {
		Logger.verbose(logTag, "+++++ start()");		
		recorder.sendStart(surface);
	}
	
	public void setSettings(RecordingConfig settings) {
		this.settings = settings;
	}
	
	public void setMetadataSource(com.torvivio.lib.metadata.MetadataSource metadataSource) {
		recorder.setMetadataSource(metadataSource);
	}

	public void setEventListener(ConnectionListener listener) {
		this.listener = listener;
	}
	
	public void setCallback(BlackboxCallback callback) {
		this.recorder.setCallback(callback);
	}
	
	public boolean isReady() {
		return recorder.isRecording();
	}
	
	/**
	 * setSettings must be called first, since settings is read here. Configure is sent before
	 * prepare because the state machine's prepare step builds its recorder from the storage
	 * created while configuring.
	 */
	public void prepare() {
		Logger.verbose(logTag, "+++++ prepare()");
		
		sensorSource = new MotionMonitor(context);
		sensorSource.setSensitivity(settings.getSensitivity());
		sensorSource.addListener(sensorListener);
		sensorSource.start();
		
		recorder.sendConfigure(settings);
		recorder.sendPrepare();
	}
	
	/**
	 * Monitors are stopped and set to null so a later prepare builds fresh ones; the recorder is
	 * released before unbinding from the service.
	 */
	public void release() {
		Logger.verbose(logTag, "+++++ release()");
		if (sensorSource != null) {
			sensorSource.removeListener(sensorListener);			
			sensorSource.stop();
			sensorSource = null;
		}
		
		if (locationSource != null) {
			locationSource.removeListener(locationListener);
			locationSource.stop();
			locationSource = null;
		}
		
		recorder.sendRelease();
		context.unbindService(connection);
	}
	
	public void stop() {
		Logger.verbose(logTag, "+++++ stop()");
		recorder.sendStop();
	}
	
	/**
	 * An event is sent as a pause; the state machine flushes the recorder and opens a fake event
	 * with a timeout.
	 */
	public void sendEvent() {
		Logger.verbose(logTag, "+++++ event()");
		recorder.sendPause();
	}

	public boolean isRecording() {
		return recorder.isRecording();
	}
	
	public boolean hasPendingEvent() {
		return recorder.hasFakeEvents();
	}
	
	public void requestStop() {
		stopRequested = true;
	}	

	/**
	 * Leaves the foreground that showNotification entered, removing its notification.
	 */
	public void finishBackgroundMode() {
		service.stopForeground(true);
	}
}
