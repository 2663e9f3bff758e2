package com.brivitro.usahits;

final class BlinkRunnable7
  implements Runnable {

  final Radio122206 activity;

  /**
   * Successive runs alternate timeView between VISIBLE and INVISIBLE; INVISIBLE keeps its layout
   * space.
   */
  @Override
  public final void run() {
    if(activity.timeView != null) {
      if(activity.blinkVisible) {
        activity.timeView.setVisibility(0);
      } else {
        activity.timeView.setVisibility(4);
      }
      activity.blinkVisible = !activity.blinkVisible;
    }
  }

  BlinkRunnable7(Radio122206 Radio122206) {
    activity = Radio122206;
  }
}
