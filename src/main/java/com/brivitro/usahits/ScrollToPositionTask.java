/*
 * Scrolls the given ScrollView to the activity's stored trackInfoScrollY, with the horizontal
 * offset held at 0.
 */
package com.brivitro.usahits;

import android.widget.ScrollView;

class ScrollToPositionTask implements Runnable {
    final Radio122190 radio;
    final ScrollView scrollView;

    ScrollToPositionTask(Radio122190 host, ScrollView scroll) {
        this.radio = host;
        this.scrollView = scroll;
    }

    @Override
    public void run() {
        this.scrollView.scrollTo(0, this.radio.trackInfoScrollY);
    }
}
