/*
 * Opens the player for a tapped file. It passes the whole file list plus the tapped file's
 * position in the adapter, so the player starts at that entry.
 */
package com.torvivio.caroo.activity;

import android.content.Intent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;

class OpenPlayerClickListener implements View.OnClickListener {
  final OrdinalListActivity activity;
  private final File file;
  

  OpenPlayerClickListener(OrdinalListActivity owner, File file) {
    this.activity = owner;
    this.file = file;
  }

  @Override
  public void onClick(View v) {
    Intent intent = new Intent(activity, PlayerActivity.class);
    // The list is cast to ArrayList so it goes into the intent as a Serializable extra.
    intent.putExtra("media_files", (ArrayList<File>) activity.fileList);
    
    int index=activity.adapter.getPosition( file );
    intent.putExtra( "media_file_index", index );

    // Request code 1 identifies this launch when the result comes back to the list activity.
    activity.startActivityForResult(intent, 1);
  }
}
