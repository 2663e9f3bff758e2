package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for SetRingtoneService intents.
 */
public class Radio122200$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio122200 activity;

    /**
     * Create a new instance for notifying the specified activity about receiver
     * events.
     *
     * @param activity the activity to notify
     */
    public Radio122200$SetRingtoneReceiver(Radio122200 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (!"com.brivitro.usahits.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.brivitro.usahits.SetRingtoneService.ERROR".equals(action);
        }
    }
}
