/*
 * The phase lives in blinkVisible, not in the view: each run applies the flag and then flips it,
 * so the view follows the flag even if something else changed its visibility.
 */
package com.brivitro.usahits;

import android.view.View;

/**
 * Blink step for Radio122217's ProgressTicker: each run flips the time text between visible and
 * invisible, with autoPlay as the blink phase.
 */
final class Radio122217IndicatorCallback implements Runnable
{
	final Radio122217 radio;

	Radio122217IndicatorCallback(Radio122217 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		if (radio.timeView != null)
		{
			radio.timeView.setVisibility(radio.blinkVisible ? View.VISIBLE : View.INVISIBLE);
			radio.blinkVisible = !radio.blinkVisible;
		}
	}
}
