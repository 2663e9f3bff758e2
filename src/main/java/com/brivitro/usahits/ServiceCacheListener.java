/*
 * Each status change goes out as a broadcast first and then to service.listener if one is set;
 * when the listener is null that step is skipped.
 */
package com.brivitro.usahits;

/**
 * Installed by AudioCacheService on its own map: broadcasts each status change and hands it on to
 * the listener set on the service.
 */
public class ServiceCacheListener implements CacheListener
{
	final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService service)
	{
		this.service = service;
	}

	@Override
	public void onStatusChanged(String sourceUri, CacheState status)
	{
		service.broadcastStatusChange(sourceUri, status);
		if (service.listener != null)
			service.listener.onStatusChanged(sourceUri, status);
	}
}
