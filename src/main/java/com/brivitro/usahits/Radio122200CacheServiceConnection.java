package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Connection to the audio cache service for Radio122200.
final class Radio122200CacheServiceConnection implements ServiceConnection {

    final Radio122200 radio;

    Radio122200CacheServiceConnection(Radio122200 radio) {
        this.radio = radio;
    }

    // bound to cache service: point it at this activity's cache file
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        radio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        // cacheServiceBound tracks this cache binding; it is set on connect and cleared on disconnect.
        radio.cacheServiceBound = true;
        // This activity's own cache file; Radio122201 passes a different name.
        radio.cacheService.switchTo("Radio122200_cache.dat");
    }

    // disconnected from cache service
    @Override
    public void onServiceDisconnected(ComponentName className) {
        radio.cacheServiceBound = false;
        // The cache flag is reset along with the cacheServiceBound flag whenever the binding drops.
        radio.cacheService = null;
    }
}
