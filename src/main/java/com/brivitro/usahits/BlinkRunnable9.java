/*
 * Each run sets the current-time view from the blinkVisible flag and then flips the flag, so the
 * view alternates; it does nothing without the view.
 */
package com.brivitro.usahits;

import android.view.View;

final class BlinkRunnable9 implements Runnable {
	final Radio122213 radio;
	BlinkRunnable9(Radio122213 radio)
	{
		this.radio = radio;
	}
	@Override
	public final void run()
	{
		if (radio.currentTimeView != null) {
			if (radio.blinkVisible)
				radio.currentTimeView.setVisibility(View.VISIBLE);
			else
				radio.currentTimeView.setVisibility(View.INVISIBLE);
			radio.blinkVisible = !radio.blinkVisible;
		}
	}
}
