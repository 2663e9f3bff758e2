/*
 * Broadcast receiver holding a Radio122212 reference; onReceive copies that reference into a local
 * and does nothing else.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122212$AudioCacheServiceReceiver extends BroadcastReceiver {

  Radio122212 activity;

  @Override
  public void onReceive(Context context, Intent intent) {
    Radio122212 radio = activity;
  }
}
