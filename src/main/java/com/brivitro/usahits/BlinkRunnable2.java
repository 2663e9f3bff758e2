package com.brivitro.usahits;

import android.view.View;

final class BlinkRunnable2 implements Runnable {
    final Radio122185 radio;

    BlinkRunnable2(Radio122185 radio) {
        this.radio = radio;
    }

    /**
     * Each run flips currentTimeView between visible and invisible, and blinkVisible holds which
     * state comes next. Nothing happens while currentTimeView is null.
     */
    public final void run() {
        if (this.radio.currentTimeView != null) {
            if (this.radio.blinkVisible) {
                this.radio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.radio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            this.radio.blinkVisible = !this.radio.blinkVisible;
        }
    }
}
