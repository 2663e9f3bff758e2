package com.brivitro.usahits;

import android.view.View;

/**
 * Blinks the current-time view. blinkVisible doubles as the blink phase.
 */
class IndicatorBlinkTask implements Runnable {
    final Radio122190 radio;

    IndicatorBlinkTask(Radio122190 host) {
        this.radio = host;
    }

    // Toggles the time view on each run so that it blinks.
    @Override
    public void run() {
        boolean z = false;
        if (this.radio.timeCurrentView != null) {
            // When true the view is shown, then the flag flips, so the next run hides it. A null
            // view leaves the flag untouched, and the task never reposts itself.
            if (this.radio.blinkVisible) {
                this.radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                this.radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            Radio122190 radio122190 = this.radio;
            if (!this.radio.blinkVisible) {
                z = true;
            }
            radio122190.blinkVisible = z;
        }
    }
}
