/*
 * When the dialog is cancelled, this listener cancels a running infoTask with interruption
 * allowed, clears the pending item and the task, then removes dialog 3; if infoTask is null it
 * does nothing.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

@SuppressWarnings("synthetic-access")
final class LoadCancelListener implements DialogInterface.OnCancelListener {
	final Radio122209 radio;
	/**
	 * @param radio The activity.
	 */
	LoadCancelListener( Radio122209 radio ) {
		this.radio = radio;
	}
	
	public final void onCancel( DialogInterface dialog ) {
		if ( this.radio.infoTask != null ) {
			this.radio.infoTask.cancel( true );
			Radio122209.clearPendingItem( this.radio );
			Radio122209.clearInfoTask( this.radio );
			this.radio.removeDialog( 3 );
		}
	}
}
