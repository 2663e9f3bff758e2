/*
 * A broadcast receiver that holds a Radio122183 reference and takes no action for any intent it is
 * given.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122183$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Radio122183 radio;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}

}
