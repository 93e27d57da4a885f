/*
 * Keeps the activity's seekPosition equal to every progress change. While the user is dragging the
 * bar, it also updates the time, date, speed and location display and seeks the video to the new
 * point.
 */
package com.torvivio.caroo.activity;

import android.widget.SeekBar;

import com.torvivio.lib.metadata.MediaSample;

class PlayerSeekBarListener implements SeekBar.OnSeekBarChangeListener {
  final PlayerActivity activity;
  private boolean tracking;

  PlayerSeekBarListener(PlayerActivity owner) {
    this.activity = owner;
    tracking = false;
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    activity.seekPosition = progress;
    // tracking is true only between touch start and stop. Progress set in code, such as by the
    // playback timer, therefore does not trigger a seek.
    if (tracking) {
      MediaSample sample = activity.findItemAt(progress);
      activity.sendPosition(progress);
      activity.postDateTime(sample);
      activity.sendSpeed(sample);
      activity.updateLocation(sample);
      activity.videoView.seekTo(progress);
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    tracking = true;
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    tracking = false;
  }

}
