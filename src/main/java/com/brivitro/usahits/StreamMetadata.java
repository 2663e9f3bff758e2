/*
 * Holds one status-page reading in final fields that no method changes. The short-named methods at
 * the end forward to the getters and to empty().
 */
package com.brivitro.usahits;

/**
 * The values of a streaming server's status page (SHOUTcast v1 /7.html). empty() is the one
 * instance meaning "no metadata"; the activities compare against it by identity.
 */
final class StreamMetadata
{
	/**
	 * Built once. A reading made elsewhere with the same zero values is a different object and
	 * does not count as empty under an identity test.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int streamStatus;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String songTitle;

	StreamMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
		int uniqueListeners, int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// A null title is stored as "", so callers of getSongTitle need no null check.
		this.songTitle = songTitle != null ? songTitle : "";
	}

	static StreamMetadata empty()
	{
		return EMPTY;
	}

	/** Never null. */
	String getSongTitle()
	{
		return songTitle;
	}

	/** 0 when the stream is offline. */
	int getStreamStatus()
	{
		return streamStatus;
	}

	int getCurrentListeners()
	{
		return currentListeners;
	}

	int getUniqueListeners()
	{
		return uniqueListeners;
	}

	int getPeakListeners()
	{
		return peakListeners;
	}

	int getMaxListeners()
	{
		return maxListeners;
	}

	/** In kbit/s. */
	int getBitrate()
	{
		return bitrate;
	}

	// Names the stations use for the members above.
	static StreamMetadata none() { return empty(); }
	/**
	 * Returns the same EMPTY object as empty() and none(), so identity tests hold whichever name a
	 * station used.
	 */
	static StreamMetadata defaultInstance() { return empty(); }
	int getStatus() { return getStreamStatus(); }
	int getListeners() { return getCurrentListeners(); }
	String getCurrentSong() { return getSongTitle(); }
	String getStreamTitle() { return getSongTitle(); }
}
