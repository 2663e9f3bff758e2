/*
 * On connect stores the cache service from the binder, sets cacheServiceConnected and switches the
 * cache to its own data file; on disconnect clears both. Each path then calls the static
 * defaultRepeatMode.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection for the audio cache service.
 */
final class Radio122198CacheConnection implements ServiceConnection {
    
    final Radio122198 radio;
    
    Radio122198CacheConnection(Radio122198 activity) {
        radio = activity;
    }
    
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The casts assume a ServiceBinder holding an AudioCacheService; any other binder throws
        // ClassCastException.
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.cacheServiceConnected = true;
        radio.audioCacheService.switchTo("Radio122198_cache.dat");
        Radio122198.defaultRepeatMode();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
        radio.cacheServiceConnected = false;
        radio.audioCacheService = null;
        Radio122198.defaultRepeatMode();
    }
}
