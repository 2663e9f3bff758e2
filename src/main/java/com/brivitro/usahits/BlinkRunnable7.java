/*
 * Makes the activity's time view blink: each run shows or hides it according to the shared
 * blinkVisible flag, then flips that flag so the next run does the opposite.
 */
package com.brivitro.usahits;

import android.view.View;

final class BlinkRunnable7
  implements Runnable {

  final Radio122206 activity;

  @Override
  public final void run() {
    if(activity.timeView != null) {
      if(activity.blinkVisible) {
        activity.timeView.setVisibility(View.VISIBLE);
      } else {
        activity.timeView.setVisibility(View.INVISIBLE);
      }
      activity.blinkVisible = !activity.blinkVisible;
    }
  }

  BlinkRunnable7(Radio122206 Radio122206) {
    activity = Radio122206;
  }
}
