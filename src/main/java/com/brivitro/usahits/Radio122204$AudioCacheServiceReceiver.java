/*
 * Receives broadcasts for the audio cache service; each one only calls the activity's static
 * isPlaylistUpdateBlocked check.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122204$AudioCacheServiceReceiver
   extends BroadcastReceiver
{
   Radio122204 radio;
  
   @Override
   public void onReceive(Context context, Intent intent)
   {
      Radio122204.isPlaylistUpdateBlocked();
   }
}
