/*
 * Applies the saved vertical offset to the track-info ScrollView.
 */
package com.brivitro.usahits;

import android.widget.ScrollView;

// Scrolls the track-info ScrollView to the saved vertical offset.
final class Radio122200ScrollRunnable implements Runnable {

    final Radio122200 radio;
    final ScrollView scrollView;

    Radio122200ScrollRunnable(Radio122200 radio, ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        // trackInfoScrollY is read when run() executes, not at construction, so the latest saved
        // value is used; x is always 0.
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
