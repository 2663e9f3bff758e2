/*
 * Holds the activity for SetRingtoneService results; onReceive reads the RINGTONE_SET or ERROR
 * action but changes no state and shows nothing for either.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122183$SetRingtoneReceiver extends BroadcastReceiver 
{
	final Radio122183 radio;
	
	public Radio122183$SetRingtoneReceiver(Radio122183 activity)
	{
		super();
		radio = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if(!"com.brivitro.usahits.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.brivitro.usahits.SetRingtoneService.ERROR".equals(action);
		}
	}
}
