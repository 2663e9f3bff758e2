/*
 * Scrolls the given ScrollView vertically to the radio's trackInfoScrollY. The value is read when
 * the task runs, not when it is created.
 */
package com.brivitro.usahits;

import android.widget.ScrollView;

final class ScrollToPositionTask204 implements Runnable {
    final Radio122204 radio;
    final ScrollView view;

    ScrollToPositionTask204(Radio122204 radio, ScrollView view) {
        this.radio = radio;
        this.view = view;
    }
    @Override
    public final void run() {
        this.view.scrollTo(0, this.radio.trackInfoScrollY);
    }
}
