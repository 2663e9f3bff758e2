package com.brivitro.usahits;

import android.widget.ScrollView;

// Restores the saved scroll position of the track info view
final class Radio122199ScrollRunnable implements Runnable {
    
    final Radio122199 radio;
    final ScrollView scrollView;
    
    Radio122199ScrollRunnable(Radio122199 activity, final ScrollView sView) {
        radio = activity;
        scrollView = sView;
    }
    
    @Override
    public final void run() {
        // Only the vertical offset is restored; x is always reset to 0.
        scrollView.scrollTo(0,radio.trackInfoScrollY);
    }
}
