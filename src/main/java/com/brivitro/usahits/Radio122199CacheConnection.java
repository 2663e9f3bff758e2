/*
 * On connect stores the cache service from the binder, sets cacheServiceBound and switches the
 * cache to this activity's data file; on disconnect clears both. Each path then calls the
 * activity's defaultRepeatMode.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection for the audio cache service.
 */
final class Radio122199CacheConnection implements ServiceConnection {
    
    final Radio122199 radio;
    
    Radio122199CacheConnection(Radio122199 activity) { radio = activity; }
    
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The casts assume a ServiceBinder holding an AudioCacheService; any other binder throws
        // ClassCastException.
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.cacheServiceBound = true;
        radio.audioCacheService.switchTo("Radio122199_cache.dat");
        radio.defaultRepeatMode();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
        radio.cacheServiceBound = false;
        radio.audioCacheService = null;
        radio.defaultRepeatMode();
    }
}
