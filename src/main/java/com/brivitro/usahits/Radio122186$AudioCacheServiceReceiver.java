/*
 * Broadcast receiver for the Radio122186 screen; on receipt it only queries the static cache flag
 * and changes no state.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122186$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio122186 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts are not acted upon here.
		Radio122186.isCacheEnabled();
	}
}
