package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens for messages from the service responsible for setting an audio file as a ringtone.
 */
public class Radio122195$SetRingtoneReceiver extends BroadcastReceiver {
	/**
	 * The owning activity. It registers this receiver in onStart and unregisters it in onStop.
	 */
	final Radio122195 radio;

	public Radio122195$SetRingtoneReceiver(Radio122195 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// Only the set and error actions are told apart, and neither changes the activity.
		if (!"com.brivitro.usahits.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.brivitro.usahits.SetRingtoneService.ERROR".equals(action);
		}
	}
}
