/*
 * Attaches Radio122211 to the audio cache service. On connect it stores the service, sets
 * cacheServiceBound and switches the service to this activity's own cache file. On disconnect it
 * clears the flag and the activity's cache state.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection11 implements ServiceConnection {
    final Radio122211 activity;

    CacheServiceConnection11(Radio122211 pradio) { super(); this.activity = pradio; }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.audioCacheService = ((AudioCacheService)((ServiceBinder)service).getService());
        activity.cacheServiceBound = true;
        // Each activity names its own file, so this activity's records are kept apart from
        // Radio122212's.
        activity.audioCacheService.switchTo("Radio122211_cache.dat");

        Radio122211.defaultRepeatMode();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.cacheServiceBound = false;

        Radio122211.clearCacheState(activity);
        Radio122211.defaultRepeatMode();
    }
}
