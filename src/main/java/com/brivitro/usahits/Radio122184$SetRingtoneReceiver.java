/*
 * Construction needs the activity, which is kept in the final radio field. A new instance is made
 * whenever onStart finds none registered.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives RINGTONE_SET and ERROR broadcasts from SetRingtoneService while registered between
 * onStart and onStop.
 */
public class Radio122184$SetRingtoneReceiver
		extends BroadcastReceiver {

	final Radio122184 radio;

	public Radio122184$SetRingtoneReceiver(final Radio122184 radio) {
		this.radio = radio;
	}

	@Override
	public void onReceive( final Context context, final Intent intent ) {
		final String action = intent.getAction();
		if (!"com.brivitro.usahits.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.brivitro.usahits.SetRingtoneService.ERROR".equals(action);
		}
	}
}
