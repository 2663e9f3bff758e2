package com.brivitro.usahits;

import android.view.View;

final class BlinkRunnable8 implements Runnable {

    final Radio122208 radio;

    BlinkRunnable8(Radio122208 radio) {
        this.radio = radio;
    }

    /**
     * Each run flips blinkVisible, so visibility alternates between runs; nothing flips while
     * timeCurrentView is null.
     */
    @Override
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
