package com.brivitro.usahits;

import android.view.View;

// Toggles the time view between visible and invisible on each run, making it blink.
final class Radio122200BlinkRunnable implements Runnable {

    final Radio122200 radio;

    Radio122200BlinkRunnable(Radio122200 radio) {
        this.radio = radio;
    }

    /**
     * blinkVisible holds the next visibility: true shows the view, false hides it, and it flips
     * on every run. A null view leaves the flag as is.
     */
    @Override
    public void run() {
        if (radio.timeView != null) {
            if (radio.blinkVisible) {
                radio.timeView.setVisibility(View.VISIBLE);
            } else {
                radio.timeView.setVisibility(View.INVISIBLE);
            }
            radio.blinkVisible = !radio.blinkVisible;
        }
    }
}
