/*
 * A click on any dialog button, whatever which is, clears the activity's showingTrackInfo flag.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class ClickFlagListenerB implements DialogInterface.OnClickListener {
	final Radio122213 radio;
	ClickFlagListenerB(Radio122213 radio)
	{
		this.radio = radio;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		radio.showingTrackInfo = false;
	}
}
