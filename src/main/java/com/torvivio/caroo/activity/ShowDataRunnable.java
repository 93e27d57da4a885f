/*
 * Loads the latest OBD map into the trouble-code layout, refreshes it in mode 0, queues the
 * progress dialog's dismissal, and switches to view 3 without adding a history entry.
 */
package com.torvivio.caroo.activity;

class ShowDataRunnable implements Runnable {
  final MainFuncActivity activity;

  public ShowDataRunnable(MainFuncActivity owner) {
    this.activity = owner;
  }

  @Override
  public void run() {
    activity.dtcLayout.setDataMap(activity.obdData);
    activity.dtcLayout.refresh(true, 0);
    activity.uiHandler.post(new DismissProgressRunnable(activity));
    activity.setViewNoHistory(3);
  }

}
