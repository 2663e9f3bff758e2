/*
 * Clears the showingTrackInfo field of the Radio122193 passed to the constructor when its track
 * info dialog is cancelled. Nothing else in the dialog or the activity changes.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

/** Cancelling Radio122193's track info dialog: the dialog no longer counts as showing. */
final class Radio122193TrackInfoCancelListener implements DialogInterface.OnCancelListener
{
	final Radio122193 radio;

	Radio122193TrackInfoCancelListener(Radio122193 radio)
	{
		this.radio = radio;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		radio.showingTrackInfo = false;
	}
}
