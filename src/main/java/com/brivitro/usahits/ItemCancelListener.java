/*
 * Clears Radio122202's showingTrackInfo flag when the dialog it listens to is cancelled.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class ItemCancelListener implements DialogInterface.OnCancelListener {
	final Radio122202 radio;

	ItemCancelListener(Radio122202 r) {
		radio = r;
	}

	public final void onCancel(DialogInterface dialog) {
		// Track it
		radio.showingTrackInfo = false;
	}
}
