/*
 * Receiver for the ringtone service's result broadcasts for the radio list activity; it matches
 * the set and error actions, and neither branch takes any action.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122206$SetRingtoneReceiver extends BroadcastReceiver {

    final Radio122206 activity;
    
    public Radio122206$SetRingtoneReceiver(Radio122206 activity) {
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
