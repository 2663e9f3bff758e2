package com.brivitro.usahits;

final class Radio122214ItemLoadCallback implements TrackLoadCallback {

	final Radio122214 radio;
	final AudioItem item;
	
	Radio122214ItemLoadCallback(Radio122214 activity, AudioItem audioItem)
	{
		radio = activity;
		item = audioItem;
	}

	@Override
	public void onLoaded(StreamMetadata metadata) {
		radio.onTrackInfoResult(item, metadata);
	}

	@Override
	public void onError( String url, int error ) {
		String err = "onError: " + error + " for: " + url;
		
		// Only errors -3 and -1 record the failing url in lastBad7Html. Other codes are ignored.
		switch( error ) {
		case -3:
		case -1:
			radio.lastBad7Html = url;
			break;
		}
	}
};
