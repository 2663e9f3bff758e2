/*
 * Tracks the binding in both cacheService and cacheConnected, setting both on connect and clearing
 * both on loss, so either one can gate calls to the cache.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects Radio122217 to the audio cache service and points the cache at the station's own file.
 */
final class Radio122217AudioCacheConnection implements ServiceConnection
{
	final Radio122217 radio;

	Radio122217AudioCacheConnection(Radio122217 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		radio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		radio.cacheConnected = true;
		// This runs on every connect, so a cache that is bound again is pointed back at this
		// station's file.
		radio.cacheService.switchTo("Radio122217_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		radio.cacheConnected = false;
		radio.cacheService = null;
	}
}
