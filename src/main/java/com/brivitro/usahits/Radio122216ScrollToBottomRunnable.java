/*
 * Reads trackInfoScrollY only at the moment it runs, so the offset must already be saved on the
 * activity; the horizontal offset is always set to 0.
 */
package com.brivitro.usahits;

import android.widget.ScrollView;

/**
 * Restores the saved scroll offset of Radio122216's track info dialog once its text is laid out.
 */
final class Radio122216ScrollToBottomRunnable implements Runnable
{
	final Radio122216 radio;
	final ScrollView scrollView;

	Radio122216ScrollToBottomRunnable(Radio122216 radio, ScrollView scrollView)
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
