/*
 * Tracks the cache-service binding for Radio122185. On connect it stores the service, sets
 * cacheServiceBound and calls switchTo with "Radio122185_cache.dat". On disconnect it clears the
 * flag and drops the reference to null.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection22 implements ServiceConnection {
    final Radio122185 radio;

    CacheServiceConnection22(Radio122185 radio) {
        this.radio = radio;
    }

    public final void onServiceConnected(ComponentName comp, IBinder binder) {
        // The binder must be a ServiceBinder whose service is an AudioCacheService, otherwise the
        // casts throw ClassCastException.
        this.radio.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        this.radio.cacheServiceBound = true;
        this.radio.cacheService.switchTo("Radio122185_cache.dat");
    }

    public final void onServiceDisconnected(ComponentName comp) {
        // cacheServiceBound is cleared before the service reference is dropped.
        this.radio.cacheServiceBound = false;
        this.radio.cacheService = null;
    }
}
