/*
 * Receives the ringtone service's success and error broadcasts for the activity, but neither
 * branch takes any step.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122215$SetRingtoneReceiver extends BroadcastReceiver
{
    /**
     * The activity that registers and unregisters this receiver in onStart and onStop.
     */
    final Radio122215 activity;

    public Radio122215$SetRingtoneReceiver(Radio122215 radio122215Activity)
    {
    	this.activity = radio122215Activity;
    }
    
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// No feedback is shown for either result.
		if("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		}
		else if("com.brivitro.usahits.SetRingtoneService.ERROR".equals(action))
		{
		}
	}
}
