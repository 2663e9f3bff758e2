package com.brivitro.usahits;

import android.view.View;

final class BlinkRunnable6 implements Runnable {
	final Radio122202 radio;

	BlinkRunnable6(Radio122202 r) {
		radio = r;
	}

	/**
	 * Each run flips timeCurrentView between visible and invisible, then inverts blinkVisible.
	 * Nothing happens while the view is null.
	 */
	public final void run() {
		if (radio.timeCurrentView != null) {
			if (radio.blinkVisible) {
				radio.timeCurrentView.setVisibility(View.VISIBLE);
			}
			else {
				radio.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			
			radio.blinkVisible = !radio.blinkVisible;
		}
	}
}
