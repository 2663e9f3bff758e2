/*
 * Attaches Radio122212 to the audio cache service. On connect it keeps the service, marks it bound
 * and switches it to this activity's cache file. On disconnect it clears the flag and resets the
 * activity's cache state.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionB implements ServiceConnection {
    final Radio122212 activity;

    CacheServiceConnectionB(Radio122212 pradio) { super(); this.activity = pradio; }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.audioCacheService = ((AudioCacheService)((ServiceBinder)service).getService());
        activity.cacheServiceBound = true;
        // Selects Radio122212_cache.dat, which differs from the file Radio122211 switches to.
        activity.audioCacheService.switchTo("Radio122212_cache.dat");

        Radio122212.defaultRepeatMode();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.cacheServiceBound = false;

        Radio122212.clearCacheState(activity);
        Radio122212.defaultRepeatMode();
    }
}
