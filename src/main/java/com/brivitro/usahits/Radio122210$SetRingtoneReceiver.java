/*
 * Receives the two result broadcasts that SetRingtoneService sends after it tries to set a default
 * sound, and tells them apart by their action strings.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens for SetRingtoneService results; the activity registers it in onStart and unregisters it
 * in onStop.
 */
public class Radio122210$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio122210 radio;

    public Radio122210$SetRingtoneReceiver(Radio122210 activity) {
        super();
        radio = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        // Both strings are SetRingtoneService's PREFIX followed by its result name, so a change on
        // either side has to be matched on the other.
        if ("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET".equals(action)) {
            
        } else if ("com.brivitro.usahits.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
