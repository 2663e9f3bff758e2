/*
 * Scrolls the ScrollView to x 0 and the activity's trackInfoScrollY, read when run rather than
 * when constructed.
 */
package com.brivitro.usahits;

import android.widget.ScrollView;

final class Radio122191ScrollRunnable implements Runnable {
    final Radio122191 radio;
    final ScrollView sv;

    Radio122191ScrollRunnable(Radio122191 radio, ScrollView sv) {
        this.radio = radio; this.sv = sv;
    }

    public final void run() { sv.scrollTo(0, radio.trackInfoScrollY); }
}
