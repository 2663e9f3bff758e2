/*
 * Broadcast receiver that holds a reference to the list activity; its onReceive returns without
 * acting on the intent.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122197$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio122197 radio;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
