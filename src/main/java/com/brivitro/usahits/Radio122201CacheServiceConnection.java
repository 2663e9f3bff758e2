package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Connection to the audio cache service for Radio122201.
final class Radio122201CacheServiceConnection implements ServiceConnection {

    final Radio122201 radio;

    Radio122201CacheServiceConnection(Radio122201 radio) {
        this.radio = radio;
    }

    // bound to cache service: point it at this activity's cache file
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        radio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        // cacheServiceBound tracks this cache binding here, not the audio one; it is cleared on
        // disconnect.
        radio.cacheServiceBound = true;
        // This activity's own cache file; Radio122200 passes a different name.
        radio.cacheService.switchTo("Radio122201_cache.dat");
    }

    // disconnected from cache service
    @Override
    public void onServiceDisconnected(ComponentName className) {
        radio.cacheServiceBound = false;
        // The cache flag is reset along with cacheServiceBound whenever the binding drops.
        radio.cacheService = null;
    }
}
