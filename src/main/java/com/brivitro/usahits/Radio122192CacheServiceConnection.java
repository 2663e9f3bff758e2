/*
 * Tracks the binding to the audio cache service. On connect it stores the service, marks it bound
 * and switches it to the Radio122192_cache.dat store. On disconnect it clears both the flag and
 * the reference, so a cache-status task returns early while the service is gone.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio122192CacheServiceConnection implements ServiceConnection {
    final Radio122192 radio;

    Radio122192CacheServiceConnection(Radio122192 radio) { this.radio = radio; }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.cacheServiceBound = true;
        radio.audioCacheService.switchTo("Radio122192_cache.dat");
        Radio122192.defaultRepeatMode();
    }

    public final void onServiceDisconnected(ComponentName name) {
        radio.cacheServiceBound = false;
        radio.audioCacheService = null;
        Radio122192.defaultRepeatMode();
    }
}
