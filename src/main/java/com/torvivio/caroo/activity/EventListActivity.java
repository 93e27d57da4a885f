/*
 * Browses recorded video files: it lists them, previews the selected one with a thumbnail, record
 * time, size and length, and lets the user play or delete files. showDirectory is the central
 * path: onCreate, list clicks, context-menu deletes, back presses and results returned to the
 * activity all call it to rebuild the adapter from StorageUtils.listAllMp4() and restore a
 * selected row. showFileInfo fills the shared thumbnailView, playButton and infoText fields, so
 * onCreate must look them up before its first showDirectory call. logFiles holds the current
 * listing and every handler indexes it by adapter position.
 */
package com.torvivio.caroo.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvivio.adapter.LogListAdapter;
import com.torvivio.caroo.util.MediaUtils;
import com.torvivio.lib.file.StorageUtils;
import com.torvivio.skids.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class EventListActivity extends ListActivity {
	/**
	 * Size in pixels requested from MediaUtils.getVideoThumbnail for the preview.
	 */
	private final int thumbWidth = 360;
	private final int thumbHeight = 240;
	private boolean atTopLevel = true;
	private File rootDirectory = StorageUtils.getEventDir();
	private int selectorDrawable = R.drawable.log_event_selector;
	LogListAdapter logAdapter;
	private ImageView thumbnailView;
	private ImageView playButton;
	private TextView infoText;
	List logFiles;

	/**
	 * Hides or shows the background, thumbnail, play button and info text together, so an empty
	 * list shows no preview panel.
	 */
	private void setControlsVisibility(int visibility) {
		ImageView logBG = (ImageView) findViewById(R.id.log_bg);
		logBG.setVisibility(visibility);

		ImageView logThumnail = (ImageView) findViewById(R.id.log_thumnail);
		logThumnail.setVisibility(visibility);

		ImageView logPlay = (ImageView) findViewById(R.id.log_play);
		logPlay.setVisibility(visibility);

		TextView logText = (TextView) findViewById(R.id.log_text);
		logText.setVisibility(visibility);
	}

	/**
	 * The list always comes from StorageUtils.listAllMp4(); when it is non-empty, position must be
	 * a valid index because it is read with get(position).
	 */
	private void showDirectory(File directory, int position) {
		logFiles = StorageUtils.listAllMp4();
		if (logFiles.isEmpty()) {
			setControlsVisibility(View.INVISIBLE);
		} else {
			setControlsVisibility(View.VISIBLE);
		}

		logAdapter = new LogListAdapter(this, R.layout.log_item, R.id.file_name, logFiles);
		logAdapter.setIconResource(selectorDrawable);

		if (!logFiles.isEmpty()) {
			// Previews the file at the restored position; skipped on an empty list, where get
			// would throw.
			File file = (File) logFiles.get(position);
			showFileInfo(file);
		}

		setListAdapter(logAdapter);

		// restore selection status after UI updated.
		logAdapter.setSelectedPosition(position);
		getListView().smoothScrollToPosition(position);
	}

	private boolean isRootDirectory(File directory) {
		return rootDirectory.equals(directory);
	}

	/**
	 * Without a thumbnail the preview is cleared and the play button gets no listener, so that
	 * file cannot be started from here.
	 */
	private void showFileInfo(File file) {
		Bitmap thumbnail = MediaUtils.getVideoThumbnail(file, thumbWidth, thumbHeight);
		if (thumbnail == null) {
			thumbnailView.setImageBitmap(null);
			playButton.setImageBitmap(null);
			playButton.setOnClickListener(null);
			infoText.setText("");
		} else {
			thumbnailView.setImageBitmap(thumbnail);
			playButton.setImageResource(R.drawable.btn_player);
			playButton.setOnClickListener(new EventFileClickListener(this, file));

			StringBuilder sb = new StringBuilder();
			// The pattern starts with " : ", so the formatted date already carries the separator
			// after its label.
			SimpleDateFormat sdf = new SimpleDateFormat(" : yyyy/MM/dd HH:mm");

			// The time parsed from the file name is used first; lastModified is the fallback when
			// parsing returns null.
			Date recordTime = StorageUtils.parseTripDate(file.getName());
			if (recordTime == null)
				recordTime = new Date(file.lastModified());

			// 녹화 시작 시간
			sb.append(getString(R.string.playlist_rec_time)).append(sdf.format(recordTime)).append("\n");

			// 파일 크기
			long fileSize = file.length() / 1024;
			// Integer division truncates, so 1,500,000 bytes shows as 1464 KB.
			sb.append(getString(R.string.playlist_file_size)).append(" : ").append(fileSize).append(" KB").append("\n");

			// 파일 재생시간
			sb.append(getString(R.string.playlist_file_duration)).append(" : ");

			// A failure while reading the duration is only printed; the info text then ends right
			// after the duration label.
			try {
				int duration = MediaUtils.getVideoDuration(file);
				// A duration of zero or less is shown as 1 second. For example, 125 gives "2 min 5
				// sec", and 120 gives only "2 min".
				if (duration <= 0)
					duration = 1;

				if (duration >= 60) {
					sb.append(duration / 60).append(" ").append(getString(R.string.unit_min)).append(" ");
					if (duration % 60 > 0)
						sb.append(duration % 60).append(" ").append(getString(R.string.unit_sec));
				} else {
					sb.append(duration).append(" ").append(getString(R.string.unit_sec));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			infoText.setText(sb);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 with RESULT_OK is handled; the last_index extra picks the row to
		// reselect and defaults to the currently selected row.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			int lastIndex = data.getIntExtra("last_index", logAdapter.getSelectedPosition());
			showDirectory(rootDirectory, lastIndex);
		}
	}

	@Override
	public void onBackPressed() {
		if (atTopLevel) {
			super.onBackPressed();
		} else {
			showDirectory(rootDirectory, 0);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		File file = (File) logFiles.get(info.position);

		switch (item.getItemId()) {
		case 1:
			// Deleting one file reselects the row above it, so deleting row 3 selects row 2, while
			// deleting row 0 keeps row 0.
			int lastIndex = info.position - 1;
			if (lastIndex < 0)
				lastIndex = 0;
			StorageUtils.deleteRecursively(file);
			showDirectory(file.getParentFile(), lastIndex);
			return true;
		case 2:
			// In the event root only its contents are deleted, so the root folder itself remains;
			// otherwise the whole parent folder is deleted.
			if (isRootDirectory(file.getParentFile())) {
				StorageUtils.deleteContents(file.getParentFile());
				showDirectory(rootDirectory, 0);
			} else {
				StorageUtils.deleteRecursively(file.getParentFile());
				showDirectory(file.getParentFile().getParentFile(), 0);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_file_list);

		thumbnailView = (ImageView) findViewById(R.id.log_thumnail);
		playButton = (ImageView) findViewById(R.id.log_play);
		infoText = (TextView) findViewById(R.id.log_text);

		registerForContextMenu(getListView());

		showDirectory(rootDirectory, 0);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// restore selection status after long click
		logAdapter.setSelectedPosition(info.position);

		// Item ids 1 and 2 must match the cases handled in onContextItemSelected.
		menu.setHeaderTitle(getString(R.string.playlist_title_event));
		menu.add(0, 1, 0, getString(R.string.playlist_delete));
		menu.add(0, 2, 0, getString(R.string.playlist_delete_all));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		File file = (File) logFiles.get(position);
		if (file != null) {
			// A readable directory is opened in place; an unreadable one only raises an alert, and
			// a plain file is selected and previewed.
			if (file.isDirectory()) {
				if (file.canRead()) {
					showDirectory(file, 0);
				} else {
					new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle("[" + file.getName() + "] folder can't be read!").setPositiveButton("OK", new EventListNoOpListener(this)).show();
				}
			} else {
				// mark the row item as 'selected'
				logAdapter.setSelectedPosition(position);
				showFileInfo(file);
			}
		}
	}
}
