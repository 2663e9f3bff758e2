/*
 * Declares a broadcast receiver that keeps a package-visible reference to the radio list activity
 * and copies it into a local variable when a broadcast arrives.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122187$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio122187 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Radio122187 activity = this.activity;
    }
}
