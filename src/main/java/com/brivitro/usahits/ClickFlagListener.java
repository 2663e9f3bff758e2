/*
 * Clicking a dialog button clears the radio's showingTrackInfo flag.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class ClickFlagListener implements DialogInterface.OnClickListener {
  final Radio122187 radio;
	
	ClickFlagListener(final Radio122187 radio) {
	  this.radio = radio;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
	  radio.showingTrackInfo = false;
	}
}
