/*
 * Handles binding to the audio cache service for Radio122206. It stores the service and a bound
 * flag on the activity, then points the cache at this activity's own data file.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection8
  implements ServiceConnection {

  final Radio122206 activity;

  @Override
  public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
    activity.cacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
    activity.cacheBound = true;
    // Runs after the fields are set, so cacheService is non-null here.
    activity.cacheService.switchTo("Radio122206_cache.dat");
  }

  @Override
  public final void onServiceDisconnected(ComponentName componentname) {
    // Both fields are cleared together, so a false cacheBound always pairs with a null service.
    activity.cacheBound = false;
    activity.cacheService = null;
  }

  CacheServiceConnection8(Radio122206 Radio122206) {
    activity = Radio122206;
  }
}
