package com.brivitro.usahits;

import android.widget.ScrollView;

final class ScrollToBottomRunnable122196 implements Runnable {
    final Radio122196 radio;
    final ScrollView scrollView;
    
    ScrollToBottomRunnable122196(final Radio122196 radio, final ScrollView scrollView) {
        super();
        this.radio = radio;
        this.scrollView = scrollView;
    }
    
    @Override
    public final void run() {
        // Scrolls to the stored offset partialScrollY, not the end of the content. x stays at 0.
        this.scrollView.scrollTo(0, this.radio.partialScrollY);
    }
}
