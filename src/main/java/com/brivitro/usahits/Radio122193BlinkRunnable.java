package com.brivitro.usahits;

import android.view.View;

final class Radio122193BlinkRunnable implements Runnable {
    final Radio122193 radio;

    Radio122193BlinkRunnable(Radio122193 radio) { this.radio = radio; }

    /**
     * Each run flips the time view's visibility, so repeated posting makes it blink;
     * blinkVisible serves as the toggle.
     */
    public final void run() {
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
