/*
 * Scrolls the given ScrollView to x 0 and the activity's trackInfoScrollY, read at run time rather
 * than at construction.
 */
package com.brivitro.usahits;

import android.widget.ScrollView;

final class ScrollToPositionRunnableB implements Runnable {
	final Radio122213 radio;
	final ScrollView scrollView;
	ScrollToPositionRunnableB(Radio122213 radio, ScrollView scrollView)
	{
		this.radio = radio;
		this.scrollView = scrollView;
	}
	@Override
	public final void run()
	{
		scrollView.scrollTo(0, radio.trackInfoScrollY);
	}
}
