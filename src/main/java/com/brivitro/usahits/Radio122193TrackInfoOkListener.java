/*
 * Clears the showingTrackInfo field of the Radio122193 passed to the constructor when the OK
 * button is clicked. The button index is ignored, so any button wired to this listener has the
 * same effect.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

/** The OK button of Radio122193's track info dialog: the dialog no longer counts as showing. */
final class Radio122193TrackInfoOkListener implements DialogInterface.OnClickListener
{
	final Radio122193 radio;

	Radio122193TrackInfoOkListener(Radio122193 radio)
	{
		this.radio = radio;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		radio.showingTrackInfo = false;
	}
}
