package com.torvivio.caroo.activity;

import android.media.MediaPlayer;

/**
 * Once a clip is prepared, sets the seek bar's range (ms) and the duration text (mm:ss) from it.
 */
class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
  final PlayerActivity activity;

  PlayerPreparedListener(PlayerActivity owner) {
    this.activity = owner;
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    int duration = mp.getDuration();
    activity.seekBar.setMax(duration);
    // Integer division, so 125000 ms gives 125 s, shown as 02:05. Minutes are not capped at 59, so
    // 6000000 ms shows 100:00.
    activity.durationView.setText(String.format("%02d:%02d", duration / 1000 / 60, duration / 1000 % 60));
  }
}
