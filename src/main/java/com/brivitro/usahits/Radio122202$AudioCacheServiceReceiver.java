/*
 * Registered for AudioCacheService broadcasts, but ignores every one. The activity field is
 * neither set nor read in this class, so it stays null.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This class receives broadcasts from the {@link AudioCacheService}.
 */
public class Radio122202$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio122202 activity;

	/**
	 * Every broadcast is accepted and dropped without touching the activity.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// cache broadcasts need no handling here
	}
}
