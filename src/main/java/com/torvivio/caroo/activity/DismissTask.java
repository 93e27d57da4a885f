/*
 * Timer task that ends a warning-level display by clearing the activity's and the owner task's
 * references, then dismissing its dialog once.
 */
package com.torvivio.caroo.activity;

import java.util.TimerTask;

class DismissTask extends TimerTask {
  final WarningLevelDialogTask owner;

  DismissTask(WarningLevelDialogTask task) {
    owner = task;
  }

  @Override
  public void run() {
    owner.activity.warningLevelTask = null;
    owner.timer = null;
    // The dialog field is nulled after dismissal, so a repeated run skips it.
    if (owner.dialog != null) {
      owner.dialog.dismiss();
      owner.dialog = null;
    }
  }

}
