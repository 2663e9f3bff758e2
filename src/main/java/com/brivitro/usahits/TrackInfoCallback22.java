package com.brivitro.usahits;

@SuppressWarnings("synthetic-access")
final class TrackInfoCallback22 implements TrackInfoListener {
	final Radio122210 radio;
	final AudioItem item;
	/**
	 * @param radio the activity.
	 * @param item The item that info was loaded for.
	 */
	TrackInfoCallback22( Radio122210 radio, AudioItem item ) {
		this.radio = radio;
		this.item = item;
	}
	
	// Called with the downloaded track info, or null
	@Override
	public final void onTrackInfo( TrackInfo trackInfo ) {
		// Loading dialog 3 is closed before info dialog 2 opens. Title and description always come
		// from the item.
		this.radio.removeDialog( 3 );
		Radio122210.resetLoading( this.radio );
		this.radio.trackInfoTitle = this.item.getTitle();
		// Null track info still opens the dialog, with empty artist, album and genre rather than
		// null.
		if ( trackInfo != null ) {
			this.radio.trackInfoArtist = trackInfo.getArtist();
			this.radio.trackInfoAlbum = trackInfo.getAlbum();
			this.radio.trackInfoYear = trackInfo.getYear();
		} else {
			this.radio.trackInfoArtist = ""; //$NON-NLS-1$
			this.radio.trackInfoAlbum = ""; //$NON-NLS-1$
			this.radio.trackInfoYear = ""; //$NON-NLS-1$
		}
		this.radio.trackInfoShoutcast = ""; //$NON-NLS-1$
		this.radio.trackInfoDescription = this.item.getDescription();
		Radio122210.resetTrackInfoScroll( this.radio );
		// Set before showDialog; the cancel and click listeners clear it again.
		this.radio.showingTrackInfo = true;
		Radio122210.clearPendingTrackItem( this.radio );
		this.radio.showDialog( 2 );
	}
}
