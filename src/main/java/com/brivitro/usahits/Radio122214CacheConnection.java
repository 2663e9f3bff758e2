/*
 * Binds the activity to the audio cache service. On connect it stores the service, marks it bound
 * and points it at the Radio122214 cache file. On disconnect it clears the flag and releases the
 * cache. Both paths end by calling defaultRepeatMode.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio122214CacheConnection implements ServiceConnection {

	final Radio122214 radio;
	
	Radio122214CacheConnection(Radio122214 activity)
	{
		radio = activity;
	}
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {        

		radio.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
		
		radio.cacheServiceBound = true;
		radio.audioCacheService.switchTo("Radio122214_cache.dat");

		radio.defaultRepeatMode();
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		radio.cacheServiceBound = false;
		radio.releaseCache();

		radio.defaultRepeatMode();
	}		
};
