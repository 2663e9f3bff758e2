/*
 * Holds the record kept for one uri. The getter and every alias read the same two fields.
 */
package com.brivitro.usahits;

/**
 * One entry of the audio cache map: whether its file is cached, the download progress, the
 * status and the local path. Only the map changes its fields.
 */
public class CacheItem
{
	/**
	 * One shared instance with the defaults: uncached, progress 0 and status NONE. A change to its
	 * fields would show for every uri the cache does not hold.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	boolean cached;
	int progress;
	CacheState status = CacheState.NONE;
	String path = "";

	/**
	 * The shared entry returned for uris the cache does not hold.
	 */
	public static CacheItem empty()
	{
		return EMPTY;
	}

	public boolean isCached()
	{
		return cached;
	}

	public CacheState getStatus()
	{
		return status;
	}

	// Names the stations use for the members above.
	public CacheState getState() { return getStatus(); }
	public CacheState getCacheState() { return getStatus(); }
	public boolean isKept() { return isCached(); }
	public boolean isDownloaded() { return isCached(); }
	public boolean isSaved() { return isCached(); }
	public boolean isComplete() { return isCached(); }
}
