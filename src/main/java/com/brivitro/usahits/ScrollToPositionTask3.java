/*
 * Scrolls a ScrollView to Radio122207's saved vertical offset when run.
 */
package com.brivitro.usahits;

import android.widget.ScrollView;

final class ScrollToPositionTask3 implements Runnable {

    final Radio122207 radio;
    final ScrollView scrollView;

    ScrollToPositionTask3(Radio122207 radio, ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        // The offset is read at run time, so a value saved after construction is still used.
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }

}
