package com.brivitro.usahits;

@SuppressWarnings("synthetic-access")
final class TrackInfoCallback8 implements TrackInfoListener {
	final Radio122209 radio;
	final AudioItem item;
	/**
	 * @param radio The activity.
	 * @param item The item that info was loaded for.
	 */
	TrackInfoCallback8( Radio122209 radio, AudioItem item ) {
		this.radio = radio;
		this.item = item;
	}
	
	// Called with the downloaded track info, or null
	@Override
	public final void onTrackInfo( TrackInfo trackInfo ) {
		// Loading dialog 3 is closed before info dialog 2 opens. Title and description always come
		// from the item.
		this.radio.removeDialog( 3 );
		Radio122209.resetLoading( this.radio );
		this.radio.infoTitle = this.item.getTitle();
		// Null track info still opens the dialog, with empty artist, album and genre rather than
		// null.
		if ( trackInfo != null ) {
			this.radio.infoArtist = trackInfo.getArtist();
			this.radio.infoAlbum = trackInfo.getAlbum();
			this.radio.infoGenre = trackInfo.getGenre();
		} else {
			this.radio.infoArtist = ""; //$NON-NLS-1$
			this.radio.infoAlbum = ""; //$NON-NLS-1$
			this.radio.infoGenre = ""; //$NON-NLS-1$
		}
		this.radio.infoComment = ""; //$NON-NLS-1$
		this.radio.infoDescription = this.item.getDescription();
		Radio122209.refreshInfoViews( this.radio );
		// Set before showDialog; the cancel and click listeners clear it again.
		this.radio.infoDialogShown = true;
		Radio122209.prepareInfo( this.radio );
		this.radio.showDialog( 2 );
	}
}
