/*
 * Cancel button for the recover dialog that stops the timeout timer, closes the dialog and
 * finishes the activity.
 */
package com.torvivio.caroo.activity;

import android.content.DialogInterface;

class RecoverCancelListener implements DialogInterface.OnClickListener {
  final RecoverActivity activity;

  RecoverCancelListener(RecoverActivity owner) {
    this.activity = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Cancelling the timer first keeps the timeout task from running after this dismissal.
    activity.timer.cancel();
    dialog.dismiss();
    activity.finish();
  }
}
