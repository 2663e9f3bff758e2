/*
 * A broadcast receiver that keeps a Radio122189 reference but takes no action on any broadcast it
 * receives.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for the cache service.
 *
 */
public class Radio122189$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Radio122189 radio;
	
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
    
}
