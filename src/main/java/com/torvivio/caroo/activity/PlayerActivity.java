/*
 * Plays a list of video files one at a time, and beside each video shows a map track and readings
 * from that video's metadata file. togglePlayback drives a three-state machine (stopped, playing,
 * paused). Starting from stopped loads the file at currentIndex, feeds its GPS fixes into the map
 * overlay and starts a 500 ms progress timer. Work off the UI thread reaches the views through
 * sendPosition, postDateTime and sendSpeed, which wrap values in messages for the handler. Map and
 * video can trade places as main view and picture-in-picture, and the index reached is handed back
 * to the caller on back.
 */
package com.torvivio.caroo.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.torvivio.adapter.AddressCallback;
import com.torvivio.adapter.GeocoderThread;
import com.torvivio.caroo.util.CarooLog;
import com.torvivio.lib.file.StorageUtils;
import com.torvivio.lib.metadata.GpsData;
import com.torvivio.lib.metadata.MediaSample;
import com.torvivio.lib.metadata.MetadataReader;
import com.torvivio.lib.metadata.ObdData;
import com.torvivio.skids.R;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

public class PlayerActivity extends MapActivity {
	private static final String TAG = "PlayerActivity";

	/**
	 * Message codes for the handler: arg1 carries the position or speed, and obj carries the
	 * formatted date text.
	 */
	static final int MSG_POSITION = 1;
	static final int MSG_DATE_TIME = 2;
	static final int MSG_SPEED = 3;

	/**
	 * Zoom used when there is no track span to fit, and when the map centres on a single fix.
	 */
	static final int ZOOM_LEVEL = 18;

	/**
	 * Values of playState; each control method acts only in the states its switch lists and does
	 * nothing in the others.
	 */
	static final int STATE_STOPPED = 0;
	static final int STATE_PLAYING = 1;
	static final int STATE_PAUSED = 2;

	private Timer positionTimer = null;
	private PowerManager.WakeLock wakeLock = null;
	private GeocoderThread addressTask = null;

	private ViewGroup rootLayout;
	MapView mapView;
	MapController mapController;
	private TrackOverlay trackOverlay;
	GestureDetector gestureDetector;
	VideoView videoView;

	private ViewGroup metadataLayout;
	TextView speedView;
	TextView currentPosView;
	TextView durationView;

	private ViewGroup mapControlLayout;
	Button trackingLocationButton;
	private Button showTrackButton;

	private ViewGroup controllerLayout;
	TextView timeDateView;
	TextView addressView;
	SeekBar seekBar;
	private Button playButton;
	private Button rewButton;
	private Button ffButton;
	private Button prevButton;
	private Button nextButton;
	private ToggleButton pipSwitch;
	private ToggleButton pipToggle;

	/**
	 * Files read from the "media_files" extra; currentIndex points into this list.
	 */
	private List mediaFiles;
	private int currentIndex;
	/**
	 * findItemAt treats this list as ordered by counter value; it is null when no metadata could
	 * be read.
	 */
	private List metadataItems;
	/**
	 * Point where the last address lookup started; a new lookup starts only after moving at least
	 * 100 m from it.
	 */
	Location lastLocation = null;

	/**
	 * Point, in video milliseconds, that resumePlayback seeks to before starting; rewind and
	 * fastForward set it while paused.
	 */
	int seekPosition = 0;
	int playState = STATE_STOPPED;

	/**
	 * Set from the settings_units preference; at most one is true, and both false means metric.
	 */
	boolean usUnits;
	boolean imperialUnits;

	private final Runnable zoomClampTask = new ZoomClampRunnable(this);

	private AddressCallback addressListener = new TextMessagePoster(this);

	private View.OnClickListener clickListener = new PlayerControlClickListener(this);

	private View.OnTouchListener touchListener = new PlayerTouchListener(this);

	private SeekBar.OnSeekBarChangeListener seekBarListener = new PlayerSeekBarListener(
			this);

	private MediaPlayer.OnPreparedListener preparedListener = new PlayerPreparedListener(
			this);

	private MediaPlayer.OnCompletionListener completionListener = new PlayerCompletionListener(
			this);

	private MediaPlayer.OnErrorListener errorListener = new PlayerErrorListener(this);

	Handler handler = new PlayerHandler(this);

	/**
	 * Returns the last sample whose counter is at or below pos, by a linear scan. With counters 0,
	 * 500 and 1000: pos 700 stops at 1000 and returns the 500 sample; pos 1200 finds no larger
	 * counter and returns the last one; a pos below the first counter returns the first. Returns
	 * null when there is no metadata or the list is empty.
	 */
	MediaSample findItemAt(int pos) {
		MediaSample item = null;

		if (metadataItems != null) {
			for (int i = 0; i < metadataItems.size(); i++) {
				item = (MediaSample)metadataItems.get(i);
				if (pos < item.getCounter().getValue()) {
					if (i > 0) {
						return (MediaSample)metadataItems.get(i - 1);
					} else {
						return (MediaSample)metadataItems.get(0);
					}
				}
			}

			if (metadataItems.size() > 0) {
				return (MediaSample)metadataItems.get(metadataItems.size() - 1);
			}
		}

		return null;
	}

	/**
	 * Cancels any running timer before creating a new one, so two progress tasks never run
	 * together; the new task runs at once and then every 500 ms.
	 */
	private void startPositionTimer() {
		if (positionTimer != null) {
			positionTimer.cancel();
			positionTimer.purge();
		}

		positionTimer = new Timer();
		positionTimer.scheduleAtFixedRate(new PlaybackProgressTask(this), 0,
				500);
	}

	private void loadMetadata(String videoPath) {
		// Cleared first so the previous video's track does not stay on the map.
		trackOverlay.clearTrack();

		String metaPath = StorageUtils.metaPathFor(videoPath);
		metadataItems = null;
		// Only IllegalStateException is caught here; any other exception from the reader
		// propagates to the caller.
		try {
			MetadataReader reader = new MetadataReader(metaPath);
			metadataItems = reader.read();
			reader.close();
		} catch (IllegalStateException e) {
			// a missing or bad .meta: handled below as "no metadata file"
		}

		if (metadataItems != null) {
			// fixCount counts samples that have a GPS fix, and currentLocation keeps the first of them
			// as the starting map position.
			int fixCount = 0;
			Location currentLocation = null;
			trackingLocationButton.setVisibility(View.VISIBLE);
			showTrackButton.setVisibility(View.VISIBLE);

			Iterator iter = metadataItems.iterator();
			while (iter.hasNext()) {
				MediaSample mediaItem = (MediaSample)iter.next();
				GpsData gpsFix = mediaItem.getGps();

				if (gpsFix != null) {
					// coordinates are stored in microdegrees
					Location location = new Location("");
					location.setLatitude(gpsFix.getLatitude() / 1.0E6D);
					location.setLongitude(gpsFix.getLongitude() / 1.0E6D);
					location.setAccuracy(gpsFix.getAccuracy());
					location.setBearing(gpsFix.getBearing());
					location.setSpeed(gpsFix.getSpeed());

					trackOverlay.addTrackPoint(location);

					if (currentLocation == null) {
						currentLocation = location;
					}

					fixCount++;
				}
			}

			// Fits the map to the span of all track points; with no fixes there is no span to fit,
			// so the fixed zoom is used instead.
			mapController.zoomToSpan(trackOverlay.getLatitudeSpan(),
					trackOverlay.getLongitudeSpan());
			if (fixCount == 0) {
				mapController.setZoom(ZOOM_LEVEL);
			}

			// Posted rather than run directly, so the clamp runs after this method returns.
			mapView.post(zoomClampTask);

			// When at least one fix exists, this replaces the span view with the fixed zoom
			// centred on the first fix. Hiding the tracking button puts the map in follow mode,
			// which updateLocation checks.
			if (currentLocation != null) {
				trackOverlay.setCurrentLocation(currentLocation);
				mapController.setZoom(ZOOM_LEVEL);
				GeoPoint center = trackOverlay.getCurrentGeoPoint();
				mapController.setCenter(center);
				trackingLocationButton.setVisibility(View.INVISIBLE);
			}
		} else {
			// With no metadata both map buttons are hidden, because there is no track to follow or
			// show.
			CarooLog.warn(TAG, "no metadata file");

			mapController.setZoom(ZOOM_LEVEL);
			trackingLocationButton.setVisibility(View.INVISIBLE);
			showTrackButton.setVisibility(View.INVISIBLE);
		}
	}

	private void stopPositionTimer() {
		if (positionTimer != null) {
			positionTimer.cancel();
			positionTimer.purge();
			positionTimer = null;
		}
	}

	void sendPosition(int position) {
		Message msg = this.handler.obtainMessage(MSG_POSITION);
		msg.arg1 = position;
		this.handler.sendMessage(msg);
	}

	/**
	 * An empty string is sent when there is no sample, so the date field is cleared.
	 */
	void postDateTime(MediaSample metadata) {
		Message msg = this.handler.obtainMessage(MSG_DATE_TIME);
		if (metadata != null) {
			msg.obj = DateUtils.formatDateTime(this, metadata.getTimestamp(),
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
		} else {
			msg.obj = "";
		}

		handler.sendMessage(msg);
	}

	/**
	 * Speed comes from GPS when a fix exists, otherwise from OBD, and -1 is sent when there is
	 * neither.
	 */
	void sendSpeed(MediaSample metadata) {
		Message msg = this.handler.obtainMessage(MSG_SPEED);
		if (metadata != null) {
			GpsData fix = metadata.getGps();
			ObdData sample = metadata.getObd();
			if (fix != null) {
				msg = this.handler.obtainMessage(MSG_SPEED);
				msg.arg1 = fix.getSpeed();
			} else if (sample != null) {
				msg = this.handler.obtainMessage(MSG_SPEED);
				msg.arg1 = sample.getSpeed();
			} else {
				msg.arg1 = -1;
			}
		} else {
			msg.arg1 = -1;
		}

		handler.sendMessage(msg);
	}

	// The progress timer and a dragged seek bar call this at once; one at a time starts one lookup.
	final synchronized void updateLocation(MediaSample metadata) {
		if (metadata != null) {
			GpsData fix = metadata.getGps();
			if (fix != null) {
				Location location = new Location("");
				location.setLatitude(fix.getLatitude() / 1.0E6D);
				location.setLongitude(fix.getLongitude() / 1.0E6D);
				location.setAccuracy(fix.getAccuracy());
				location.setBearing(fix.getBearing());
				location.setSpeed(fix.getSpeed());

				trackOverlay.setCurrentLocation(location);

				// An invisible tracking button means follow mode, so the map recentres on the fix;
				// GeoPoint takes the raw microdegree values. Otherwise only a redraw is requested
				// on the UI thread.
				if (trackingLocationButton.getVisibility() == View.INVISIBLE) {
					mapController.setCenter(new GeoPoint(fix.getLatitude(), fix.getLongitude()));
				} else {
					runOnUiThread(new InvalidateRunnable(this));
				}

				// Example: 60 m from the last lookup point starts no lookup; 120 m starts one and
				// moves lastLocation to this point.
				if (lastLocation == null
						|| location.distanceTo(lastLocation) >= 100.0F) {
					if (lastLocation == null) {
						// Allocated once and then overwritten with set, which copies the values,
						// so later changes to location do not move it.
						lastLocation = new Location("");
					}

					lastLocation.set(location);
					// An earlier lookup that is still alive is interrupted before the lookup for
					// the new point starts.
					if (addressTask != null && addressTask.isAlive()) {
						addressTask.interrupt();
					}

					addressTask = new GeocoderThread(this, location);
					addressTask.setCallback(addressListener);
					addressTask.start();
				}
			}
		}
	}

	/**
	 * Acts only while playing or paused. It resets the speed, position and seek displays;
	 * seekPosition is left as it is.
	 */
	private void stopPlayback() {
		switch (playState) {
		case STATE_PLAYING:
		case STATE_PAUSED:
			stopPositionTimer();
			videoView.stopPlayback();
			playButton.setBackgroundResource(R.drawable.btn_play);
			speedView.setText("--");
			currentPosView.setText("00:00");
			seekBar.setProgress(0);
			mapView.invalidate();
			playState = STATE_STOPPED;
			break;
		}
	}

	/**
	 * Acts only while playing; the timer is stopped so no progress updates arrive while paused.
	 */
	final void pausePlayback() {
		switch (playState) {
		case STATE_PLAYING:
			stopPositionTimer();
			videoView.pause();
			playButton.setBackgroundResource(R.drawable.btn_play);
			playState = STATE_PAUSED;
			break;
		}
	}

	final void togglePlayback() {
		switch (playState) {
		case STATE_STOPPED:
			// The path is set and the metadata loaded before the timer starts, so the first
			// progress tick already sees this file's samples.
			File videoFile = (File)mediaFiles.get(currentIndex);
			videoView.setVideoPath(videoFile.getAbsolutePath());
			loadMetadata(videoFile.getAbsolutePath());
			startPositionTimer();
			videoView.start();
			videoView.setVisibility(View.VISIBLE);
			playButton.setBackgroundResource(R.drawable.btn_pause);
			playState = STATE_PLAYING;
			break;
		case STATE_PLAYING:
			pausePlayback();
			break;
		case STATE_PAUSED:
			resumePlayback();
			break;
		}
	}

	/**
	 * Acts only while paused, which is the case after onPause's pause. On first launch onCreate
	 * has already set the state to playing, so the call from onResume does nothing.
	 */
	private void resumePlayback() {
		switch (playState) {
		case STATE_PAUSED:
			startPositionTimer();
			videoView.seekTo(seekPosition);
			videoView.start();
			playButton.setBackgroundResource(R.drawable.btn_pause);
			playState = STATE_PLAYING;
			break;
		}
	}

	final void rewind() {
		// Goes 10 s back, clamped at 0: at 4000 ms this gives 0. While playing, the timer is
		// stopped around the seek; while paused, playback resumes from the new point; while
		// stopped, nothing happens.
		int current = videoView.getCurrentPosition() - 10000;
		if (current < 0) {
			current = 0;
		}

		switch (playState) {
		case STATE_PLAYING:
			stopPositionTimer();
			videoView.seekTo(current);
			startPositionTimer();
			break;
		case STATE_PAUSED:
			seekPosition = current;
			resumePlayback();
			break;
		}
	}

	final void fastForward() {
		// Goes 10 s forward, clamped at the duration: at 55000 ms of 60000 this gives 60000.
		int current = videoView.getCurrentPosition() + 10000;
		if (current > videoView.getDuration()) {
			current = videoView.getDuration();
		}

		switch (playState) {
		case STATE_PLAYING:
			stopPositionTimer();
			videoView.seekTo(current);
			startPositionTimer();
			break;
		case STATE_PAUSED:
			seekPosition = current;
			resumePlayback();
			break;
		}
	}

	final void nextVideo() {
		// Does nothing at the last file. stopPlayback sets the state to stopped, so togglePlayback
		// then loads and starts the new file.
		if (currentIndex < (mediaFiles.size() - 1)) {
			currentIndex += 1;
			stopPlayback();
			togglePlayback();
		}
	}

	final void previousVideo() {
		// Does nothing at the first file; otherwise it follows the same stop-then-toggle order as
		// nextVideo.
		if (currentIndex > 0) {
			currentIndex -= 1;
			stopPlayback();
			togglePlayback();
		}
	}

	final void centerOnCurrent() {
		GeoPoint center = trackOverlay.getCurrentGeoPoint();
		mapController.setCenter(center);
		// Hiding the button switches the map into follow mode for later updateLocation calls.
		trackingLocationButton.setVisibility(View.INVISIBLE);
	}

	final void showFullRoute() {
		mapController.zoomToSpan(trackOverlay.getLatitudeSpan(),
				trackOverlay.getLongitudeSpan());
		mapController.setCenter(trackOverlay.getCenterGeoPoint());
		mapView.post(zoomClampTask);
		// Showing the button leaves follow mode, so later fixes move only the marker.
		trackingLocationButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Exchanges gravity, top and right margins, and current pixel size between map and video.
	 * Because the sizes are measured values, any MATCH_PARENT setting is replaced by fixed sizes.
	 * pipSwitch then decides which view is in front, and the control layouts are raised after it
	 * so they stay above both.
	 */
	final void swapViews() {
		FrameLayout.LayoutParams mapParams = (FrameLayout.LayoutParams)mapView
				.getLayoutParams();
		int mapGravity = mapParams.gravity;
		int mapTopMargin = mapParams.topMargin;
		int mapRightMargin = mapParams.rightMargin;
		int mapWidth = mapView.getWidth();
		int mapHeight = mapView.getHeight();

		FrameLayout.LayoutParams videoParams = (FrameLayout.LayoutParams)videoView
				.getLayoutParams();
		int videoGravity = videoParams.gravity;
		int videoTopMargin = videoParams.topMargin;
		int videoRightMargin = videoParams.rightMargin;
		int videoWidth = videoView.getWidth();
		int videoHeight = videoView.getHeight();

		mapParams.gravity = videoGravity;
		mapParams.topMargin = videoTopMargin;
		mapParams.rightMargin = videoRightMargin;
		mapParams.width = videoWidth;
		mapParams.height = videoHeight;

		videoParams.gravity = mapGravity;
		videoParams.topMargin = mapTopMargin;
		videoParams.rightMargin = mapRightMargin;
		videoParams.width = mapWidth;
		videoParams.height = mapHeight;

		if (pipSwitch.isChecked()) {
			mapView.bringToFront();
			mapView.setBackgroundResource(R.drawable.video_frame);
			videoView.setBackgroundDrawable(null);
			mapView.post(new TrackingLocationRunnable(this));
		} else {
			videoView.bringToFront();
			videoView.setBackgroundResource(R.drawable.video_frame);
			mapView.post(new ShowTrackRunnable(this));
		}

		pipToggle.setChecked(true);
		metadataLayout.bringToFront();
		mapControlLayout.bringToFront();
		controllerLayout.bringToFront();
		mapView.setLayoutParams(mapParams);
		videoView.setLayoutParams(videoParams);
		rootLayout.invalidate();
	}

	/**
	 * The map comes to the front when pipSwitch and pipToggle are both checked or both unchecked,
	 * and the video comes to the front when they differ.
	 */
	final void arrangeViews() {
		if (pipSwitch.isChecked()) {
			if (pipToggle.isChecked()) {
				mapView.bringToFront();
			} else {
				videoView.bringToFront();
			}
		} else {
			if (pipToggle.isChecked()) {
				videoView.bringToFront();
			} else {
				mapView.bringToFront();
			}
		}

		metadataLayout.bringToFront();
		mapControlLayout.bringToFront();
		controllerLayout.bringToFront();
		rootLayout.invalidate();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onBackPressed() {
		// The launching intent is sent back with last_index, so the caller learns which file was
		// reached.
		Intent intent = getIntent();
		intent.putExtra("last_index", currentIndex);
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}

	/**
	 * Wires the views and listeners, reads the media list and the unit setting, then starts the
	 * chosen file straight away; both picture-in-picture toggles start checked.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);

		rootLayout = (ViewGroup)findViewById(R.id.root);
		mapView = (MapView)findViewById(R.id.map);
		trackOverlay = new TrackOverlay(this, this);
		mapView.getOverlays().add(trackOverlay);
		mapView.setOnTouchListener(touchListener);
		mapController = mapView.getController();
		gestureDetector = new GestureDetector(new PlayerGestureListener(this));

		videoView = (VideoView)findViewById(R.id.video);
		videoView.setKeepScreenOn(true);
		videoView.setOnPreparedListener(preparedListener);
		videoView.setOnCompletionListener(completionListener);
		videoView.setOnErrorListener(errorListener);

		metadataLayout = (ViewGroup)findViewById(R.id.metadata);
		speedView = (TextView)findViewById(R.id.speed);
		currentPosView = (TextView)findViewById(R.id.current_pos);
		durationView = (TextView)findViewById(R.id.duration);

		mapControlLayout = (ViewGroup)findViewById(R.id.map_control);
		trackingLocationButton = (Button)findViewById(R.id.tracking_location);
		trackingLocationButton.setOnClickListener(clickListener);
		showTrackButton = (Button)findViewById(R.id.show_track);
		showTrackButton.setOnClickListener(clickListener);

		controllerLayout = (ViewGroup)findViewById(R.id.controller);
		controllerLayout.setOnTouchListener(touchListener);
		timeDateView = (TextView)findViewById(R.id.timedate);
		addressView = (TextView)findViewById(R.id.address);
		addressView.setSelected(true);
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(seekBarListener);
		playButton = (Button)findViewById(R.id.play);
		playButton.setOnClickListener(clickListener);
		rewButton = (Button)findViewById(R.id.rew);
		rewButton.setOnClickListener(clickListener);
		ffButton = (Button)findViewById(R.id.ff);
		ffButton.setOnClickListener(clickListener);
		prevButton = (Button)findViewById(R.id.prev);
		prevButton.setOnClickListener(clickListener);
		nextButton = (Button)findViewById(R.id.next);
		nextButton.setOnClickListener(clickListener);
		pipSwitch = (ToggleButton)findViewById(R.id.pip_switch);
		pipSwitch.setOnClickListener(clickListener);
		pipSwitch.setChecked(true);
		pipToggle = (ToggleButton)findViewById(R.id.pip_toggle);
		pipToggle.setOnClickListener(clickListener);
		pipToggle.setChecked(true);

		Intent intent = getIntent();
		mediaFiles = (List)intent.getSerializableExtra("media_files");
		currentIndex = intent.getIntExtra("media_file_index", 0);

		// Finishing and returning here keeps togglePlayback from using a null list.
		if (mediaFiles == null) {
			finish();
			return;
		}

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String units = prefs.getString("settings_units", "meter");
		// Any other value, including the default "meter", leaves both flags false.
		if (units.equals("us")) {
			usUnits = true;
		} else if (units.equals("imperial")) {
			imperialUnits = true;
		}

		if (usUnits || imperialUnits) {
			TextView unit = (TextView)findViewById(R.id.speed_unit);
			unit.setText(R.string.unit_mih);
		}

		togglePlayback();
	}

	@Override
	protected void onDestroy() {
		stopPlayback();
		super.onDestroy();
	}

	/**
	 * Releases the wake lock taken in onResume, which has always run before onPause, then pauses
	 * playback.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		wakeLock.release();
		wakeLock = null;
		pausePlayback();
	}

	/**
	 * A new dim wake lock is taken on each resume; ON_AFTER_RELEASE lets the screen stay on a
	 * little after the lock is released.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		wakeLock = pm
				.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE, "wakelock");
		wakeLock.acquire();
		resumePlayback();
	}
}
