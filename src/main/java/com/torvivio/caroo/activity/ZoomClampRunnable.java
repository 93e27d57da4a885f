/*
 * Caps the player map's zoom at one step below the map view's reported maximum.
 */
package com.torvivio.caroo.activity;

import com.torvivio.caroo.util.CarooLog;

class ZoomClampRunnable implements Runnable {
  final PlayerActivity activity;

  ZoomClampRunnable(PlayerActivity owner) {
    this.activity = owner;
  }

  @Override
  public void run() {
    int level = activity.mapView.getZoomLevel();
    // For example, a maximum of 21 caps the zoom at 20, so level 21 is set back to 20 while lower
    // levels stay.
    int max = activity.mapView.getMaxZoomLevel() - 1;
    CarooLog.debug("PlayerActivity", "zoom level = " + level + " / " + max);
    if (level > max) {
      activity.mapController.setZoom(max);
    }
  }
}
