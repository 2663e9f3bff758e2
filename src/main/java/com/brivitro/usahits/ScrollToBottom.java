/*
 * Scrolls the info dialog's scroll view to the stored trackInfoScrollY offset, with x fixed at 0.
 */
package com.brivitro.usahits;

import android.widget.ScrollView;

final class ScrollToBottom implements Runnable
{
    final Radio122197 radio;
    final ScrollView scrollView;
    
    ScrollToBottom(final Radio122197 radio, final ScrollView scrollView) {
        super();
        this.radio = radio;
        this.scrollView = scrollView;
    }
    
    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.radio.trackInfoScrollY);
    }
}
