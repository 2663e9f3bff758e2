/*
 * Broadcast receiver whose onReceive reads its radio field and calls Radio122209.usesAudioCache(),
 * which returns false; it changes no state.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122209$AudioCacheServiceReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        Radio122209 activity = this.radio;
        Radio122209.usesAudioCache();
    }

    Radio122209 radio;

    public Radio122209$AudioCacheServiceReceiver() {
    }
}
