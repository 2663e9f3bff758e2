/*
 * Receiver registered for the ringtone service's RINGTONE_SET and ERROR broadcasts. onReceive
 * reads the action and compares it with both names, but changes nothing in the activity it holds.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122209$SetRingtoneReceiver extends BroadcastReceiver {

    final Radio122209 radio;

    public void onReceive(Context context, Intent intent) {
        String s = intent.getAction();
        if (!"com.brivitro.usahits.SetRingtoneService.RINGTONE_SET".equals(s)) {
            "com.brivitro.usahits.SetRingtoneService.ERROR".equals(s);
        }
    }

    public Radio122209$SetRingtoneReceiver(Radio122209 radioactivity) {
        super();
        radio = radioactivity;
    }
}
