package com.brivitro.usahits;

import android.view.View;

/**
 * Blinks the current-time view. blinkVisible doubles as the blink phase.
 */
class IndicatorBlinkTaskAlt implements Runnable {
    final Radio122191 radio;

    IndicatorBlinkTaskAlt(Radio122191 host) {
        this.radio = host;
    }

    // Toggles the time view on each run so that it blinks.
    @Override
    public void run() {
        boolean z = false;
        if (this.radio.currentTimeView != null) {
            // When true the view is shown, then the flag flips, so the next run hides it. A null
            // view leaves the flag untouched, and the task never reposts itself.
            if (this.radio.blinkVisible) {
                this.radio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.radio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            Radio122191 radio122191 = this.radio;
            if (!this.radio.blinkVisible) {
                z = true;
            }
            radio122191.blinkVisible = z;
        }
    }
}
