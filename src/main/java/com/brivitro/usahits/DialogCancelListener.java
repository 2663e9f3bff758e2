/*
 * Clears Radio122201's showingTrackInfo flag when the dialog it listens to is cancelled.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
	final Radio122201 radio;

	DialogCancelListener(Radio122201 r) {
		radio = r;
	}

	public final void onCancel(DialogInterface dialog) {
		// Track it
		radio.showingTrackInfo = false;
	}
}
