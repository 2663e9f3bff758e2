/*
 * Any button click on the dialog, whatever which is, clears the activity's showingTrackInfo flag.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class ClickFlagListener2 implements DialogInterface.OnClickListener {
	final Radio122212 radio;
	ClickFlagListener2(Radio122212 radio)
	{
		this.radio = radio;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		radio.showingTrackInfo = false;
	}
}
