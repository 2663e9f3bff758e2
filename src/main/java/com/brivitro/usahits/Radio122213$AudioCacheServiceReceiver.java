/*
 * Broadcast receiver that keeps a field for the radio activity and takes no action on any
 * broadcast it receives.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122213$AudioCacheServiceReceiver extends BroadcastReceiver {

    Radio122213 activity;


    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
