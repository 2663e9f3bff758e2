/*
 * Scrolls the given ScrollView to the activity's saved trackInfoScrollY, with x always 0. The
 * value is read when run, not when built.
 */
package com.brivitro.usahits;

import android.widget.ScrollView;

final class ScrollToPositionRunnable3 implements Runnable {
    final Radio122203 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable3(Radio122203 activity, ScrollView scrollview) {
        this.activity = activity;
        scrollView =scrollview;
    }

    public void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
