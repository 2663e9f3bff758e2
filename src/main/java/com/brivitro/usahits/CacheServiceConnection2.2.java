package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to the audio cache service. Once connected, the activity
 * has an object through which it can communicate with the service.
 */
final class CacheServiceConnection2 implements ServiceConnection {
    final Radio122197 radio;
    
    CacheServiceConnection2(final Radio122197 radio) {
        super();
        this.radio = radio;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        // switchTo must come after the assignment. It selects the cache file this activity uses.
        this.radio.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        this.radio.bound = true;
        this.radio.cacheService.switchTo("Radio122197_cache.dat");
        Radio122197.getPlayMode();
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        this.radio.bound = false;
        // The bound flag and the cache reference are cleared together.
        this.radio.clearCacheReference();
        Radio122197.getPlayMode();
    }
}
