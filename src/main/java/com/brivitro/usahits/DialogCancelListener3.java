/*
 * Clears the activity's showingTrackInfo flag when the attached dialog is cancelled; the dialog
 * argument is ignored and no other state changes.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

@SuppressWarnings("synthetic-access")
final class DialogCancelListener3 implements DialogInterface.OnCancelListener {
	final Radio122209 radio;
	/**
	 * @param radio The activity.
	 */
	DialogCancelListener3( Radio122209 radio ) {
		this.radio = radio;
	}
	
	// OnCancelListener interface
	public final void onCancel( DialogInterface dialog ) {
		this.radio.showingTrackInfo = false;
	}
}
