/*
 * Binds the audio cache service to a Radio122190 activity. On connect it stores the service on the
 * activity, marks it bound and switches it to the activity's own cache file. On disconnect it
 * clears the flag, then calls onCacheServiceLost.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class CacheConnection implements ServiceConnection {
    final Radio122190 radio;

    CacheConnection(Radio122190 host) {
        this.radio = host;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.radio.cacheServiceBound = true;
        this.radio.audioCacheService.switchTo("Radio122190_cache.dat");
        Radio122190.getRepeatMode();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.radio.cacheServiceBound = false;
        Radio122190.onCacheServiceLost(this.radio);
        Radio122190.getRepeatMode();
    }
}
