package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles messages from the audio cache service, but does nothing
 */
public class Radio122195$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio122195 radio;

	/**
	 * Broadcasts received here are ignored, and the activity is left unchanged.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
