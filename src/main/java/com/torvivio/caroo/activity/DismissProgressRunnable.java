/*
 * Closes the main screen's busy progress dialog, if one is showing, and clears the reference so
 * running it again does nothing.
 */
package com.torvivio.caroo.activity;

class DismissProgressRunnable implements Runnable {
  final MainFuncActivity activity;

  public DismissProgressRunnable(MainFuncActivity owner) {
    this.activity = owner;
  }

  @Override
  public void run() {
    if (activity.busyProgressDialog != null) {
      activity.busyProgressDialog.dismiss();
      activity.busyProgressDialog = null;
    }
  }

}
