/*
 * Callback pair for one metadata fetch; onLoaded must handle null as well as real metadata.
 */
package com.brivitro.usahits;

/**
 * Receives the result of a MetadataFetchTask on the main thread. A failed fetch calls onError with
 * the stream's uri and an error code, then onLoaded with null.
 */
interface TrackLoadCallback
{
	void onLoaded(StreamMetadata metadata);

	void onError(String url, int code);
}
