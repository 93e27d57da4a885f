/*
 * Timer task that closes the recover dialog and finishes the activity when the timeout fires. It
 * runs on the Timer's own thread.
 */
package com.torvivio.caroo.activity;

import java.util.TimerTask;

class RecoverTimeoutTask extends TimerTask {
  final RecoverActivity activity;

  RecoverTimeoutTask(RecoverActivity owner) {
    this.activity = owner;
  }

  @Override
  public void run() {
    activity.alertDialog.dismiss();
    activity.finish();
  }

}
