/*
 * Alternates the time text on each tick: with blinkVisible starting false, the ticks hide it, show
 * it, then hide it again. A null view skips both steps, so the phase does not advance.
 */
package com.brivitro.usahits;

import android.view.View;

/**
 * Blink step for Radio122183's ProgressTicker: each run flips the time text between visible and
 * invisible, with blinkVisible as the blink phase.
 */
final class ProgressTickerListener implements Runnable
{
	final Radio122183 radio;

	ProgressTickerListener(Radio122183 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		if (radio.timeCurrentView != null)
		{
			radio.timeCurrentView.setVisibility(radio.blinkVisible ? View.VISIBLE : View.INVISIBLE);
			radio.blinkVisible = !radio.blinkVisible;
		}
	}
}
