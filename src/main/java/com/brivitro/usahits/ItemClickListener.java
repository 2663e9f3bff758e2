/*
 * Clears Radio122202's showingTrackInfo flag when any button of the dialog is clicked, whichever
 * it is.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class ItemClickListener implements DialogInterface.OnClickListener {
	final Radio122202 radio;

	ItemClickListener(Radio122202 r) {
		radio = r;
	}

	public final void onClick(DialogInterface dialog, int which) {
		// Track it
		radio.showingTrackInfo = false;
	}
}
