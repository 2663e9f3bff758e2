/*
 * Scrolls the given ScrollView to x 0 and to the trackInfoScrollY value read when run, not when
 * constructed.
 */
package com.brivitro.usahits;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable {
    final Radio122183 radio;
    final ScrollView scrollView;

    ScrollRunnable(Radio122183 radio, ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    public final void run() {
        this.scrollView.scrollTo(0, this.radio.trackInfoScrollY);
    }
}
