/*
 * Scrolls a ScrollView back to the radio's saved vertical offset.
 */
package com.brivitro.usahits;

import android.widget.ScrollView;

final class PlaybackScrollTask implements Runnable {

    final Radio122208 radio;
    final ScrollView scrollView;

    PlaybackScrollTask(Radio122208 radio, ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        // Reads trackInfoScrollY when run, not when constructed, so the latest saved offset is
        // used.
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }

}
