/*
 * Asks the player's map view to redraw itself, so its overlays are drawn again.
 */
package com.torvivio.caroo.activity;

class InvalidateRunnable implements Runnable {
  final PlayerActivity activity;

  InvalidateRunnable(PlayerActivity owner) {
    this.activity = owner;
  }

  @Override
  public void run() {
    activity.mapView.invalidate();
  }
}
