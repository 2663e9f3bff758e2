/*
 * Stores the cache service on connect, marks it bound and switches it to the Radio122215 cache
 * file. On disconnect it clears the flag and releases the cache. Both callbacks then call
 * defaultRepeatMode, and neither path uses its return value.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Tracks the cache service binding for the activity through cacheServiceBound.
 */
final class Radio122215CacheConnection implements ServiceConnection {

	final Radio122215 radio;
	
	Radio122215CacheConnection(Radio122215 activity)
	{
		radio = activity;
	}
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {        

		radio.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
		
		radio.cacheServiceBound = true;
		radio.audioCacheService.switchTo("Radio122215_cache.dat");
			
		radio.defaultRepeatMode();
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		radio.cacheServiceBound = false;
		radio.releaseCache();
	
		radio.defaultRepeatMode();
	}		
};
