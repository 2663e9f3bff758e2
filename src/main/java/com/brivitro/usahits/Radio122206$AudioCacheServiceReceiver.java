/*
 * Broadcast receiver that holds a reference to the radio list activity; on each broadcast it reads
 * that reference into a local and does nothing more.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122206$AudioCacheServiceReceiver extends BroadcastReceiver {

    Radio122206 activity;

    @Override
    public void onReceive(Context context, Intent intent) {

        Radio122206 activity = this.activity;
    }
}
