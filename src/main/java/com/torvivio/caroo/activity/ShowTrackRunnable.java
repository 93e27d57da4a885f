/*
 * Calls showFullRoute on the player when run, so the call can be posted for later.
 */
package com.torvivio.caroo.activity;

class ShowTrackRunnable implements Runnable {
  final PlayerActivity activity;

  ShowTrackRunnable(PlayerActivity owner) {
    this.activity = owner;
  }

  @Override
  public void run() {
    activity.showFullRoute();
  }
}
