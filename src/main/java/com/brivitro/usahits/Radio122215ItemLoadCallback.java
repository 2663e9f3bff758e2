/*
 * Passes loaded metadata, together with its item, to postTrackInfo. Error codes -3 and -1 record
 * the failing url in lastHtml, and every other code is ignored.
 */
package com.brivitro.usahits;

final class Radio122215ItemLoadCallback implements TrackLoadCallback {

	final Radio122215 radio;
	final AudioItem item;
	
	Radio122215ItemLoadCallback(Radio122215 activity, AudioItem audioItem)
	{
		radio = activity;
		item = audioItem;
	}

	@Override
	public void onLoaded(StreamMetadata metadata) {
		radio.postTrackInfo(item, metadata);
	}

	@Override
	public void onError( String url, int error ) {
		String err = "onError: " + error + " for: " + url;
		
		switch( error ) {
		case -3:
		case -1:
			radio.lastHtml = url;
			break;
		}
	}
};
