/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the activity and accepts
 * both without acting on them.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122204$SetRingtoneReceiver
   extends BroadcastReceiver
{
   final Radio122204 radio;

   public Radio122204$SetRingtoneReceiver(Radio122204 radio)
   {
      this.radio = radio;
   }

   @Override
   public void onReceive(Context context, Intent intent)
   {
      String action = intent.getAction();
      if ("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET".equals(action))
         ; // do nothing
      else if ("com.brivitro.usahits.SetRingtoneService.ERROR".equals(action))
         ; // do nothing
   }
}
