/*
 * Broadcast receiver that holds a Radio122216 reference; its onReceive ignores every broadcast it
 * is given.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122216$AudioCacheServiceReceiver extends BroadcastReceiver {

    Radio122216 radio;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
