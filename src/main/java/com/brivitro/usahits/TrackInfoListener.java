/*
 * One callback per read, so implementations must treat null as no tags.
 */
package com.brivitro.usahits;

/**
 * Receives the tags read by an HttpTrackInfoTask or AssetTrackInfoTask on the main thread; null
 * when the file could not be read or holds no tag.
 */
interface TrackInfoListener
{
	void onTrackInfo(TrackInfo info);
}
