/*
 * Clears the activity's showingTrackInfo flag when any button of the attached dialog is clicked;
 * which is ignored, so every button acts alike.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

@SuppressWarnings("synthetic-access")
final class DialogClickListener3 implements DialogInterface.OnClickListener {
	final Radio122209 radio;
	/**
	 * @param radio The activity.
	 */
	DialogClickListener3( Radio122209 radio ) {
		this.radio = radio;
	}
	
	// DialogInterface.OnClickListener interface
	public final void onClick( DialogInterface dialog, int which ) {
		this.radio.showingTrackInfo = false;
	}
}
