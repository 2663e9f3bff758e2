/*
 * Implementations receive the uri and its new CacheState after each change.
 */
package com.brivitro.usahits;

/**
 * Told by the cache map whenever the status of an entry changes.
 */
public interface CacheListener
{
	void onStatusChanged(String sourceUri, CacheState status);
}
