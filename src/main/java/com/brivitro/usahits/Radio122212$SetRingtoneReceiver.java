/*
 * Receives the ringtone service's result broadcasts for Radio122212; onReceive only compares the
 * action with RINGTONE_SET and ERROR and changes no state.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122212$SetRingtoneReceiver extends BroadcastReceiver {

  final Radio122212 activity;

  public Radio122212$SetRingtoneReceiver(Radio122212 activity) {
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
