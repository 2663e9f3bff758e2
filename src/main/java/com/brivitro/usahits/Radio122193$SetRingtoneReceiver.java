/*
 * Receives the ringtone service's set and error broadcasts for the radio list activity, reading
 * each action but changing no activity state and showing nothing.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122193$SetRingtoneReceiver extends BroadcastReceiver {

    final Radio122193 activity;

    public Radio122193$SetRingtoneReceiver(Radio122193 a) {
        super();
        activity = a;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (!"com.brivitro.usahits.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.brivitro.usahits.SetRingtoneService.ERROR".equals(action);
        }
    }
}
