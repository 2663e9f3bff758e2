/*
 * Scrolls the ScrollView to the Radio122202 activity's trackInfoScrollY when run, keeping the
 * horizontal offset at 0.
 */
package com.brivitro.usahits;

import android.widget.ScrollView;

final class ScrollToPositionTask2 implements Runnable {
    final Radio122202 activity;
    final ScrollView scrollView;

    ScrollToPositionTask2(Radio122202 activity, ScrollView scrollview) {
        this.activity = activity;
        scrollView =scrollview;
    }

    public void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
