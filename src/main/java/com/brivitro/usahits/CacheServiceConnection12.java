package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection12 implements ServiceConnection {
	final Radio122213 radio;
	CacheServiceConnection12(Radio122213 radio)
	{
		this.radio = radio;
	}
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		// The binder must be a ServiceBinder; cacheServiceBound is set before the cache file is switched.
		radio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		radio.cacheServiceBound = true;
		// Load this station's cache file
		radio.cacheService.switchTo("Radio122213_cache.dat");
	}
	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		radio.cacheServiceBound = false;
		// On disconnect the bound flag is cleared and the cache state reset.
		radio.resetCacheState();
	}
}
