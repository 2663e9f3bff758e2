/*
 * Broadcast receiver that keeps a reference to the radio activity in a package-visible field, read
 * when a broadcast arrives.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio122188 radio;

	@Override
	public void onReceive(Context context, Intent intent) {
		Radio122188 radio = this.radio;
	}
}
