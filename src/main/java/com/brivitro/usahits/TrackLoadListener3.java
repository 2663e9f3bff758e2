/*
 * Hands loaded StreamMetadata with its item to radio.showTrackInfo; on error code -3 or -1 it
 * stores the failing URL in lastBad7Html, and other codes are ignored.
 */
package com.brivitro.usahits;

final class TrackLoadListener3 implements TrackLoadCallback {
	final Radio122212 radio;
	final AudioItem item;
	TrackLoadListener3(Radio122212 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onLoaded(StreamMetadata result)
	{
		radio.showTrackInfo(this.item, result);
	}
	@Override
	public final void onError(String url, int errorCode)
	{
		String msg = "onError: " + errorCode + " for: " + url;
		switch(errorCode)
		{
		case -3:
		case -1:
			radio.lastBad7Html = url;
			break;
		default:
			break;
		}
	}
}
