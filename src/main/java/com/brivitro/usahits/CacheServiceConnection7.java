/*
 * Tracks the binding to AudioCacheService for Radio122202. On connect it stores the service, marks
 * it bound and points it at the file Radio122202_cache.dat; on disconnect it clears both. Each
 * callback ends with a getPlaylistMode call whose result is ignored.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection7 implements ServiceConnection {
	final Radio122202 radio;

	CacheServiceConnection7(Radio122202 r) {
		radio = r;
	}

	public final void onServiceConnected(ComponentName name, IBinder binder) {
		radio.audioCacheService = (AudioCacheService) ((ServiceBinder)binder).getService();
		radio.cacheServiceBound = true;
		radio.audioCacheService.switchTo("Radio122202_cache.dat");
		
		radio.getPlaylistMode();
	}

	public final void onServiceDisconnected(ComponentName name) {
		radio.cacheServiceBound = false;
		radio.audioCacheService = null;

		radio.getPlaylistMode();
	}
}
