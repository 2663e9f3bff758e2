/*
 * Scrolls the given view to x 0 and the activity's saved trackInfoScrollY, read when run rather
 * than when constructed.
 */
package com.brivitro.usahits;

import android.widget.ScrollView;

final class ScrollToRunnable implements Runnable {
    final Radio122195 radio;

    final ScrollView scrollView;

    ScrollToRunnable(final Radio122195 radio, final ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.radio.trackInfoScrollY);
    }
}
