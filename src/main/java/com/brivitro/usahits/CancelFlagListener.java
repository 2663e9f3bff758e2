/*
 * When the dialog is cancelled, clears the activity's showingTrackInfo flag so the track info no
 * longer counts as shown.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class CancelFlagListener implements DialogInterface.OnCancelListener {
	final Radio122212 radio;
	CancelFlagListener(Radio122212 radio)
	{
		this.radio = radio;
	}
	@Override
	public final void onCancel(DialogInterface what)
	{
		radio.showingTrackInfo = false;
	}
}
