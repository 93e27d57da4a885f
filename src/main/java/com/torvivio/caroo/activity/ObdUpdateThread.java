/*
 * Background loop that polls the OBD reader service every 100 ms until stopRequested is set. Each
 * pass copies the latest sensor map into activity.obdData. It then passes the map to
 * handleMapUpdate or handleFlaggedMapUpdate, depending on the service's OBD type.
 */
package com.torvivio.caroo.activity;

import com.torvivio.caroo.util.CarooLog;
import com.torvivio.lib.logging.Logger;
import com.torvivio.optimus.obdii.io.ObdReaderService;

import java.util.Map;

class ObdUpdateThread extends Thread {
  final MainFuncActivity activity;

  /**
   * Volatile so that a stop request set from another thread is seen by the loop.
   */
  volatile boolean stopRequested = false;

  public ObdUpdateThread(MainFuncActivity owner) {
    super("UpdateThread");
    this.activity = owner;
  }

  @Override
  public void run() {
    // Declared outside the loop, so a pass where the service has no data reuses the last map it
    // got, or null before the first one.
    Map map = null;

    // The flag is checked only at the top of each pass, so the thread ends at most one pass and
    // one sleep after the stop request.
    while (!stopRequested) {
      ObdReaderService obdReaderService = activity.obdConnection.getService();
      if (obdReaderService != null && obdReaderService.getSensorData() != null) {
      	map = obdReaderService.getSensorData();
        activity.obdData = obdReaderService.getSensorData();
      } else {
        Logger.logError("MainFuncActivity", "obdReaderService error!!");
      }

      if (obdReaderService != null) {
        if (obdReaderService.getObdType() == 0) {
          activity.handleMapUpdate(map);
        } else if (obdReaderService.getObdType() == 1) {
          activity.handleFlaggedMapUpdate(map);
        }
      }
      try {
        Thread.sleep(100L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

    CarooLog.info("MainFuncActivity", "UpdateThread terminated!!!!!!!!!!!!!!!!!!!!!!!");
  }
}
