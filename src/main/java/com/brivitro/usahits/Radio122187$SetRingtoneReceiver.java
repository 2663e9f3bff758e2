/*
 * A broadcast receiver that the radio list activity registers in onStart for the ringtone
 * service's RINGTONE_SET and ERROR actions. It keeps the activity given to its constructor and
 * compares each incoming action with those two names.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122187$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio122187 activity;

    public Radio122187$SetRingtoneReceiver(Radio122187 activity) {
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
