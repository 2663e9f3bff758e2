/*
 * Tracks the cache-service binding for Radio122184. On connect it stores the service, sets
 * cacheServiceBound and calls switchTo with "Radio122184_cache.dat". On disconnect it clears the
 * flag and calls releaseCache.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {
    final Radio122184 radio;

    CacheServiceConnection2(Radio122184 radio) {
        this.radio = radio;
    }

    public final void onServiceConnected(ComponentName comp, IBinder binder) {
        // The binder must be a ServiceBinder whose service is an AudioCacheService, or these casts
        // throw ClassCastException.
        this.radio.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        this.radio.cacheServiceBound = true;
        // switchTo runs only after both the service reference and the bound flag are set.
        this.radio.cacheService.switchTo("Radio122184_cache.dat");
        Radio122184 activity = this.radio;
        Radio122184.defaultRepeatMode();
    }

    public final void onServiceDisconnected(ComponentName comp) {
        // cacheServiceBound is cleared before releaseCache runs.
        this.radio.cacheServiceBound = false;
        Radio122184.releaseCache(this.radio);
        Radio122184 activity = this.radio;
        Radio122184.defaultRepeatMode();
    }
}
