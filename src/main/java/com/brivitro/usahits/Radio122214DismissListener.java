/*
 * Clears showingTrackInfo when its dialog is cancelled, undoing the flag set when dialog 2 is
 * shown.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class Radio122214DismissListener implements DialogInterface.OnCancelListener {

	final Radio122214 radio;
	
	Radio122214DismissListener(Radio122214 activity)
	{
		radio = activity;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		radio.showingTrackInfo = false;
	}
};
