/*
 * Binding callback for the audio cache service: on connect it stores the service on the radio,
 * marks it bound and points the cache at this screen's own data file.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionAlt implements ServiceConnection {
	final Radio122188 radio;
	
	CacheServiceConnectionAlt(final Radio122188 radio) {
	  this.radio = radio;
	}
        
  public final void onServiceConnected(ComponentName name, IBinder service) {
    radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
    radio.cacheServiceBound = true;
    // The file switch needs audioCacheService, so it has to follow the assignment above; each
    // screen passes its own file name.
    radio.audioCacheService.switchTo("Radio122188_cache.dat");
  }

  public final void onServiceDisconnected(ComponentName name) {
    // cacheServiceBound follows the cache binding: it is set on connect and cleared on disconnect.
    radio.cacheServiceBound = false;
    radio.audioCacheService = null;
    
  }
}
