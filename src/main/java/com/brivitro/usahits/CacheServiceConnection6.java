/*
 * Tracks the activity's binding to the audio cache service: on connect it stores the service,
 * marks it bound and points it at this activity's own cache file.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection6 implements ServiceConnection {
    final Radio122195 radio;

    CacheServiceConnection6(final Radio122195 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        // The binder must be a ServiceBinder or the cast throws.
        this.radio.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        this.radio.cacheServiceBound = true;
        this.radio.audioCacheService.switchTo("Radio122195_cache.dat");
        Radio122195.defaultRepeatMode();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        this.radio.cacheServiceBound = false;
        this.radio.audioCacheService = null;
        Radio122195.defaultRepeatMode();
    }
}
