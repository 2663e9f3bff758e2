package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection9 implements ServiceConnection {

    final Radio122208 radio;

    CacheServiceConnection9(Radio122208 radio) {
        this.radio = radio;
    }

    /**
     * Switches the service to Radio122208_cache.dat right after connecting; cacheServiceBound follows
     * the connection.
     */
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        radio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.cacheServiceBound = true;
        radio.cacheService.switchTo("Radio122208_cache.dat");
        radio.getRepeatMode();
    }

    /**
     * Disconnect clears cacheServiceBound and resets cache state through resetCacheState.
     */
    @Override
    public final void onServiceDisconnected(ComponentName name) {
        radio.cacheServiceBound = false;
        radio.cacheService = null;
        radio.getRepeatMode();
    }
}
