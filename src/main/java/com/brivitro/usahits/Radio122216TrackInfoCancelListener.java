/*
 * Resets showingTrackInfo and nothing else, leaving every trackInfo text field with its last
 * values.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

/** Cancelling Radio122216's track info dialog: the dialog no longer counts as showing. */
final class Radio122216TrackInfoCancelListener implements DialogInterface.OnCancelListener
{
	final Radio122216 radio;

	Radio122216TrackInfoCancelListener(Radio122216 radio)
	{
		this.radio = radio;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		radio.showingTrackInfo = false;
	}
}
