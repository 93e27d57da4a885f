/*
 * Drives a recording service through idle, starting, running and stopping states. The constructor
 * binds to BumblebeeService and starts a worker thread, and once the binding connects, recording
 * calls go through the service's ServiceHandler. Requests that arrive mid-transition are parked in
 * startPending or stopPending, and run() replays them when the state listener's onStarted or
 * onStopped notifies this object. Two timers cycle recording automatically: a restart timer
 * scheduled on each start, and a shorter stop timer armed by a motion event. Both end in
 * restart(), which stops and then starts again with the saved surface.
 */
package com.torvivio.lib.bumblebee;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.torvivio.lib.recording.RecordingConfig;
import com.torvivio.lib.location.GpsListener;
import com.torvivio.lib.location.LocationMonitor;
import com.torvivio.lib.metadata.MetadataSource;
import com.torvivio.lib.logging.Logger;
import com.torvivio.lib.motion.MotionListener;
import com.torvivio.lib.motion.MotionMonitor;
import com.torvivio.optimus.blackbox.BlackboxCallback;

import java.util.Timer;

public class BlackboxController implements Runnable {
	final String tag = "blackbox";
	private final boolean autoRestart = true;
	/**
	 * 600000 ms, so a recording that runs ten minutes without a motion event is cycled by
	 * RestartTask.
	 */
	private final int restartDelayMs = 10 * 60 * 1000;
	/**
	 * Ten seconds: the delay between a detected motion event and StopTask restarting the
	 * recording.
	 */
	private final int stopDelayMs = 10000;
	Timer restartTimer;
	Timer stopTimer;

	/** Recording settings */
	private RecordingConfig settings;
	private MotionMonitor sensorMonitor;
	private LocationMonitor locationMonitor;

	/**
	 * The surface last passed to startWithSurface, kept so that a deferred or automatic restart
	 * can reuse it.
	 */
	private Object surface;

	/** Service Handler */
	ServiceHandler serviceHandler;
	private Context context;
	BumblebeeService service;
	ServiceStateListener callback;
	BlackboxCallback stateListener;

	private final int stateInit = 0;
	final int stateIdle = 1;
	private final int stateStarting = 2;
	private final int stateStopping = 3;
	final int stateRunning = 4;
	/**
	 * Only stateIdle, stateStarting, stateRunning and stateStopping are ever assigned; the
	 * listener moves starting to running and stopping to idle.
	 */
	int state = stateIdle;
	
	boolean connected = false;
	private boolean running;
	private boolean ready = false;
	private boolean stopPending;
	boolean startPending;	
    private Thread thread;
    /**
     * Set by the first motion event while running, and cleared when the service reports the stop
     * or the extracted event; further events are ignored until then.
     */
    boolean eventDetected;
    
	private long eventTime;
	
	/**
	 * The {@link android.content.ServiceConnection} for the service.
	 */
	private final ServiceConnection serviceConnection = new BlackboxServiceConnection(this);

	private MotionListener sensorListener = new SensorListener(this);
	
	private GpsListener locationListener = new LocationCallbackAdapter(this);
	
	BlackboxListener blackboxListener = new BlackboxStateListener(this);

	/**
	 * Binding is asynchronous: service and serviceHandler stay null until onServiceConnected, so
	 * methods that dereference them must wait for ServiceStateListener.onConnected.
	 */
	public BlackboxController(Context context) {
		/* bind to service */
		if (context.bindService(new Intent(context, BumblebeeService.class),
				serviceConnection, Context.BIND_AUTO_CREATE)) {
			Logger.info(tag, "successfully bound to the service");
		} else {
			Logger.logError(tag, "the connection is not made");
		}
		
		this.context = context;
		
		// The worker thread begins waiting on this object's monitor at once and acts only on
		// notifications from the state listener.
		thread = new Thread(this);
        thread.start();
        
    }

	/**
	 * Setting startPending first means the stop's onStopped is not forwarded to the client, and
	 * the woken worker starts again with the saved surface.
	 */
	final void restart() {
		Logger.warn(tag, "restart()");
		startPending = true;
		stop();
	}

	public void cancelNotification(int notificationId) {
		if (service != null) {
			service.stopForegroundNotification(notificationId);
		}
	}

	public void showNotification(int notificationId, Notification notification) {
		if (service != null) {
			service.startForegroundNotification(notificationId, notification);
		}
	}

	public void setSettings(RecordingConfig settings) {
		this.settings = settings;
	}
	
	public void setTrackInfo(MetadataSource metadataSource) {
		serviceHandler.setRecorderCallback(metadataSource);
	}

	public void setCallback(ServiceStateListener callback) {
		this.callback = callback;
	}
	
	public void setStateListener(BlackboxCallback callback) {
		this.stateListener = callback;
		serviceHandler.setBlackboxCallback(callback);
	}

	public void startWithSurface(Object surface) {
		Logger.warn(tag, "start(surface)  : " + state);
		
		// While stopping, the request is deferred and run() starts with this surface once
		// onStopped wakes it; calls made while starting or running are ignored.
		if (stateStopping == state) {
			this.surface = surface;
			startPending = true;
		} else if (state == stateIdle) {
			 
			state = stateStarting;
			
			// Each start replaces any earlier restart timer, so at most one restart is pending,
			// firing once after restartDelayMs.
			if (restartTimer != null) {
				restartTimer.cancel();
				restartTimer = null;
			}

			if (autoRestart) {
				RestartTask task = new RestartTask(this);
				restartTimer = new Timer();
				restartTimer.schedule(task, restartDelayMs);
			}

			this.surface = surface;
			// The state becomes running only when the service calls onStarted on the blackbox
			// listener.
			serviceHandler.startWithSurface(surface);
		}
	}

	public boolean isRecording() {
		return serviceHandler.isRecording();
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Requires setSettings and a connected service; the monitor's sensitivity comes from the
	 * settings, and its events reach onSensorEvent through SensorListener.
	 */
	public void prepare() {
		Logger.verbose(tag, "+++++ prepare()");

		sensorMonitor = new MotionMonitor(context);

		sensorMonitor.setSensitivity(settings.getSensitivity());
		sensorMonitor.addListener(sensorListener);
		sensorMonitor.start();
		
		
		serviceHandler.setSettings(settings);
		serviceHandler.prepare();
	}

	public void release() {
		Logger.verbose(tag, "[+] release()");
		// A stop deferred while starting is sent now, as the thread that would replay it ends here.
		if (stopPending) {
			serviceHandler.stop();
		}
		startPending = stopPending = eventDetected = running = false;

		if (restartTimer != null) {
			restartTimer.cancel();
			restartTimer = null;
		}
		if (stopTimer != null) {
			stopTimer.cancel();
			stopTimer = null;
		}

		if (sensorMonitor != null) {
			sensorMonitor.removeListener(sensorListener);
			sensorMonitor.stop();
			sensorMonitor = null;
		}

		if (locationMonitor != null) {
			locationMonitor.removeListener(locationListener);
			locationMonitor.stop();
			locationMonitor = null;
		}
		// Interrupting ends the worker's wait with InterruptedException, which run() swallows
		// before logging that it is finishing.
		thread.interrupt();

		serviceHandler.release();
		
		// unbindService throws IllegalArgumentException for a connection that is not bound, so
		// release can run only once per controller.
		context.unbindService(serviceConnection);
	}

	public void start() {
		Logger.warn(tag, "start() : " + state);
		// Takes the service's overlay preview surface, so the service must already be connected.
		startWithSurface(service.getPreviewSurface());
		
	}

	public void stop() {
		Logger.warn(tag, "stop() : " + state);
		
		
			// While starting, the stop is deferred and replayed by run() after onStarted; calls
			// made while idle or stopping do nothing.
			if (stateStarting == state) {
				stopPending = true;
			} else if (state == stateRunning) {
				state = stateStopping;
					Logger.verbose(tag, "[+] stop()");
	
					// Both timers are cancelled first, so neither can fire a restart in the middle
					// of this stop.
					if (restartTimer != null) {
						restartTimer.cancel();
						restartTimer = null;
					}
						
					if (stopTimer != null) {
						stopTimer.cancel();
						stopTimer = null;
					}
					
					if (serviceHandler.isRecording()) {
						serviceHandler.stop();
					}
					Logger.warn(tag, "[-] stop()");
			}
	}
	
	public void onSensorEvent() {
		Logger.verbose(tag, "event() : onEvent = " + eventDetected);
		
		
			// Example: a second event arriving 3 s after the first finds eventDetected set and
			// returns, so the stop timer keeps its original 10 s deadline.
			if (!isRunning() || eventDetected) {
				return;
			}
			
			eventDetected = true;
			eventTime = System.currentTimeMillis();
	
			// Cancelling the restart timer keeps the ten-minute restart from cutting in before the
			// event-driven one.
			if (restartTimer != null) {
				restartTimer.cancel();
				restartTimer = null;
			}
			if (stopTimer != null) {
				stopTimer.cancel();
				stopTimer = null;
			}
	
			StopTask task = new StopTask(this);
			stopTimer = new Timer();
			stopTimer.schedule(task, stopDelayMs);
			
			serviceHandler.handleEvent();
		
	}

	public boolean isRunning() {
		return stateRunning == state;
	}

	public void setReady() {
		ready = true;
	}

	@Override
	public void run() {
		running = true;
		
		Logger.debug(tag, "Starting handler thread");

		try {
			
			while (running) {
				synchronized(this) {
					// Woken by notify from onStarted or onStopped; startPending is tested first,
					// so if both flags are set, only the start is replayed on this wake-up.
					wait();
					
					if (startPending) {
						startPending = false;
						// The state checks skip the replay when the state has already moved on by
						// another path.
						if (stateIdle == state) {
							startWithSurface(surface);
						}
					} else if (stopPending) {
						stopPending = false;
						if (stateRunning == state) {
							stop();
						}
					}
				}
			}
		} catch (InterruptedException e) {
			;
		} catch (Exception e) {
			Logger.logError(tag, "blackbox " + e);
        }

		Logger.warn(tag, "Finishing blackbox thread");
	}

	/**
	 * Leaves the foreground that showNotification entered, removing its notification.
	 */
	public void finishBackgroundMode() {
		if (service != null) {
			service.stopForeground(true);
		}
	}
}
