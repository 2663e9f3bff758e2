/*
 * Reads trackInfoScrollY at run time, so the offset must be saved on the activity first; the
 * horizontal offset is always set to 0.
 */
package com.brivitro.usahits;

import android.widget.ScrollView;

/**
 * Scrolls Radio122188's track info dialog back to its saved vertical offset.
 */
final class ScrollToDescriptionRunnable implements Runnable
{
	final Radio122188 radio;
	final ScrollView scrollView;

	ScrollToDescriptionRunnable(Radio122188 radio, ScrollView scrollView)
	{
		this.radio = radio;
		this.scrollView = scrollView;
	}

	public final void run()
	{
		scrollView.scrollTo(0, radio.trackInfoScrollY);
	}
}
