/*
 * Connects Radio122186 to the audio cache service. On connect it stores the service, sets the
 * bound flag and switches to this activity's cache file; on disconnect it clears both.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3
  implements ServiceConnection
{
  final Radio122186 radio;

  CacheServiceConnection3(Radio122186 paramRadio122186)
  {
    this.radio = paramRadio122186;
  }

  @Override
  public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
  {
    this.radio.audioCacheService = ((AudioCacheService)((ServiceBinder)paramIBinder).getService());
    this.radio.cacheBound = true;
    // Done right after binding, so later cache calls act on this file.
    this.radio.audioCacheService.switchTo("Radio122186_cache.dat");
  }

  @Override
  public final void onServiceDisconnected(ComponentName paramComponentName)
  {
    this.radio.cacheBound = false;
    this.radio.audioCacheService = null;
  }
}
