/*
 * Cancelling the dialog clears the radio's showingTrackInfo flag.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class DismissFlagListener implements DialogInterface.OnCancelListener {
  final Radio122187 radio;
	
	DismissFlagListener(final Radio122187 radio) {
	  this.radio = radio;
	}
	
	public final void onCancel(DialogInterface dialog) {
	  radio.showingTrackInfo = false;
	}
}
