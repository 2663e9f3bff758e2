/*
 * Removes dialog 3, then shows a long toast with the unable_to_get_track_info string, using the
 * activity as the toast's context.
 */
package com.brivitro.usahits;

import android.widget.Toast;

final class TrackInfoErrorToast2 implements Runnable {
	final Radio122210 radio;
	/**
	 * @param radio The activity.
	 */
	TrackInfoErrorToast2( Radio122210 radio ) {
		this.radio = radio;
	}
	
	public final void run() {
		this.radio.removeDialog( 3 );
		Toast.makeText( this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
