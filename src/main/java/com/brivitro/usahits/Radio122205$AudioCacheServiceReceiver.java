/*
 * Keeps a reference to the list activity, but its onReceive reads that field and takes no further
 * action.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122205$AudioCacheServiceReceiver
	extends BroadcastReceiver
{
	Radio122205 radio;
	
	@Override
	public void onReceive(final Context context, final Intent intent) 
	{
		final Radio122205 radio = this.radio;
	}
}
