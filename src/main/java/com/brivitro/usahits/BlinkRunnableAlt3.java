package com.brivitro.usahits;

import android.view.View;

final class BlinkRunnableAlt3
  implements Runnable {

  final Radio122207 activity;

  /**
   * Successive runs alternate currentTimeView between VISIBLE and INVISIBLE, driven by
   * blinkVisible; INVISIBLE keeps layout space.
   */
  @Override
  public final void run() {
    if(activity.currentTimeView != null) {
      if(activity.blinkVisible) {
        activity.currentTimeView.setVisibility(View.VISIBLE);
      } else {
        activity.currentTimeView.setVisibility(View.INVISIBLE);
      }
      activity.blinkVisible = !activity.blinkVisible;
    }
  }

  BlinkRunnableAlt3(Radio122207 Radio122207) {
    activity = Radio122207;
  }
}
