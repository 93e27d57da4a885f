/*
 * Routes clicks on the player's map and transport buttons to the matching PlayerActivity action by
 * view id. The map buttons cover tracking, route, picture-in-picture and arrange, and the
 * transport buttons cover skip, rewind, play and fast forward. Clicks on views with any other id
 * are ignored.
 */
package com.torvivio.caroo.activity;

import android.view.View;

import com.torvivio.skids.R;

class PlayerControlClickListener implements View.OnClickListener {
  final PlayerActivity activity;

  PlayerControlClickListener(PlayerActivity owner) {
    this.activity = owner;
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.tracking_location:
        activity.centerOnCurrent();
        break;
      case R.id.show_track:
        activity.showFullRoute();
        break;
      case R.id.pip_switch:
        activity.swapViews();
        break;
      case R.id.prev:
        activity.nextVideo();
        break;
      case R.id.rew:
        activity.rewind();
        break;
      case R.id.play:
        activity.togglePlayback();
        break;
      case R.id.ff:
        activity.fastForward();
        break;
      case R.id.next:
        activity.previousVideo();
        break;
      case R.id.pip_toggle:
        activity.arrangeViews();
        break;
    }
  }

}
