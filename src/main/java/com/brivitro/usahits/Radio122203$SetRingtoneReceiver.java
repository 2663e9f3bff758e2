/*
 * Listens for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; Radio122203 registers
 * it in onStart and drops it in onStop, and onReceive only reads the action.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122203$SetRingtoneReceiver extends BroadcastReceiver
{
	final Radio122203 activity;

	public Radio122203$SetRingtoneReceiver(Radio122203 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if (!"com.brivitro.usahits.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        	"com.brivitro.usahits.SetRingtoneService.ERROR".equals(action);
        }
	}
}
