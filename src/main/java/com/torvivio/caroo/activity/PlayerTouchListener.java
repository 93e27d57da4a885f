/*
 * Touch filter for the player screen. It swallows touches on the controller and feeds touches on
 * the map to the gesture detector.
 */
package com.torvivio.caroo.activity;

import android.view.MotionEvent;
import android.view.View;

import com.torvivio.skids.R;

class PlayerTouchListener implements View.OnTouchListener {
  final PlayerActivity activity;

  PlayerTouchListener(PlayerActivity owner) {
    this.activity = owner;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    switch (v.getId()) {
      case R.id.controller:
        // Returning true consumes the touch so the controller view gets no further handling.
        return true;
      case R.id.map:
        activity.gestureDetector.onTouchEvent(event);
        // Returning false after the detector sees the event lets the map handle it as well.
        return false;
    }
    return false;
  }
}
