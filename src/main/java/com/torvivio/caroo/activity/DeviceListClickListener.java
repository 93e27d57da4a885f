/*
 * Click listener that makes the device list activity show all paired devices when the attached
 * view is tapped.
 */
package com.torvivio.caroo.activity;

import android.view.View;

class DeviceListClickListener implements View.OnClickListener {
  final DeviceListActivity activity;

  DeviceListClickListener(DeviceListActivity owner) {
    this.activity = owner;
  }

  @Override
  public void onClick(View v) {
    activity.showAllPairedDevices();
  }

}
