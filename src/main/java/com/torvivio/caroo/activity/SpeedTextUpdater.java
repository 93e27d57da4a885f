/*
 * Shows a speed in the main screen's speed text. It converts to miles when imperial units are on
 * and shows dashes for a negative value.
 */
package com.torvivio.caroo.activity;

import com.torvivio.lib.file.UnitConverter;

class SpeedTextUpdater implements Runnable {
  final MainFuncActivity activity;
  private int value;

  public SpeedTextUpdater(MainFuncActivity owner, int value) {
    this.activity = owner;
    this.value = value;
  }

  @Override
  public void run() {
    if (this.value >= 0) {
      if (activity.imperialUnits) {
        // The int cast truncates the converted value, and the result replaces the stored value.
        value = (int) UnitConverter.kilometersToMiles(value);
      }
      activity.speedText.setText(String.valueOf(value));
    } else
      activity.speedText.setText("--");
  }
}
