package com.brivitro.usahits;

import android.view.View;

final class Radio122192BlinkRunnable implements Runnable {
    final Radio122192 radio;

    Radio122192BlinkRunnable(Radio122192 radio) { this.radio = radio; }

    /**
     * Each run flips the time view's visibility, so repeated posting makes it blink;
     * blinkVisible serves as the toggle.
     */
    public final void run() {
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
