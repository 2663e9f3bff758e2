/*
 * Scrolls the given view to the radio's saved trackInfoScrollY, at horizontal offset zero.
 */
package com.brivitro.usahits;

import android.widget.ScrollView;

final class ScrollRunnable3 implements Runnable {
	final Radio122187 radio;
	final ScrollView scrollView;
	
	ScrollRunnable3(final Radio122187 radio, final ScrollView scrollView) {
	  this.radio = radio;
	  this.scrollView = scrollView;
	}
	
	public final void run() {
		scrollView.scrollTo(0, radio.trackInfoScrollY);
	}
}
