/*
 * Scrolls the given ScrollView back to the saved vertical offset trackInfoScrollY, keeping x at 0.
 */
package com.brivitro.usahits;

import android.widget.ScrollView;

final class ScrollToPositionRunnable4 implements Runnable {
    final Radio122211 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable4(Radio122211 radio, ScrollView scrollView) {
        this.activity = radio;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        // The offset is read when the runnable runs, not when it is built.
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
