/*
 * Tells the two SetRingtoneService results apart by action name only, never reading extras;
 * onStart creates a new one with the activity whenever the previous receiver was unregistered.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for the ringtone service's success and error broadcasts. Neither action
 * changes anything in the activity.
 */
public class Radio122191$SetRingtoneReceiver extends BroadcastReceiver
{
	final Radio122191 activity;

	public Radio122191$SetRingtoneReceiver(Radio122191 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String command = intent.getAction();
		
		if ("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET".equals(command))
		{
		}
		else if ("com.brivitro.usahits.SetRingtoneService.ERROR".equals(command))
		{

		}
	}
}
