/*
 * Receiver the activity registers for the ringtone service's RINGTONE_SET and ERROR broadcasts; it
 * reads the action but changes no state and shows nothing for either outcome.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122213$SetRingtoneReceiver extends BroadcastReceiver {

    final Radio122213 activity;

    public Radio122213$SetRingtoneReceiver(Radio122213 radio122213) {
        activity = radio122213;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.brivitro.usahits.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.brivitro.usahits.SetRingtoneService.ERROR".equals(action);
        }
    }
}
