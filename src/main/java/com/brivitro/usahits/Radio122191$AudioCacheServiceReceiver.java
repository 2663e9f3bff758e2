/*
 * Holds a Radio122191 in a package-visible field that no constructor sets, so it is null unless
 * code in this package assigns it.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps an activity reference; onReceive takes no action on broadcasts.
 */
public class Radio122191$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Radio122191 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{		
		Radio122191 activity = this.activity;
	}
}
