package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Callback for binding to {@link AudioCacheService}. Wires up the cache
 * handle and switches it to this activity's cache file.
 */
final class Radio122203CacheServiceConnection implements
        ServiceConnection {
    final Radio122203 activity;

    Radio122203CacheServiceConnection(Radio122203 activity) {
        this.activity = activity;
    }

    public void onServiceConnected(ComponentName className, IBinder service) {
        Radio122203 radio = activity;
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service)
                .getService();
        radio.cacheServiceBound = true;
        // The shared cache service is switched to a file named after this activity, so each
        // activity keeps its own cache file.
        radio.audioCacheService.switchTo("Radio122203_cache.dat");
    }

    public void onServiceDisconnected(ComponentName className) {
        // The flag is cleared before the service reference is dropped.
        activity.cacheServiceBound = false;
        activity.audioCacheService = null;
    }
}
