/*
 * Receives the ringtone service's two result broadcasts, RINGTONE_SET and ERROR, which the
 * activity registers in onStart and unregisters in onStop; the action string tells them apart.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122205$SetRingtoneReceiver
	extends BroadcastReceiver
{
	final Radio122205 radio;
	
	public Radio122205$SetRingtoneReceiver(
			final Radio122205 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) 
	{
		String action = intent.getAction();
		
		// Neither result is acted upon
		if ("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		}
		else if ("com.brivitro.usahits.SetRingtoneService.ERROR".equals(action))
		{
		}
	}
}
