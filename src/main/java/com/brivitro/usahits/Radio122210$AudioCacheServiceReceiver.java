/*
 * Broadcast receiver tied to a Radio122210 activity through the package-visible radio field, which
 * callers assign directly because no constructor sets it.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Holds the activity in radio; onReceive only reads that field.
 */
public class Radio122210$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio122210 radio;

    @Override
    public void onReceive(Context context, Intent intent) {
        Radio122210 act = radio;
    }
}
