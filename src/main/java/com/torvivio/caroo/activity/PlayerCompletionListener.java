/*
 * On end of playback, resets the seek position to 0, pauses, and pins the seek bar and position
 * text to the end before marking the player stopped.
 */
package com.torvivio.caroo.activity;

import android.media.MediaPlayer;

class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
  final PlayerActivity activity;

  PlayerCompletionListener(PlayerActivity owner) {
    this.activity = owner;
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    activity.seekPosition = 0;
    activity.pausePlayback();
    try {
      // Probes the player state. If it throws, the seek bar and playState are left unchanged.
      activity.videoView.getCurrentPosition();
    } catch (IllegalStateException e) {
      return;
    }
    // The seek bar maximum stands for the clip duration.
    int duration = activity.seekBar.getMax();
    activity.seekBar.setProgress(duration);
    activity.sendPosition(duration);
    activity.playState = PlayerActivity.STATE_STOPPED;
  }

}
