package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for audio cache broadcasts, with a back reference to the activity.
 */
public class Radio122217$AudioCacheServiceReceiver extends BroadcastReceiver {

   Radio122217 activity;


   public void onReceive(Context context, Intent intent) {
      // Cache broadcasts need no handling in this activity.
   }
}
