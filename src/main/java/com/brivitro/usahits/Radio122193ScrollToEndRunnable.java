/*
 * Scrolls the given view to trackInfoScrollY as read when run, not when constructed, always
 * keeping the horizontal offset at 0.
 */
package com.brivitro.usahits;

import android.widget.ScrollView;

/**
 * Scrolls Radio122193's track info dialog back to its saved vertical offset.
 */
final class Radio122193ScrollToEndRunnable implements Runnable
{
	final Radio122193 radio;
	final ScrollView scrollView;

	Radio122193ScrollToEndRunnable(Radio122193 radio, ScrollView scrollView)
	{
		this.radio = radio;
		this.scrollView = scrollView;
	}

	@Override
	public void run()
	{
		scrollView.scrollTo(0, radio.trackInfoScrollY);
	}
}
