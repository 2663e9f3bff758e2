/*
 * Restores the track-info ScrollView to vertical offset trackInfoScrollY at x 0, reading the
 * offset when run rather than when built.
 */
package com.brivitro.usahits;

import android.widget.ScrollView;

final class ScrollToPositionRunnable5 implements Runnable {
	final Radio122212 radio;
	final ScrollView scrollView;
	ScrollToPositionRunnable5(Radio122212 radio, ScrollView scrollView)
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
