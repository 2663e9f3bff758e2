package com.brivitro.usahits;

import android.content.DialogInterface;

final class Radio122215OkListener implements DialogInterface.OnClickListener {
	
	final Radio122215 radio;
	
	Radio122215OkListener(Radio122215 activity) 
	{
		radio = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Pressing the button clears the flag that was set when dialog 2 was shown.
		radio.showingTrackInfo = false;
	}
};
