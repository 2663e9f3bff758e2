/*
 * Follows the cache service binding. Connecting stores the service, sets the bound flag and
 * switches it to the Radio122193_cache.dat store. Disconnecting resets the flag and nulls the
 * reference, so code that checks audioCacheService for null skips cache work.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio122193CacheServiceConnection implements ServiceConnection {
    final Radio122193 radio;

    Radio122193CacheServiceConnection(Radio122193 radio) { this.radio = radio; }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.cacheServiceBound = true;
        radio.audioCacheService.switchTo("Radio122193_cache.dat");
        Radio122193.defaultRepeatMode();
    }

    public final void onServiceDisconnected(ComponentName name) {
        radio.cacheServiceBound = false;
        radio.audioCacheService = null;
        Radio122193.defaultRepeatMode();
    }
}
