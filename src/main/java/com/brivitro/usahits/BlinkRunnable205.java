package com.brivitro.usahits;

import android.view.View;

final class BlinkRunnable205 implements Runnable {
    final Radio122205 radio;

    BlinkRunnable205(Radio122205 radio) {
        this.radio = radio;
    }
    @Override
    public final void run() {
        if (this.radio.timeCurrentView != null) {
            // Each run flips visibility once, with blinkVisible used as the blink phase. It
            // does not repost itself.
            if (this.radio.blinkVisible) {
                this.radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                this.radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            this.radio.blinkVisible = !this.radio.blinkVisible;
        }
    }
}
