/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the list activity, which
 * registers it in onStart and unregisters it in onStop; onReceive changes no state for either
 * action.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122197$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio122197 radio;

    public Radio122197$SetRingtoneReceiver(Radio122197 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(!"com.brivitro.usahits.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.brivitro.usahits.SetRingtoneService.ERROR".equals(action);
        }
    }
}
