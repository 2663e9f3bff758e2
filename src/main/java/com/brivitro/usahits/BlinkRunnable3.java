/*
 * Toggles the current-time view between visible and invisible on each run, giving a blink when
 * posted repeatedly; it does nothing while that view is null.
 */
package com.brivitro.usahits;

import android.view.View;

final class BlinkRunnable3
  implements Runnable
{
  final Radio122186 radio;

  BlinkRunnable3(Radio122186 paramRadio122186)
  {
    this.radio = paramRadio122186;
  }

  @Override
  public final void run()
  {
    if (this.radio.timeCurrentView != null)
    {
      if (this.radio.blinkVisible)
        this.radio.timeCurrentView.setVisibility(View.VISIBLE);
      else
        this.radio.timeCurrentView.setVisibility(View.INVISIBLE);
      // Flipped after use, so it holds the visibility for the next run.
      this.radio.blinkVisible = !this.radio.blinkVisible;
    }
  }
}
