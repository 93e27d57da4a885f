/*
 * Media player error listener that takes no action. Returning false marks the error as unhandled,
 * so the player goes on to call its completion listener.
 */
package com.torvivio.caroo.activity;

import android.media.MediaPlayer;

class PlayerErrorListener implements MediaPlayer.OnErrorListener {
  final PlayerActivity activity;

  PlayerErrorListener(PlayerActivity owner) {
    this.activity = owner;
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    return false;
  }
}
