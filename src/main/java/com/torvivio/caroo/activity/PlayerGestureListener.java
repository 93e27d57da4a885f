/*
 * Reveals the tracking-location button once the user drags the map.
 */
package com.torvivio.caroo.activity;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
  final PlayerActivity activity;

  PlayerGestureListener(PlayerActivity owner) {
    this.activity = owner;
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distX, float distY) {
    // A move of more than 10 pixels on either axis in one scroll event counts. Smaller jitter
    // leaves the button hidden.
    if (Math.abs(distX) > 10 || Math.abs(distY) > 10) {
      activity.trackingLocationButton.setVisibility(View.VISIBLE);
    }
    // Returning false leaves the scroll unconsumed, so the map still pans.
    return false;
  }
}
