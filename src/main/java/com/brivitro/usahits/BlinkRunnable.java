package com.brivitro.usahits;

import android.view.View;

final class BlinkRunnable implements Runnable {
    final Radio122184 radio;

    BlinkRunnable(Radio122184 radio) {
        this.radio = radio;
    }

    /**
     * Each run flips timeView between visible and invisible, and blinkVisible holds which state
     * comes next. Nothing happens while timeView is null.
     */
    public final void run() {
        if (this.radio.timeView != null) {
            if (this.radio.blinkVisible) {
                this.radio.timeView.setVisibility(View.VISIBLE);
            } else {
                this.radio.timeView.setVisibility(View.INVISIBLE);
            }
            this.radio.blinkVisible = !this.radio.blinkVisible;
        }
    }
}
