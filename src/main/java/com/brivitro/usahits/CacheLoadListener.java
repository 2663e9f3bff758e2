/*
 * Only adapts the constructor: it takes the loader's receiver and passes that receiver's service
 * on to ServiceCacheListener.
 */
package com.brivitro.usahits;

/**
 * Installed on a map that AudioCacheLoader has just loaded; does the same as ServiceCacheListener
 * for the service that owns the receiver.
 */
public class CacheLoadListener extends ServiceCacheListener
{
	public CacheLoadListener(AudioCacheService.AudioCacheLoaderReceiver receiver)
	{
		super(receiver.service);
	}
}
