/*
 * Each call reads the current visibility and writes its opposite, so no phase is stored and two
 * calls leave the time text as it was; a null view makes the call do nothing.
 */
package com.brivitro.usahits;

import android.view.View;

/**
 * Blink step for Radio122216's ProgressTicker: each run flips the time text between visible and
 * invisible.
 */
final class Radio122216ProgressTickerCallback implements Runnable
{
	final Radio122216 radio;

	Radio122216ProgressTickerCallback(Radio122216 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		if (radio.timeCurrentView != null)
		{
			boolean visible = radio.timeCurrentView.getVisibility() == View.VISIBLE;
			radio.timeCurrentView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
		}
	}
}
