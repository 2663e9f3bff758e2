/*
 * Acts as the track-load callback for Radio122202. A successful load passes the item and its
 * StreamMetadata to fetchTrackInfo. An error with code -3 or -1 records the failing url in
 * lastBad7Html, and other codes are ignored.
 */
package com.brivitro.usahits;

final class ItemErrorCallback implements TrackLoadCallback {
	final Radio122202 radio;
	final AudioItem item;

	ItemErrorCallback(Radio122202 r, AudioItem i) {
		radio = r;
		item = i;
	}

	public final void onLoaded(StreamMetadata result) {
		radio.fetchTrackInfo(item, result);
	}

	public final void onError(String url, int error) {
		String errMsg = "onError: "+error+" for: "+url;

		switch (error)
		{
			case -3:
			case -1:
				radio.lastBad7Html = url;
			break;
		}
	}
}
