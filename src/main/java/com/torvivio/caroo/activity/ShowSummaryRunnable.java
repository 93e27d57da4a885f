/*
 * Builds a multi-line trip summary from stored GPS and OBD totals and puts it in the info text.
 * This happens only once some OBD data has arrived.
 */
package com.torvivio.caroo.activity;

class ShowSummaryRunnable implements Runnable {
  final MainFuncActivity activity;
  private int value;


  public ShowSummaryRunnable(MainFuncActivity owner, int value) {
    this.activity = owner;
    this.value = value;
  }

  private void showSummary() {
	  final String STR_NEW_LINE = "\n";
    
    String str = "";
    String strSummary = "=== Summary ===" + STR_NEW_LINE;    
    // Total time is stored in milliseconds and shown as whole seconds, for example 90500 gives 91
    // sec after rounding.
    str = String.format("주행 시간 %.0f sec", activity.persistentPrefs.getGpsTotalTime() / 1000.0f);
    strSummary += str + STR_NEW_LINE;
    // Distance divided by 1000 gives kilometres, for example 12345 shows as 12.3 km.
    str = String.format("주행 거리 %.1f km", activity.persistentPrefs.getGpsTotalDistance() / 1000.0f);
    strSummary += str + STR_NEW_LINE;
    // Speed times 3.6 gives km/h, for example a stored 10 shows as 36 km/h.
    str = String.format("평균 속도 %.0f km/h", activity.persistentPrefs.getGpsAverageSpeed() * 3600f / 1000.0f);
    strSummary += str + STR_NEW_LINE;
    str = String.format("최고 속도 %.0f km/h", activity.persistentPrefs.getGpsMaxSpeed() * 3600f / 1000.0f);
    strSummary += str + STR_NEW_LINE;
    // Fuel is divided by 1000 to show litres with one decimal.
    str = String.format("연료 소모량 %.1f L", activity.persistentPrefs.getObdTotalFuel() / 1000.0f);
    strSummary += str + STR_NEW_LINE;
    str = String.format("평균 연비 %.1f km/L", activity.persistentPrefs.getAverageFuelEconomy());
    strSummary += str + STR_NEW_LINE;
    // The diagnostics message is the one the OBD updater saves after reading the MIL status.
    str = activity.persistentPrefs.getDiagnosticsMessage();
    strSummary += str + STR_NEW_LINE;
    activity.mafInfoText.setText(strSummary);
  }

  @Override
  public void run() {
    if (activity.obdData != null) {
      showSummary();
    }
  }

}
