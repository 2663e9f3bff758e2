package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * onReceive ignores every broadcast it receives.
 */
public class Radio122203$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Radio122203 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// cache broadcasts need no handling in this activity
	}
}
