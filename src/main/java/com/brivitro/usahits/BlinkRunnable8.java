package com.brivitro.usahits;

import android.view.View;

final class BlinkRunnable8 implements Runnable {

    final Radio122208 radio;

    BlinkRunnable8(Radio122208 radio) {
        this.radio = radio;
    }

    /**
     * Each run flips hasPendingRefresh, so visibility alternates between runs; nothing flips while
     * timeCurrentView is null.
     */
    @Override
    public final void run() {
        if (radio.timeCurrentView != null) {
            if (radio.hasPendingRefresh) {
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            radio.hasPendingRefresh = !radio.hasPendingRefresh;
        }
    }
}
