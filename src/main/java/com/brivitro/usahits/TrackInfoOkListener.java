/*
 * Clears Radio122183's showingTrackInfo flag when the dialog's button is pressed; which button
 * fired is not checked.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

/** The OK button of Radio122183's track info dialog: the dialog no longer counts as showing. */
final class TrackInfoOkListener implements DialogInterface.OnClickListener
{
	final Radio122183 radio;

	TrackInfoOkListener(Radio122183 radio)
	{
		this.radio = radio;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		radio.showingTrackInfo = false;
	}
}
