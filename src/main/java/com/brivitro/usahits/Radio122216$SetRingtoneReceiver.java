/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts on behalf of the
 * Radio122216 activity; both actions are matched but neither changes the activity.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122216$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio122216 radio;

    public Radio122216$SetRingtoneReceiver(Radio122216 radio) {
        this.radio = radio;
    }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.brivitro.usahits.SetRingtoneService.ERROR".equals(action)) {
            }
        }
}
