/*
 * Clears Radio122201's showingTrackInfo flag when any button of the dialog is clicked, whichever
 * it is.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class DialogClickListener2 implements DialogInterface.OnClickListener {
	final Radio122201 radio;

	DialogClickListener2(Radio122201 r) {
		radio = r;
	}

	public final void onClick(DialogInterface dialog, int which) {
		// Track it
		radio.showingTrackInfo = false;
	}
}
