package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Holds an activity reference but handles no cache broadcast.
 */
public class Radio122215$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Radio122215 activity;
    
	@Override
	public void onReceive(Context context, Intent intent)
    {
		// Cache broadcasts need no handling in this activity.
    }
}
