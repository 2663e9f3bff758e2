package com.brivitro.usahits;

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
        activity.currentTimeView.setVisibility(0);
      } else {
        activity.currentTimeView.setVisibility(4);
      }
      activity.blinkVisible = !activity.blinkVisible;
    }
  }

  BlinkRunnableAlt3(Radio122207 Radio122207) {
    activity = Radio122207;
  }
}
