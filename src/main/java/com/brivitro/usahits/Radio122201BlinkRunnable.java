package com.brivitro.usahits;

import android.view.View;

// Toggles the current-time view between visible and invisible on each run,
// making it blink.
final class Radio122201BlinkRunnable implements Runnable {

    final Radio122201 radio;

    Radio122201BlinkRunnable(Radio122201 radio) {
        this.radio = radio;
    }

    /**
     * blinkVisible holds the next visibility of timeCurrentView: true shows it, false hides it, and
     * it flips on every run. A null view leaves the flag as is.
     */
    @Override
    public void run() {
        if (radio.timeCurrentView != null) {
            if (radio.blinkVisible) {
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            radio.blinkVisible = !radio.blinkVisible;
        }
    }
}
