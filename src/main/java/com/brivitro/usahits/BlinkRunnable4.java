/*
 * Each run sets the radio's timeCurrentView visible or invisible from blinkVisible and then flips
 * the flag, so repeated posts make the time blink; it does nothing while the view is null.
 */
package com.brivitro.usahits;

import android.view.View;

final class BlinkRunnable4 implements Runnable {
  final Radio122187 radio;
  
  BlinkRunnable4(final Radio122187 radio) {
    this.radio = radio;
  }
  
  public final void run() {
    if (radio.timeCurrentView != null) {
      if (radio.blinkVisible) {
        radio.timeCurrentView.setVisibility(View.VISIBLE);
      } else {
        radio.timeCurrentView.setVisibility(View.INVISIBLE);
      }
      radio.blinkVisible = radio.blinkVisible ? false : true;
    }
  }
}
