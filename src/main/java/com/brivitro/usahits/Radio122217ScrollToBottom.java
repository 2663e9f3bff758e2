/*
 * Reads infoScrollY only when it runs, so the value must be saved before then; the horizontal
 * offset is always set to 0.
 */
package com.brivitro.usahits;

import android.widget.ScrollView;

/**
 * Restores the saved scroll offset of Radio122217's track info dialog once its text is laid out.
 */
final class Radio122217ScrollToBottom implements Runnable
{
	final Radio122217 radio;
	final ScrollView scrollView;

	Radio122217ScrollToBottom(Radio122217 radio, ScrollView scrollView)
	{
		this.radio = radio;
		this.scrollView = scrollView;
	}

	@Override
	public final void run()
	{
		scrollView.scrollTo(0, radio.infoScrollY);
	}
}
