/*
 * Broadcast receiver tied to the Radio122208 screen. No constructor assigns activity, so the field
 * stays null unless code in the package writes it.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Holds the activity but takes no action on any broadcast.
 */
public class Radio122208$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Radio122208 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
       Radio122208 radio = activity;
    }
}
