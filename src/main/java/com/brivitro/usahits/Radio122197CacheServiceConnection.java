/*
 * Keeps Radio122197's cacheService and cacheServiceBound in step with the binding to
 * AudioCacheService. Connect stores the service, raises the flag and selects this activity's own
 * cache file. Disconnect clears both, so code that uses cacheService has to expect null after the
 * service goes away.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to the audio cache service. Once connected, the activity
 * has an object through which it can communicate with the service.
 */
final class Radio122197CacheServiceConnection implements ServiceConnection {
    final Radio122197 radio;
    
    Radio122197CacheServiceConnection(final Radio122197 radio) {
        super();
        this.radio = radio;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        // switchTo must come after the assignment. It selects the cache file this activity uses.
        this.radio.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        this.radio.cacheServiceBound = true;
        this.radio.cacheService.switchTo("Radio122197_cache.dat");
        Radio122197.defaultRepeatMode();
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        this.radio.cacheServiceBound = false;
        // The bound flag and the cache reference are cleared together.
        this.radio.cacheService = null;
        Radio122197.defaultRepeatMode();
    }
}
