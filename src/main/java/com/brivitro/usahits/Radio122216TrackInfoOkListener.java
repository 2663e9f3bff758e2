/*
 * Works together with the cancel listener, so that either way out of the dialog resets
 * showingTrackInfo; the which argument is not looked at.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

/** The OK button of Radio122216's track info dialog: the dialog no longer counts as showing. */
final class Radio122216TrackInfoOkListener implements DialogInterface.OnClickListener
{
	final Radio122216 radio;

	Radio122216TrackInfoOkListener(Radio122216 radio)
	{
		this.radio = radio;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		radio.showingTrackInfo = false;
	}
}
