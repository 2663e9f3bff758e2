/*
 * Clears Radio122183's showingTrackInfo flag when the track info dialog is cancelled, such as by
 * the back key.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

/** Cancelling Radio122183's track info dialog: the dialog no longer counts as showing. */
final class TrackInfoCancelListener implements DialogInterface.OnCancelListener
{
	final Radio122183 radio;

	TrackInfoCancelListener(Radio122183 radio)
	{
		this.radio = radio;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		radio.showingTrackInfo = false;
	}
}
