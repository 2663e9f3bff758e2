/*
 * Eleven constants in one flat enum. CacheItem starts at NONE, and the interface it implements
 * adds no methods.
 */
package com.brivitro.usahits;

/**
 * Status of a cache entry. AudioCacheService moves an entry NONE, QUEUED, DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR, and READY when its file is found or deleted; the cache tasks
 * mirror the player with PLAYING, STREAMING, PAUSED and STOPPED.
 */
public enum CacheState implements CacheStatus
{
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
}
