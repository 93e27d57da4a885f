/*
 * Opens PlayerActivity for one event file, passing the activity's whole logFiles list plus the
 * clicked file's position in logAdapter.
 */
package com.torvivio.caroo.activity;

import android.content.Intent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;

class EventFileClickListener implements View.OnClickListener {

	final EventListActivity activity;
	private final File file;

	EventFileClickListener(EventListActivity activity, File file) {
		this.activity = activity;
		this.file = file;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(activity, PlayerActivity.class);
		// The raw ArrayList cast requires logFiles to be an ArrayList; the list travels as a
		// Serializable extra.
		intent.putExtra("media_files", (ArrayList) activity.logFiles);
		intent.putExtra("media_file_index", activity.logAdapter.getPosition(file));
		activity.startActivityForResult(intent, 1);
	}
}
