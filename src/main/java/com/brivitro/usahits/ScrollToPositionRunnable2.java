/*
 * Scrolls a ScrollView back to the vertical offset saved in Radio122201's trackInfoScrollY, with
 * the horizontal offset kept at 0.
 */
package com.brivitro.usahits;

import android.widget.ScrollView;

final class ScrollToPositionRunnable2 implements Runnable {
	final Radio122201 radio;
	final ScrollView scrollView;

	ScrollToPositionRunnable2(Radio122201 r, ScrollView s) {
		radio = r;
		scrollView = s;
	}

	public final void run() {
		// Scroll back to previous position
		scrollView.scrollTo(0, radio.trackInfoScrollY);
	}
}
