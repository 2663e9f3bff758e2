/*
 * Maps track_types entries to track kinds and answers which kinds are live streams or bundled
 * assets.
 */
package com.brivitro.usahits;

import java.util.Locale;

/**
 * Kind of a playlist track. The stations' track_types arrays name it in lower case: "stream" (a
 * live stream), "audio" (a remote file), "asset" (a file bundled in the app's assets) and
 * "playlist" (a remote .m3u or .pls file that PlaylistExpander expands into AUDIO tracks).
 */
public enum TrackType
{
	STREAM, AUDIO, ASSET, PLAYLIST;

	/** The type a track_types entry names; an unknown name throws IllegalArgumentException. */
	static TrackType fromName(String name)
	{
		// Locale.US keeps the casing fixed whatever the device language; " Stream " gives STREAM,
		// and a null name throws NullPointerException.
		return valueOf(name.trim().toUpperCase(Locale.US));
	}

	boolean isLiveStream()
	{
		return this == STREAM;
	}

	// Names the stations use for the members above.
	/** CacheUpdateTask's "no valid source" test sits where the other stations test !isLiveStream(). */

	boolean isStream()
	{
		return isLiveStream();
	}

	boolean isLocal()
	{
		// Only ASSET is local; AUDIO and PLAYLIST files are remote.
		return this == ASSET;
	}
	boolean isLive() { return isLiveStream(); }
}
