/*
 * Timer tick that, while the player is in the playing state, moves the seek bar to the video
 * position and updates the time, date, speed and location display from the sample at that
 * position.
 */
package com.torvivio.caroo.activity;

import com.torvivio.lib.metadata.MediaSample;

import java.util.TimerTask;

class PlaybackProgressTask extends TimerTask {
  final PlayerActivity activity;

  public PlaybackProgressTask(PlayerActivity owner) {
    this.activity = owner;
    activity.lastLocation = null;
  }

  @Override
  public void run() {
    if (activity.playState == PlayerActivity.STATE_PLAYING) {
      int position = 0;
      try {
        position = activity.videoView.getCurrentPosition();
      } catch (IllegalStateException e) {
        return;
      }
      activity.seekBar.setProgress(position);
      activity.sendPosition(position);
      // One sample lookup is shared by the date, speed and location updates.
      MediaSample sample = activity.findItemAt(position);
      activity.postDateTime(sample);
      activity.sendSpeed(sample);
      activity.updateLocation(sample);
    }
  }
}
