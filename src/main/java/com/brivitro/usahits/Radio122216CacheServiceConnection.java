/*
 * Stores the AudioCacheService on the activity once bound and clears it when the connection is
 * lost, so any caller has to check audioCacheService for null.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects Radio122216 to the audio cache service and points the cache at the station's own file.
 */
final class Radio122216CacheServiceConnection implements ServiceConnection
{
	final Radio122216 radio;

	Radio122216CacheServiceConnection(Radio122216 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		// This runs on every connect, so a cache that is bound again after a loss is pointed back
		// at this station's file.
		radio.audioCacheService.switchTo("Radio122216_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		radio.audioCacheService = null;
	}
}
