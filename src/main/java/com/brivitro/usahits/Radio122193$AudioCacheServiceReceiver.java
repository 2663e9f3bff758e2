/*
 * Receives audio cache service broadcasts for the radio list activity and takes no action on any
 * of them.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122193$AudioCacheServiceReceiver extends BroadcastReceiver {

    Radio122193 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache service events are not handled.
    }
}
