/*
 * Connects the radio to the audio cache service. On connect it stores the service, sets
 * cacheServiceBound and points the service at this screen's own data file. On disconnect it clears
 * both fields.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection205 implements ServiceConnection {
    final Radio122205 radio;

    CacheServiceConnection205(Radio122205 radio) {
        this.radio = radio;
    }
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        this.radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.radio.cacheServiceBound = true;
        // The file is switched only after the fields are set, so later lookups through
        // audioCacheService use Radio122205_cache.dat.
        this.radio.audioCacheService.switchTo("Radio122205_cache.dat");
    }
    @Override
    public final void onServiceDisconnected(ComponentName className) {
        this.radio.cacheServiceBound = false;
        this.radio.audioCacheService = null;
    }
}
