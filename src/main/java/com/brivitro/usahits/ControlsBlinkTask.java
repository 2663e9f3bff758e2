package com.brivitro.usahits;

import android.view.View;

/**
 * A task to blink a view by toggling its visibility.
 */
@SuppressWarnings("synthetic-access")
final class ControlsBlinkTask implements Runnable {
	final Radio122209 radio;
	/**
	 * @param radio The activity.
	 */
	ControlsBlinkTask( Radio122209 radio ) {
		this.radio = radio;
	}
	
	/**
	 * Each run shows or hides the view by showBlinkView and then flips the flag, so successive
	 * runs alternate. Does nothing while timeCurrent is null.
	 */
	public final void run() {
		if ( this.radio.timeCurrent != null ) {
			if ( this.radio.showBlinkView ) {
				this.radio.timeCurrent.setVisibility( View.VISIBLE );
			} else {
				this.radio.timeCurrent.setVisibility( View.INVISIBLE );
			}
			this.radio.showBlinkView = !this.radio.showBlinkView;
		}
	}
}
