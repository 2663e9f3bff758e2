/*
 * Clears showingTrackInfo when any button of the dialog it is attached to is clicked.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class Radio122214OkListener implements DialogInterface.OnClickListener {
	
	final Radio122214 radio;
	
	Radio122214OkListener(Radio122214 activity) 
	{
		radio = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		radio.showingTrackInfo = false;
	}
};
