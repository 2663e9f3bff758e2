/*
 * Stores the service from the binder on the activity so its other code can reach it, then switches
 * the service to the activity's own cache file. On loss, onCacheServiceLost runs only after the
 * flag has been cleared.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects the audio cache service for Radio122191. Binding and losing it toggle
 * cacheServiceBound.
 */
class CacheConnectionAlt implements ServiceConnection {
    final Radio122191 radio;

    CacheConnectionAlt(Radio122191 host) {
        this.radio = host;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast assumes the binder is a ServiceBinder; any other binder type throws a
        // ClassCastException here, before any field is set.
        this.radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.radio.cacheServiceBound = true;
        this.radio.audioCacheService.switchTo("Radio122191_cache.dat");
        Radio122191.getRepeatMode();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.radio.cacheServiceBound = false;
        Radio122191.onCacheServiceLost(this.radio);
        Radio122191.getRepeatMode();
    }
}
