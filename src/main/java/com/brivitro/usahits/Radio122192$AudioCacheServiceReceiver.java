package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Audio cache service status receiver */
public class Radio122192$AudioCacheServiceReceiver extends BroadcastReceiver {
	/** Activity to update when UI state changes */
	Radio122192 activity;

	/** Constructor */
	public Radio122192$AudioCacheServiceReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The no-argument constructor leaves activity null; this only reads the field.
		Radio122192 activity = this.activity;
	}
}
