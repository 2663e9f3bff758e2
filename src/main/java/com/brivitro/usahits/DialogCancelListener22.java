/*
 * Clears the activity's showingTrackInfo flag when the attached dialog is cancelled; the dialog
 * argument is ignored and no other state changes.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

@SuppressWarnings("synthetic-access")
final class DialogCancelListener22 implements DialogInterface.OnCancelListener {
	final Radio122210 radio;
	/**
	 * @param radio The activity.
	 */
	DialogCancelListener22( Radio122210 radio ) {
		this.radio = radio;
	}
	
	// OnCancelListener interface
	public final void onCancel( DialogInterface dialog ) {
		this.radio.showingTrackInfo = false;
	}
}
