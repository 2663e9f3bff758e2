/*
 * Receives the ringtone service's success and error broadcasts while the Radio122186 screen is
 * started. Neither outcome changes the activity or shows anything.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122186$SetRingtoneReceiver extends BroadcastReceiver {
	
	final Radio122186 activity;
	
	public Radio122186$SetRingtoneReceiver(Radio122186 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		
		// Neither result needs any further handling here.
		if (!"com.brivitro.usahits.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.brivitro.usahits.SetRingtoneService.ERROR".equals(action);
		}
	}
}
