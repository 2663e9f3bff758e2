/*
 * Scrolls the ScrollView to x 0 and trackInfoScrollY, reading that field when run, not when
 * constructed.
 */
package com.brivitro.usahits;

import android.widget.ScrollView;

final class Radio122192ScrollRunnable implements Runnable {
    final Radio122192 radio;
    final ScrollView sv;

    Radio122192ScrollRunnable(Radio122192 radio, ScrollView sv) {
        this.radio = radio; this.sv = sv;
    }

    public final void run() { sv.scrollTo(0, radio.trackInfoScrollY); }
}
