/*
 * Browses recorded MP4 videos in two levels: a root level shown with folder icons and a hidden
 * info panel, and a folder level whose selected file gets a thumbnail, play button and recording
 * details. showDirectory rebuilds fileList and the adapter for a directory and is reused after
 * clicks, deletions, back presses and results from other activities. currentDir, atRoot and
 * lastPosition carry where the user is between those calls. Back from a folder returns to the root
 * with the opened row selected again, and a long press offers deleting one entry or everything at
 * the current level.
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
import com.torvivio.caroo.util.CarooLog;
import com.torvivio.caroo.util.MediaUtils;
import com.torvivio.lib.file.StorageUtils;
import com.torvivio.skids.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class OrdinalListActivity extends ListActivity {

	List fileList;
	LogListAdapter adapter;
	private ImageView thumbnailView;
	private ImageView playButton;
	private TextView infoText;
	/**
	 * True while the root is listed; decides whether back leaves the activity or returns to the
	 * root.
	 */
	private boolean atRoot;
	private final int thumbWidth = 360;
	private final int thumbHeight = 240;
	/**
	 * Root row of the folder last opened, so onBackPressed can select it again.
	 */
	private int lastPosition;
	private File rootDir = StorageUtils.getNormalDir();
	private File currentDir = null;

	private int fileIconRes = R.drawable.log_normal_selector;

	private void setPanelVisibility(int visibility) {
		((ImageView) findViewById(R.id.log_bg)).setVisibility(visibility);
		((ImageView) findViewById(R.id.log_thumnail)).setVisibility(visibility);
		((ImageView) findViewById(R.id.log_play)).setVisibility(visibility);
		((TextView) findViewById(R.id.log_text)).setVisibility(visibility);
	}

	/**
	 * When the new list is not empty, position must be a valid index into it, since a folder
	 * listing calls get(position); callers pass 0, a clamped row or a returned index.
	 */
	private void showDirectory(File directory, int position) {
		fileList = StorageUtils.listMp4Files(directory);
		if (isRootDir(directory)) {
			setPanelVisibility(View.INVISIBLE);
			atRoot = true;
		} else {
			// The panel is hidden for an empty folder so stale details of a previous file are not
			// shown.
			setPanelVisibility(fileList.isEmpty() ? View.INVISIBLE : View.VISIBLE);
			atRoot = false;
		}

		adapter = new LogListAdapter(OrdinalListActivity.this, R.layout.log_item, R.id.file_name, fileList);
		if (atRoot) {
			adapter.setIconResource(R.drawable.log_folder);
		} else {
			adapter.setIconResource(fileIconRes);
			if (!fileList.isEmpty()) {
				File selected = (File) fileList.get(position);
				showFileInfo(selected);
			}
		}

		setListAdapter(adapter);
		adapter.setSelectedPosition(position);
		getListView().smoothScrollToPosition(position);

		// Stored so onActivityResult can reload the same directory.
		currentDir = directory;
	}

	private boolean isRootDir(File directory) {
		return rootDir.equals(directory);
	}

	private void showFileInfo(File file) {
		// With no thumbnail the panel is cleared and the play listener removed, so the button
		// cannot open a file that is no longer shown.
		Bitmap thumb = MediaUtils.getVideoThumbnail(file, thumbWidth, thumbHeight);
		if (thumb == null) {
			thumbnailView.setImageBitmap(null);
			playButton.setImageBitmap(null);
			playButton.setOnClickListener(null);
			infoText.setText(null);
		} else {
			thumbnailView.setImageBitmap(thumb);
			playButton.setImageResource(R.drawable.btn_player);
			playButton.setOnClickListener(new OpenPlayerClickListener(this, file));

			StringBuilder infoString = new StringBuilder();
			SimpleDateFormat sdf = new SimpleDateFormat(" : yyyy/MM/dd HH:mm");
			// The recording time comes from the file name when it parses, otherwise from the
			// file's last-modified time.
			Date recDate = StorageUtils.parseTripDate(file.getName());
			if (recDate == null) {
				recDate = new Date(file.lastModified());
			}
			infoString.append(getString(R.string.playlist_rec_time)).append(sdf.format(recDate)).append(
					"\n");
			infoString
					.append(getString(R.string.playlist_file_size) + " : " + (file.length() / 1024) + " KB")
					.append("\n");
			infoString.append(getString(R.string.playlist_file_duration) + " : ");
			try {
				int duration = MediaUtils.getVideoDuration(file);
				// Zero or negative durations show as 1 second; 125 shows 2 minutes and 5 seconds,
				// 120 shows only 2 minutes, and 45 shows 45 seconds.
				if (duration <= 0)
					duration = 1;
				if (duration >= 60) {
					infoString.append(duration / 60 + " " + getString(R.string.unit_min) + " ");
					if (duration % 60 > 0) {
						infoString.append((duration % 60) + " " + getString(R.string.unit_sec));
					}
				} else {
					infoString.append(duration + " " + getString(R.string.unit_sec));
				}
			} catch (Exception e) {

			}

			infoText.setText(infoString);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// For request code 1 the extra "last_index" selects the returned row, falling back to
			// the row already selected.
			int selection = data.getIntExtra("last_index", adapter.getSelectedPosition());
			showDirectory(currentDir, selection);
		}
	}

	@Override
	public void onBackPressed() {
		if (atRoot) {
			super.onBackPressed();
		} else {
			showDirectory(rootDir, lastPosition);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		File file = (File) fileList.get(info.position);
		// After deleting, the row above is selected, clamped to 0: deleting row 3 selects row 2,
		// and deleting row 0 selects row 0.
		int position = info.position - 1;
		if (position < 0) {
			position = 0;
		}

		switch (item.getItemId()) {
		case 1:
			StorageUtils.deleteRecursively(file);
			showDirectory(file.getParentFile(), position);
			return true;
		case 2:
			// At the root only the root's contents are removed so the root itself survives; inside
			// a folder the whole folder goes and its parent is shown.
			if (isRootDir(file.getParentFile())) {
				StorageUtils.deleteContents(file.getParentFile());
				showDirectory(rootDir, 0);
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
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.log_file_list);
		thumbnailView = (ImageView) findViewById(R.id.log_thumnail);
		playButton = (ImageView) findViewById(R.id.log_play);
		infoText = (TextView) findViewById(R.id.log_text);
		registerForContextMenu(getListView());
		
		showDirectory(rootDir, 0);
		CarooLog.debug("OrdinalList", "onCreate : " + rootDir);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Highlights the long-pressed row; item ids 1 and 2 match the cases in
		// onContextItemSelected.
		adapter.setSelectedPosition(info.position);

		menu.setHeaderTitle(getString(R.string.playlist_title_ordinary));
		menu.add(0, 1, 0, getString(R.string.playlist_delete));
		menu.add(0, 2, 0, getString(R.string.playlist_delete_all));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File f = (File) fileList.get(position);
		if (f != null) {
			if (f.isDirectory()) {
				if (f.canRead()) {
					showDirectory(f, 0);
					// Set only after a readable folder is entered, for the later back press.
					lastPosition = position;
				} else {
					new AlertDialog.Builder(OrdinalListActivity.this).setIcon(R.drawable.icon)
							.setTitle("[" + f.getName() + "] folder can't be read!")
							.setPositiveButton("OK", new EmptyDialogClickListener(this)).show();
				}
			} else {// file
				adapter.setSelectedPosition(position);
				showFileInfo(f);
			}
		}
	}
}
