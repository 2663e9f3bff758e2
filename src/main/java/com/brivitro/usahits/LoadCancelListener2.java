/*
 * When the dialog is cancelled, this listener cancels a running trackInfoTask with interruption
 * allowed, clears the pending track item, resets loading, then removes dialog 3; if trackInfoTask
 * is null it does nothing.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

@SuppressWarnings("synthetic-access")
final class LoadCancelListener2 implements DialogInterface.OnCancelListener {
	final Radio122210 radio;
	/**
	 * @param radio The activity.
	 */
	LoadCancelListener2( Radio122210 radio ) {
		this.radio = radio;
	}
	
	public final void onCancel( DialogInterface dialog ) {
		if ( this.radio.trackInfoTask != null ) {
			this.radio.trackInfoTask.cancel( true );
			Radio122210.clearPendingTrackItem( this.radio );
			Radio122210.resetLoading( this.radio );
			this.radio.removeDialog( 3 );
		}
	}
}
