/*
 * Handles binding to the audio cache service for Radio122207. It stores the service and
 * cacheServiceBound on the activity, then switches the cache to this activity's own data file.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionAlt3
  implements ServiceConnection {

  final Radio122207 activity;

  @Override
  public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
    activity.cacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
    activity.cacheServiceBound = true;
    // Runs after the field is assigned, so cacheService is non-null here.
    activity.cacheService.switchTo("Radio122207_cache.dat");
  }

  @Override
  public final void onServiceDisconnected(ComponentName componentname) {
    // Both fields are cleared together, so a false bound flag always pairs with a null service.
    activity.cacheServiceBound = false;
    activity.cacheService = null;
  }

  CacheServiceConnectionAlt3(Radio122207 Radio122207) {
    activity = Radio122207;
  }
}
