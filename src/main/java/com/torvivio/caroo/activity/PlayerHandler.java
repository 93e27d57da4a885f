/*
 * Handler that applies player display updates sent by message code. The position arrives as
 * milliseconds in arg1, the speed as km/h in arg1, and the date-time and address text in obj.
 */
package com.torvivio.caroo.activity;

import android.os.Handler;
import android.os.Message;

import com.torvivio.lib.file.UnitConverter;

class PlayerHandler extends Handler {
  final PlayerActivity activity;

  static final int UPDATE_POSITION = 1;
  static final int UPDATE_DATETIME = 2;
  static final int UPDATE_SPEED = 3;
  static final int POST_ADDRESS = 4;

  PlayerHandler(PlayerActivity owner) {
    this.activity = owner;
  }

  @Override
  public void handleMessage(Message message) {
    String text;
    switch (message.what) {
      case UPDATE_POSITION: {
        // Milliseconds become mm:ss with minutes unwrapped. For example, 125000 gives 02:05 and
        // 3725000 gives 62:05.
        int time = message.arg1 / 1000;
        int min = time / 60;
        int sec = time % 60;
        String position;

        position = String.format("%02d:%02d", min, sec);
        activity.currentPosView.setText(position);
        break;
      }
      case UPDATE_DATETIME:
        text = (String) message.obj;
        activity.timeDateView.setText(text);
        break;
      case UPDATE_SPEED:
        int kmh = message.arg1;
        // A negative speed means unknown and shows as dashes.
        if (kmh >= 0) {
          if (activity.usUnits || activity.imperialUnits) {
            // Either US or imperial units switch the display to miles, truncated by the int cast.
            kmh = (int) UnitConverter.kilometersToMiles(kmh);
          }
          activity.speedView.setText(String.valueOf(kmh));
        } else {
          activity.speedView.setText("--");
        }
        break;
      case POST_ADDRESS:
        text = (String) message.obj;
        activity.addressView.setText(text);
      default:
        break;
    }
  }

}
