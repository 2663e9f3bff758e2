/*
 * Broadcast receiver tied to the radio activity whose onReceive only copies its radio field into a
 * local and changes nothing.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122185$AudioCacheServiceReceiver
		extends BroadcastReceiver {

	Radio122185 radio;

	@Override
	public void onReceive(Context context, Intent intent) {
		Radio122185 radio = this.radio;
	}
}
