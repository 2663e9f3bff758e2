/*
 * Binds Radio122196 to the audio cache service. Connecting stores the service, sets
 * cacheServiceBound and switches it to the Radio122196 cache file.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionAlt2 implements ServiceConnection {
    final Radio122196 radio;

    CacheServiceConnectionAlt2(final Radio122196 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        // A binder that is not a ServiceBinder makes this cast throw.
        this.radio.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        this.radio.cacheServiceBound = true;
        this.radio.cacheService.switchTo("Radio122196_cache.dat");
        Radio122196.defaultRepeatMode();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        this.radio.cacheServiceBound = false;
        this.radio.cacheService = null;
        Radio122196.defaultRepeatMode();
    }
}
