/*
 * Clears showingTrackInfo when the dialog it listens to is cancelled, so dialog 2 no longer counts
 * as showing.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class Radio122215DismissListener implements DialogInterface.OnCancelListener {

	final Radio122215 radio;
	
	Radio122215DismissListener(Radio122215 activity)
	{
		radio = activity;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		radio.showingTrackInfo = false;
	}
};
