/*
 * Applies one snapshot of OBD sensor values to the main screen. It forwards the map to the
 * metadata source, shows or hides the diagnostics button, updates speed and the trouble-code flag,
 * then hands the map to whichever layout currentView selects. Mode 0 accepts the data only when
 * the supported-PIDs entry holds data and the connect status is nonzero. Mode 1 applies the map
 * without that check. dataValid reaches only the detail layout's refresh.
 */
package com.torvivio.caroo.activity;

import com.torvivio.optimus.obdii.pid.ObdParameter;
import com.torvivio.optimus.obdii.pids.PidCommands;
import com.torvivio.skids.R;

import java.util.Map;

class ObdDataUpdater implements Runnable {
  final MainFuncActivity activity;
  private final Map dataMap;
  private final int obdMode;

  public ObdDataUpdater(MainFuncActivity owner, Map dataMap, int obdMode) {
    this.activity = owner;
    this.dataMap = dataMap;
    this.obdMode = obdMode;
  }

  @Override
  public void run() {
    boolean dataValid = false;

    // The metadata source is notified even when the map is null or empty.
    if (activity.metadataSource != null) {
      activity.metadataSource.setObdData(dataMap, obdMode);
    }
    // A null or empty map hides the diagnostics button but still falls through to the layout
    // update below.
    if (dataMap != null && dataMap.size() > 0) {
      if (obdMode == 0) {
        if (dataMap.get("PIDs supported[01 - 20]") != null
            && !ObdParameter.isNoData((String) dataMap.get("PIDs supported[01 - 20]"))
            && activity.obdConnectStatus != 0) {
          activity.showDiagButton();

          // parseLeadingInt turns the speed text into an int, unlike mode 1, which uses
          // Integer.parseInt on the whole string.
          String carSpeedStr = (String) dataMap.get("Vehicle Speed");

          int speed = activity.parseLeadingInt(carSpeedStr);
          // In engineer mode the speed goes to showSpeed instead of setCurrentSpeed.
          if (activity.preferences.getBoolean("enable_engineer_mode_preference", false)) {
            activity.showSpeed(speed);
          } else if (!activity.gpsLocked) {
            activity.setCurrentSpeed(speed);
          }
          String milStr = (String) dataMap.get("MIL Status");
          // Only an exact ON or OFF value changes the message and the flag, so any other MIL text
          // keeps the previous state.
          if (milStr != null && milStr.equals(PidCommands.VALUE_ON)) {
            activity.persistentPrefs.setDiagnosticsMessage(activity.getString(R.string.trouble_codes_exist));
            activity.troubleCodesExist = true;
          } else if (milStr != null && milStr.equals(PidCommands.VALUE_OFF)) {
            activity.persistentPrefs.setDiagnosticsMessage(activity.getString(R.string.trouble_codes_not_exist));
            activity.troubleCodesExist = false;
          }

          // updateMilAnimation runs before milShown is updated, so it still sees the value from
          // the previous snapshot.
          activity.updateMilAnimation();
          activity.milShown = activity.troubleCodesExist;
          dataValid = true;
        } else {
          activity.hideDiagButton();
        }
      } else if (obdMode == 1) {
        // Status 1 shows the button and status 0 hides it. Any other status leaves it as it is.
        if (activity.obdConnectStatus == 1) {
          activity.showDiagButton();
        } else if (activity.obdConnectStatus == 0) {
          activity.hideDiagButton();
        }
        int speed = 0;
        String carSpeedStr = (String) dataMap.get("Vehicle Speed");
        // A missing or no-data speed leaves speed at 0. showSpeed may still receive that 0.
        if (carSpeedStr != null && !ObdParameter.isNoData(carSpeedStr)) {
          speed = Integer.parseInt(carSpeedStr);
          if (!activity.gpsLocked) {
            activity.setCurrentSpeed(speed);
          }
        }
        // Unlike mode 0, engineer mode here shows the speed in addition to setting the current
        // speed.
        if (activity.preferences.getBoolean("enable_engineer_mode_preference", false)) {
          activity.showSpeed(speed);
        }

        String milStr = (String) dataMap.get("MIL Status");
        if (milStr != null && milStr.equals(PidCommands.VALUE_ON)) {
          activity.persistentPrefs.setDiagnosticsMessage(activity.getString(R.string.trouble_codes_exist));
          activity.troubleCodesExist = true;
        } else if (milStr != null && milStr.equals(PidCommands.VALUE_OFF)) {
          activity.persistentPrefs.setDiagnosticsMessage(activity.getString(R.string.trouble_codes_not_exist));
          activity.troubleCodesExist = false;
        }
        activity.updateMilAnimation();
        activity.milShown = activity.troubleCodesExist;
        dataValid = true;
      }
    } else {
      activity.hideDiagButton();
    }

    // View 3 gets the map without a refresh. View 2 refreshes with dataValid, and every other view
    // uses the eco layout with a fixed true.
    if (activity.currentView == 3) {
      activity.dtcLayout.setDataMap(dataMap);
    } else {
      if (activity.currentView == 2) {
        activity.detailLayout.setDataMap(dataMap);
        activity.detailLayout.refresh(dataValid, obdMode);
      } else {
        activity.ecoLayout.setDataMap(dataMap);
        activity.ecoLayout.refresh(true, obdMode);
      }
    }

  }
}
