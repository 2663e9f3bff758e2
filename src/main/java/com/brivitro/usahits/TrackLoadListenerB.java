/*
 * Passes loaded StreamMetadata with its item to radio.postTrackInfo; on error code -3 or -1 stores
 * the failing URL in lastHtml, and other codes are ignored.
 */
package com.brivitro.usahits;

final class TrackLoadListenerB implements TrackLoadCallback {
	final Radio122213 radio;
	final AudioItem item;
	TrackLoadListenerB(Radio122213 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onLoaded(StreamMetadata result)
	{
		radio.postTrackInfo(this.item, result);
	}
	@Override
	public final void onError(String url, int errorCode)
	{
		String msg = "onError: " + errorCode + " for: " + url;
		switch(errorCode)
		{
		case -3:
		case -1:
			radio.lastHtml = url;
			break;
		default:
			break;
		}
	}
}
