/*
 * Receives SetRingtoneService results for Radio122202. It reads no extras and touches no activity
 * state, so its registration in onStart has no visible effect.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This class receives broadcasts from {@link SetRingtoneService}.
 */
public class Radio122202$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio122202 activity;

	public Radio122202$SetRingtoneReceiver(Radio122202 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Both the success and error actions are accepted, but neither changes the activity or
		// shows anything.
		if ( ! "com.brivitro.usahits.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.brivitro.usahits.SetRingtoneService.ERROR".equals(action);
		}
	}
}
