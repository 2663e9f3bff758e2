/*
 * Holds the cache switches as static package-private flags read through static getters. The alias
 * methods at the end only forward, so each flag has exactly one source.
 */
package com.brivitro.usahits;

/**
 * The audio cache's settings. Downloads and deletes are allowed; the cache tasks keep the cached
 * flag of entries still in use, and leave QUEUED entries to the downloads already started.
 */
public final class CacheSettings
{
	/**
	 * Defaults: downloads and keeping in-use entries are on and auto-download is off. Code in the
	 * package can change them at run time, and every getter reads the current value.
	 */
	static boolean downloadAllowed = true;
	static boolean keepInUse = true;
	static boolean autoDownload = false;

	private CacheSettings()
	{
	}

	public static boolean isDownloadAllowed()
	{
		return downloadAllowed;
	}

	/**
	 * True when the cache tasks keep the cached flag of the entries that are in use.
	 */
	public static boolean isCacheEnabled()
	{
		return keepInUse;
	}

	/**
	 * True when the cache tasks start the download of QUEUED entries.
	 */
	public static boolean isAutoDownloadEnabled()
	{
		return autoDownload;
	}

	// Names the stations use for the members above.
	public static boolean keepFiles() { return isCacheEnabled(); }
	public static boolean isAutoDownload() { return isAutoDownloadEnabled(); }
	public static boolean isQueueEnabled() { return isAutoDownloadEnabled(); }
	public static boolean isAutoCache() { return isAutoDownloadEnabled(); }
	public static boolean isPrefetchEnabled() { return isAutoDownloadEnabled(); }
	public static boolean isAutoload() { return isAutoDownloadEnabled(); }
}
