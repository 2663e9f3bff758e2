package com.brivitro.usahits;

@SuppressWarnings("synthetic-access")
final class TrackInfoUpdater3 implements Runnable {
	final Radio122209 radio;
	final AudioItem item;
	/**
	 * @param radio The activity.
	 * @param item The item to show the info of.
	 */
	TrackInfoUpdater3( Radio122209 radio, AudioItem item ) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Shows info dialog 2 without downloaded info: only title and description come from the item,
	 * and every other field is reset to an empty string.
	 */
	public final void run() {
		this.radio.removeDialog( 3 );
		Radio122209.resetLoading( this.radio );
		Radio122209.prepareInfo( this.radio );
		this.radio.infoTitle = this.item.getTitle();
		this.radio.infoArtist = ""; //$NON-NLS-1$
		this.radio.infoAlbum = ""; //$NON-NLS-1$
		this.radio.infoGenre = ""; //$NON-NLS-1$
		this.radio.infoComment = ""; //$NON-NLS-1$
		this.radio.infoDescription = this.item.getDescription();
		Radio122209.refreshInfoViews( this.radio );
		this.radio.infoDialogShown = true;
		this.radio.showDialog( 2 );
	}
}
