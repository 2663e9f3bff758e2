/*
 * Receives audio cache broadcasts with a Radio122200 activity field, but onReceive only copies
 * that field into a local and changes nothing.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for audio cache intents.
 */
public class Radio122200$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio122200 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Radio122200 activity = this.activity;
    }
}
