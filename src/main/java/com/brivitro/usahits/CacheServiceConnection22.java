package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection22 implements ServiceConnection {
    final Radio122185 radio;

    CacheServiceConnection22(Radio122185 radio) {
        this.radio = radio;
    }

    /**
     * switchTo runs on every connect, so the cache service always works on this activity's own
     * cache file.
     */
    public final void onServiceConnected(ComponentName comp, IBinder binder) {
        this.radio.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        this.radio.ready = true;
        this.radio.cacheService.switchTo("Radio122185_cache.dat");
        Radio122185 activity = this.radio;
        Radio122185.access$4600();
    }

    public final void onServiceDisconnected(ComponentName comp) {
        // ready is cleared before access$7500 runs.
        this.radio.ready = false;
        Radio122185.access$7500(this.radio);
        Radio122185 activity = this.radio;
        Radio122185.access$4600();
    }
}
