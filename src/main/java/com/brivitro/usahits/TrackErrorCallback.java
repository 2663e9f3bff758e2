/*
 * Acts as the track-load callback for Radio122201. A successful load passes the item and its
 * StreamMetadata to fetchTrackInfo. An error with code -3 or -1 records the failing url in
 * lastHtml, and other codes are ignored.
 */
package com.brivitro.usahits;

final class TrackErrorCallback implements TrackLoadCallback {
	final Radio122201 radio;
	final AudioItem item;

	TrackErrorCallback(Radio122201 r, AudioItem i) {
		radio = r;
		item = i;
	}

	public final void onLoaded(StreamMetadata meta) {
		radio.fetchTrackInfo(item, meta);
	}

	public final void onError(String url, int error) {
		String errMsg = "onError: "+error+" for: "+url;

		switch (error)
		{
			case -3:
			case -1:
				radio.lastHtml = url;
			break;
		}
	}
}
