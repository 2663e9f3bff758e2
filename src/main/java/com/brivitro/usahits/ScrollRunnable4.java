/*
 * Scrolls the given scroll view to the activity's scrollY, with x at 0. scrollY is read when the
 * runnable runs, not when it is built.
 */
package com.brivitro.usahits;

import android.widget.ScrollView;

final class ScrollRunnable4
        implements Runnable {

    final Radio122206 activity;
    final ScrollView scrollView;

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.scrollY);
    }

    ScrollRunnable4(Radio122206 radio122206, ScrollView scrollview) {
        activity = radio122206;
        scrollView = scrollview;
    }
}
