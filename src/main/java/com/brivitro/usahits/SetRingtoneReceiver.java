/*
 * Broadcast receiver, built with the radio activity, that compares each incoming action with the
 * two ringtone actions the activity registers it for.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SetRingtoneReceiver extends BroadcastReceiver {
	final Radio122188 radio;

	public SetRingtoneReceiver(Radio122188 radio) {
		super();

		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only RINGTONE_SET and ERROR are examined, the two actions in the filter set up in
		// onStart.
		final String action = intent.getAction();

		if ("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET".equals(action)) {

		} else if ("com.brivitro.usahits.SetRingtoneService.ERROR".equals(action)) {

		}
	}
}
