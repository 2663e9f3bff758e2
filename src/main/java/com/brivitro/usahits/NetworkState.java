/*
 * Gives static boolean views of the two CacheSettings flags. isOnWifi and its aliases return
 * isCacheEnabled, and isBackgroundAllowed and its aliases return isAutoDownloadEnabled; no code
 * here reads the network.
 */
package com.brivitro.usahits;

/**
 * The names some cache tasks read the two cache settings under.
 */
public final class NetworkState
{
	/**
	 * Private, so the class is never instantiated.
	 */
	private NetworkState()
	{
	}

	/**
	 * CacheSettings.isCacheEnabled: keep the cached flag of entries in use.
	 */
	public static boolean isOnWifi()
	{
		return CacheSettings.isCacheEnabled();
	}

	/**
	 * CacheSettings.isAutoDownloadEnabled: start the download of QUEUED entries.
	 */
	public static boolean isBackgroundAllowed()
	{
		return CacheSettings.isAutoDownloadEnabled();
	}

	// Names the stations use for the members above.
	public static boolean isWifiOnly() { return isOnWifi(); }
	public static boolean isWifiConnected() { return isOnWifi(); }
	public static boolean isAutoDownload() { return isBackgroundAllowed(); }
	public static boolean isDownloadAllowed() { return isBackgroundAllowed(); }
}
