/*
 * Resets showingTrackInfo and nothing else, leaving the trackInfo text fields with their last
 * values.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

/** Cancelling Radio122217's track info dialog: the dialog no longer counts as showing. */
final class Radio122217InfoCancelListener implements DialogInterface.OnCancelListener
{
	final Radio122217 radio;

	Radio122217InfoCancelListener(Radio122217 radio)
	{
		this.radio = radio;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		radio.showingTrackInfo = false;
	}
}
