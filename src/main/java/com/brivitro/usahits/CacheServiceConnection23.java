package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects the activity to the audio cache service and keeps cacheService and cacheServiceBound in
 * step with the connection.
 */
@SuppressWarnings("synthetic-access")
final class CacheServiceConnection23 implements ServiceConnection {
	final Radio122210 radio;
	/**
	 * @param radio The activity to bind the cache service to.
	 */
	CacheServiceConnection23( Radio122210 radio ) {
		this.radio = radio;
	}
	
	// Called when the connection is made.
	public final void onServiceConnected( ComponentName className, IBinder binder ) {
		// This is called when the connection with the service has been established, getService returns
		// the Service object that is needed to call functions on it.
		this.radio.cacheService = (AudioCacheService)( (ServiceBinder)binder ).getService();
		// The flag is set only after cacheService has been assigned.
		this.radio.cacheBound = true;
		// Selects a cache file named after this activity, so it does not share one with
		// Radio122209.
		this.radio.cacheService.switchTo( "Radio122210_cache.dat" ); //$NON-NLS-1$
		Radio122210.getRepeatMode();
	}
	
	// Called when the connection is lost.
	public final void onServiceDisconnected( ComponentName className ) {
		// Clears the bound flag before releaseCache runs.
		this.radio.cacheBound = false;
		Radio122210.releaseCache( this.radio );
		Radio122210.getRepeatMode();
	}
}
