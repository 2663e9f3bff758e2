/*
 * Each run sets the radio's timeCurrent view visible or invisible from blinkVisible and then flips
 * the flag, so repeated posts make the time blink; it does nothing while the view is null.
 */
package com.brivitro.usahits;

import android.view.View;

final class BlinkRunnableAlt implements Runnable {
  final Radio122188 radio;
  
  BlinkRunnableAlt(final Radio122188 radio) {
    this.radio = radio;
  }
  
  public final void run() {
    if (radio.timeCurrent != null) {
      if (radio.blinkVisible) {
        radio.timeCurrent.setVisibility(View.VISIBLE);
      } else {
        radio.timeCurrent.setVisibility(View.INVISIBLE);
      }
      radio.blinkVisible = radio.blinkVisible ? false : true;
    }
  }
}
