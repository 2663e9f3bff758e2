package com.brivitro.usahits;

import android.widget.ScrollView;

/**
 * Task to scroll the ScrollView to the desired position.
 */
@SuppressWarnings("synthetic-access")
final class ScrollToPositionTask4 implements Runnable {
	final Radio122209 radio;
	final ScrollView view;
	/**
	 * @param radio The activity.
	 * @param view The view to scroll.
	 */
	ScrollToPositionTask4( Radio122209 radio, ScrollView view ) {
		this.radio = radio;
		this.view = view;
	}
	
	/**
	 * Reads infoScrollY when run, not when created, so the latest value is used. The x offset is
	 * always 0.
	 */
	public final void run() {
		this.view.scrollTo( 0, this.radio.trackInfoScrollY );
	}
}
