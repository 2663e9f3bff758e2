package com.brivitro.usahits;

@SuppressWarnings("synthetic-access")
final class TrackLoadCallback3 implements TrackLoadCallback {
	final Radio122209 radio;
	final AudioItem item;
	/**
	 * @param radio The activity.
	 * @param item The item to load info for.
	 */
	TrackLoadCallback3( Radio122209 radio, AudioItem item ) {
		this.radio = radio;
		this.item = item;
	}
	
	// Called when the metadata has been loaded
	@Override
	public final void onLoaded( StreamMetadata metadata ) {
		// Passes the metadata on together with the item this callback was made for.
		Radio122209.dispatchTrackInfo( this.radio, this.item, metadata );
	}
	
	@Override
	public final void onError( String key, int errorCode ) {
		final String msg = "onError: " + errorCode + " for: " + key; //$NON-NLS-1$ //$NON-NLS-2$
		// Only codes -1 and -3 record the failing key on the activity; every other code is
		// ignored.
		switch ( errorCode ) {
			case -1:
			case -3:
				this.radio.lastBadHtml = key;
			break;
		}
	}
}
