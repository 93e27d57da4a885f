/*
 * Shows a modal progress dialog with the trouble-code reading message. It is stored in
 * busyProgressDialog, where the dismiss runnable closes it.
 */
package com.torvivio.caroo.activity;

import android.app.ProgressDialog;

import com.torvivio.skids.R;

class ShowProgressRunnable implements Runnable {
  final MainFuncActivity activity;

  public ShowProgressRunnable(MainFuncActivity owner) {
    this.activity = owner;
  }

  @Override
  public void run() {
    activity.busyProgressDialog = ProgressDialog.show(activity, "",
        activity.getString(R.string.msg_dtc_read));
  }

}
