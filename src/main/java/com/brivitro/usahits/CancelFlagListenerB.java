/*
 * Cancelling the dialog clears the activity's showingTrackInfo flag, so the track info no longer
 * counts as shown.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class CancelFlagListenerB implements DialogInterface.OnCancelListener {
	final Radio122213 radio;
	CancelFlagListenerB(Radio122213 radio)
	{
		this.radio = radio;
	}
	@Override
	public final void onCancel(DialogInterface what)
	{
		radio.showingTrackInfo = false;
	}
}
