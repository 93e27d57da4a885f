/*
 * Robolectric tests of clip browsing, playback, deletion and the trip tab, run against files the
 * tests write into the configured storage folders. Before each test, storage() marks external
 * storage mounted and configures the folders. Each test then builds clips with clip() or trip
 * files with trip() and drives the activities through clicks and lifecycle calls. playFromList
 * turns a list tap into the intent that PlayerActivity is built with, so the player tests rely on
 * the list's newest-first order. The media shadows are registered under each clip's path, and that
 * path is what ties a written file to its reported duration and frames.
 */
package com.torvivio.caroo.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvivio.lib.file.StorageUtils;
import com.torvivio.lib.media.Mp4Writer;
import com.torvivio.lib.metadata.MediaSample;
import com.torvivio.lib.metadata.MetadataSource;
import com.torvivio.lib.metadata.TrackWriter;
import com.torvivio.robo.RealTabHost;
import com.torvivio.skids.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlayListTest {
	static final long T0 = 1796893200000L; // 2026-12-10 09:00 UTC

	@Before
	public void storage() {
		// Runs before every test, so the folders the clips are written into are reported as
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StorageUtils.configure("internal", null); // as MainActivity.setupSdRoot does
	}

	/** A clip of sec one-second key frames written by the app's Mp4Writer, with a .meta of one
	 * sample a second from MetadataSource/TrackWriter (GPS at 45 km/h, the last sample OBD only). */
	static File clip(File dir, String name, int sec, boolean meta) throws Exception {
		// Creates nested day folders as needed; if the folder already exists the false result is
		// ignored.
		dir.mkdirs();
		File f = new File(dir, name + ".mp4");
		Mp4Writer w = new Mp4Writer(f.getPath());
		// A rate of 1 with timestamps of i * 1000 gives one key frame a second; a 3-second clip
		// has samples at 0, 1000 and 2000.
		w.setVideoFrameRate(1);
		w.setVideoSize(320, 240);
		w.setVideoInitData(new byte[] { 0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 0, 0, 0, 1, 0x68, -50, 0x3c, -128 });
		w.open();
		for (int i = 0; i < sec; i++)
			w.writeVideoSample(i * 1000L, new byte[] { 0, 0, 0, 1, 0x65 }, true);
		w.close();
		// The same DataSource key is used for the player and retriever shadows, so both report on
		// this exact path.
		DataSource ds = DataSource.toDataSource(f.getPath());
		// The duration is in milliseconds, and a preparation delay of 0 makes prepare finish at
		// once.
		ShadowMediaPlayer.addMediaInfo(ds, new ShadowMediaPlayer.MediaInfo(sec * 1000, 0));
		ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + sec * 1000);
		// The frame time is in microseconds: a 3-second clip gets a frame at 1,500,000.
		Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.DKGRAY);
		ShadowMediaMetadataRetriever.addFrame(ds, sec * 500000L, frame); // the middle frame, which ThumbnailUtils takes
		if (meta) {
			TrackWriter t = new TrackWriter(StorageUtils.metaPathFor(f.getPath()));
			MetadataSource metadataSource = new MetadataSource();
			// The OBD speed is set once and stays in every snapshot; it is the only speed in the
			// last sample, whose location is null.
			metadataSource.setObdData(Collections.singletonMap("Vehicle Speed", "33 km/h"), 0);
			for (int i = 0; i < sec; i++) {
				// Each second moves the fix 0.001 degrees on both axes; 12.5 m/s times 3.6 is the
				// 45 km/h the player shows.
				Location l = new Location("gps");
				l.setLatitude(37.5 + i * 0.001);
				l.setLongitude(127.0 + i * 0.001);
				l.setSpeed(12.5f);
				metadataSource.setLocation(i < sec - 1 ? l : null);
				MediaSample s = metadataSource.snapshot();
				s.setTimestamp(T0 + i * 1000);
				s.getCounter().setValue(i * 1000); // the video offset, as the writer threads set it
				t.writeEntry(s);
			}
			// The track must be closed before the clip is read, or the player may find an
			// incomplete .meta.
			t.close();
		}
		return f;
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(ListView l, int pos) {
		// The row view is built from the adapter because the list has no layout pass here; the
		// looper is idled so posted UI updates land before the asserts.
		l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the day folder in the ordinary list and taps the play image of the clip at pos. */
	Intent playFromList(int pos) throws Exception {
		// setup() runs create, start and resume, leaving the list on the day folders.
		OrdinalListActivity a = Robolectric.buildActivity(OrdinalListActivity.class).setup().get();
		click(a.getListView(), 0);
		click(a.getListView(), pos);
		a.findViewById(R.id.log_play).performClick();
		// Playback is started for a result, which is how the player later returns last_index.
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	@Test
	public void ordinaryListShowsDaysThenClipsNewestFirst() throws Exception {
		File normal = StorageUtils.getNormalDir();
		clip(new File(normal, "2026-12-09"), "20261209180000", 2, true);
		File old = clip(new File(normal, "2026-12-10"), "20261210080000", 2, true);
		// 125 one-second samples make a clip of 2 min 5 sec; it is the newest clip of the newest
		// day.
		File last = clip(new File(normal, "2026-12-10"), "20261210093000", 125, true);
		OrdinalListActivity a = Robolectric.buildActivity(OrdinalListActivity.class).setup().get();
		ListView list = a.getListView();
		assertEquals("2026-12-10", ((File) list.getAdapter().getItem(0)).getName());
		// Two days give two folder rows; clips are listed only after a folder is opened.
		assertEquals(2, list.getAdapter().getCount());
		click(list, 0);
		assertEquals(last, list.getAdapter().getItem(0));
		assertEquals(old, list.getAdapter().getItem(1));
		String info = text(a, R.id.log_text);
		assertTrue(info, info.contains("2026/12/10 09:30") && info.contains("2 min 5 sec"));
		a.findViewById(R.id.log_play).performClick();
		Intent play = shadowOf(a).getNextStartedActivityForResult().intent;
		// Index 0 is the newest clip, the one that was tapped.
		assertEquals(0, play.getIntExtra("media_file_index", -1));
		a.onBackPressed(); // back from the day returns to the folders
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(((File) list.getAdapter().getItem(0)).isDirectory());
	}

	@Test
	public void playerShowsMetaSpeedTimeAndTrack() throws Exception {
		// A 3-second clip whose .meta has GPS at 0 and 1 s and only OBD at 2 s.
		File f = clip(new File(StorageUtils.getNormalDir(), "2026-12-10"), "20261210090000", 3, true);
		ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, playFromList(0)).setup();
		PlayerActivity p = c.get();
		ShadowVideoView v = shadowOf(p.videoView);
		assertEquals(f.getAbsolutePath(), v.getVideoPath());
		MediaPlayer mp = new MediaPlayer();
		mp.setDataSource(f.getAbsolutePath());
		mp.prepare();
		// The test calls the prepared listener itself, with a player prepared on the same path;
		// its shadow duration of 3000 ms shows as 00:03.
		v.getOnPreparedListener().onPrepared(mp);
		assertEquals("00:03", text(p, R.id.duration));
		c.pause(); // stops the progress timer; the seek bar still seeks
		Thread.sleep(500); // a tick that was running when the timer stopped ends its update
		shadowOf(Looper.getMainLooper()).idle();
		android.widget.SeekBar.OnSeekBarChangeListener bar = shadowOf(p.seekBar).getOnSeekBarChangeListener();
		// Tracking is started before the progress is set, as a finger drag would.
		bar.onStartTrackingTouch(p.seekBar);
		// 1500 ms falls in the sample written at offset 1000, so the speed is 45, the position
		// 00:01 and the time T0 + 1000.
		p.seekBar.setProgress(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("45", text(p, R.id.speed));
		assertEquals("00:01", text(p, R.id.current_pos));
		assertEquals(DateUtils.formatDateTime(p, T0 + 1000, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME), text(p, R.id.timedate));
		TrackOverlay track = (TrackOverlay) p.mapView.getOverlays().get(0);
		// Only the two GPS samples make up the track; they differ by 0.001 degrees, which reads as
		// 1000 within 2.
		assertEquals(1000, track.getLatitudeSpan(), 2);
		p.seekBar.setProgress(2500); // no GPS fix here: the OBD speed shows
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("33", text(p, R.id.speed));
		c.destroy();
	}

	@Test
	public void clipWithoutMetaPlaysThenNextClipShowsTrack() throws Exception {
		File day = new File(StorageUtils.getNormalDir(), "2026-12-10");
		File old = clip(day, "20261210080000", 2, true);
		// The clip without meta is newer, so it is row 0 and opens first.
		File bare = clip(day, "20261210093000", 2, false);
		ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, playFromList(0)).setup();
		PlayerActivity p = c.get();
		assertEquals(bare.getAbsolutePath(), shadowOf(p.videoView).getVideoPath());
		// With no .meta there is no track, so the track button is hidden.
		assertEquals(View.INVISIBLE, p.findViewById(R.id.show_track).getVisibility());
		p.findViewById(R.id.prev).performClick(); // the older clip, next in the newest-first list
		assertEquals(old.getAbsolutePath(), shadowOf(p.videoView).getVideoPath());
		assertEquals(View.VISIBLE, p.findViewById(R.id.show_track).getVisibility());
		p.onBackPressed();
		// Leaving the player reports the index it ended on, here the older clip at 1.
		assertEquals(1, shadowOf(p).getResultIntent().getIntExtra("last_index", -1));
		c.destroy();
	}

	@Test
	public void deleteRemovesEventClipAndItsMeta() throws Exception {
		File event = StorageUtils.getEventDir();
		File old = clip(event, "20261210080000", 2, true);
		File last = clip(event, "20261210093000", 2, true);
		EventListActivity a = Robolectric.buildActivity(EventListActivity.class).setup().get();
		assertEquals(last, a.getListView().getAdapter().getItem(0));
		// Position 0 targets the newest event clip.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, 0, 0);
		// The subclass supplies the context-menu info from which the activity reads the row; item
		// id 1 is the menu choice the test expects to delete.
		a.onContextItemSelected(new RoboMenuItem(1) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		assertFalse(last.exists());
		assertFalse(new File(StorageUtils.metaPathFor(last.getPath())).exists());
		// Only the chosen clip's .meta goes; the other clip keeps its own.
		assertTrue(new File(StorageUtils.metaPathFor(old.getPath())).exists());
		assertEquals(1, a.getListView().getAdapter().getCount());
	}

	static void trip(File day, String name, String line) throws Exception {
		day.mkdirs();
		// try-with-resources closes the writer so the one-line trip is on disk before the list
		// reads it.
		try (FileWriter w = new FileWriter(new File(day, name + ".trip"))) { w.write(line); }
	}

	@Test
	@Config(shadows = { RealTabHost.Tabs.class, RealTabHost.Host.class, RealTabHost.Spec.class, RealTabHost.Manager.class })
	public void tripTabShowsTripInMetricAndUsUnits() throws Exception {
		File day = new File(StorageUtils.getTripDir(), "2026-12-10");
		// The asserts trace these fields: 3725 s shows as 01:02:05, 12345 m as 12.3 km, 25 m/s as
		// 90 km/h, 1500 as 1.50 L and 12.3 as 12.3 km/L.
		trip(day, "20261210080000", "1796889600000,3725.0,12345.0,25.0,12.5,1500.0,12.3,true\n");
		// The -1 values are the fuel figures of a trip without OBD, which show as "--".
		trip(day, "20261210093000", "1796895000000,600.0,5000.0,20.0,10.0,-1.0,-1.0,false\n");
		// The same files are checked under both unit settings; the preference is committed before
		// the activity is built, so each pass reads the new units.
		for (String units : new String[] { "meter", "us" }) {
			PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
					.edit().putString("settings_units", units).commit();
			PlayListActivity tabs = Robolectric.buildActivity(PlayListActivity.class).setup().get();
			tabs.getTabHost().setCurrentTabByTag("tab3");
			assertEquals(Color.parseColor("#fed661"), tabs.tripTitle.getCurrentTextColor());
			TripListActivity a = (TripListActivity) tabs.getLocalActivityManager().getCurrentActivity();
			click(a.getListView(), 0);
			// Newest first, so the older trip is row 1.
			click(a.getListView(), 1); // the older, OBD trip
			if (units.equals("meter")) {
				assertEquals("01:02:05", text(a, R.id.duration));
				assertEquals("12.3 km", text(a, R.id.distance));
				assertEquals("90 km/h", text(a, R.id.max_speed));
				assertEquals("1.50 L", text(a, R.id.fuel_consumption));
				assertEquals("12.3 km/L", text(a, R.id.fuel_economy));
			} else {
				// 12.345 km / 1.609 = 7.7 miles, 90 km/h = 56 mph, 1.5 L / 3.785 = 0.40 gal and
				// 12.3 km/L x 2.352 = 28.9 mpg.
				assertEquals("7.7 miles", text(a, R.id.distance));
				assertEquals("56 mph", text(a, R.id.max_speed));
				assertEquals("0.40 gal", text(a, R.id.fuel_consumption));
				assertEquals("28.9 mpg", text(a, R.id.fuel_economy));
			}
			assertEquals(a.getString(R.string.trouble_codes_not_exist), text(a, R.id.diagnostics));
			click(a.getListView(), 0); // the GPS-only trip has no fuel figures
			assertEquals("--", text(a, R.id.fuel_consumption));
		}
	}
}
