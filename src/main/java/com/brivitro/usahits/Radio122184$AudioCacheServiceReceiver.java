/*
 * onReceive reads the radio field into a local and changes nothing. There is no constructor
 * argument, so radio is assigned directly.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver tied to a Radio122184 activity through its radio field.
 */
public class Radio122184$AudioCacheServiceReceiver
		extends BroadcastReceiver {

	Radio122184 radio;

	@Override
	public void onReceive(Context context, Intent intent) {
		Radio122184 radio = this.radio;
	}
}
