/*
 * Together with the cancel listener, every way out of the dialog resets showingTrackInfo; the
 * which argument is not looked at.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

/** The OK button of Radio122217's track info dialog: the dialog no longer counts as showing. */
final class Radio122217OkClickListener implements DialogInterface.OnClickListener
{
	final Radio122217 radio;

	Radio122217OkClickListener(Radio122217 radio)
	{
		this.radio = radio;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		radio.showingTrackInfo = false;
	}
}
