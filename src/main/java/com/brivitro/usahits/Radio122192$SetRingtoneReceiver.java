/*
 * Listens for the set-ringtone service's two result actions and tells the ringtone-set action from
 * the error action by exact string match. The activity registers it in onStart and unregisters it
 * in onStop.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** SetRingtoneService receiver */
public class Radio122192$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio122192 activity;

	public Radio122192$SetRingtoneReceiver(final Radio122192 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET".equals(action)) {

		} else if ("com.brivitro.usahits.SetRingtoneService.ERROR".equals(action)) {

		}
	}
}
