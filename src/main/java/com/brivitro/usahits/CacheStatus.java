/*
 * Because CacheState implements this interface, these constants are also inherited fields of the
 * enum, and there are no methods to implement.
 */
package com.brivitro.usahits;

/**
 * The player-side cache states under the name some tasks use; each constant is the CacheState of
 * the same name, so both types compare and assign alike.
 */
public interface CacheStatus
{
	CacheState QUEUED = CacheState.QUEUED;
	CacheState PLAYING = CacheState.PLAYING;
	CacheState STREAMING = CacheState.STREAMING;
	CacheState PAUSED = CacheState.PAUSED;
	CacheState STOPPED = CacheState.STOPPED;
}
