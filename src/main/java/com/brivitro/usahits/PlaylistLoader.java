/*
 * Every method except getCacheDirectory and getSourceUri takes the source uri as its key.
 * getSourceUri goes the other way, from a local file name back to its uri. setProgressAndStatus
 * changes both values in one call, and setListener attaches a CacheListener.
 */
package com.brivitro.usahits;

/**
 * The audio cache: entries keyed by source uri, each with a cached flag, a download progress, a
 * status and the path of its local file. AudioCacheMap holds the entries and AudioCacheService
 * forwards to one.
 */
public interface PlaylistLoader
{
	boolean contains(String sourceUri);

	CacheItem getItem(String sourceUri);

	String getCacheDirectory();

	void setListener(CacheListener listener);

	boolean isCached(String sourceUri);

	void setCached(String sourceUri, boolean value);

	void setProgress(String sourceUri, int progress);

	void setProgressAndStatus(String sourceUri, int progress, CacheState status);

	CacheState getStatus(String sourceUri);

	void setStatus(String sourceUri, CacheState status);

	String getPath(String sourceUri);

	String getSourceUri(String filename);

	void setPath(String sourceUri, String path);

	String generatePath(String sourceUri);
}
