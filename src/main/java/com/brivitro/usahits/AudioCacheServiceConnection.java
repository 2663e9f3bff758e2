/*
 * Hands Radio122183 the bound cache service on connect and clears it on disconnect.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects Radio122183 to the audio cache service and points the cache at the station's own file.
 */
final class AudioCacheServiceConnection implements ServiceConnection
{
	final Radio122183 radio;

	AudioCacheServiceConnection(Radio122183 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		// The binder is cast to ServiceBinder, and the service it wraps to AudioCacheService.
		radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		// Switched to the station's file at once, so every later cache call works on
		// Radio122183_cache.dat.
		radio.audioCacheService.switchTo("Radio122183_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		// Cleared when the connection drops, so the radio sees no service until it reconnects.
		radio.audioCacheService = null;
	}
}
