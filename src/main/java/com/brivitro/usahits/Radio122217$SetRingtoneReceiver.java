/*
 * Receives the ringtone service's result broadcasts. The activity registers it in onStart and
 * unregisters it in onStop, and it holds the activity passed to its constructor.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122217$SetRingtoneReceiver extends BroadcastReceiver {

    /**
     * The activity passed in at construction.
     */
    final Radio122217 activity;

    public Radio122217$SetRingtoneReceiver(Radio122217 activity) {
       this.activity = activity;
    }

    public void onReceive(Context context, Intent intent) {
       String action = intent.getAction();
       if(!"com.brivitro.usahits.SetRingtoneService.RINGTONE_SET".equals(action)) {
          "com.brivitro.usahits.SetRingtoneService.ERROR".equals(action);
       }
    }
}
