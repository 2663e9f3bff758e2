package com.brivitro.usahits;

@SuppressWarnings("synthetic-access")
final class TrackInfoUpdater22 implements Runnable {
	final Radio122210 radio;
	final AudioItem item;
	/**
	 * @param radio The activity.
	 * @param item The item to show the info of.
	 */
	TrackInfoUpdater22( Radio122210 radio, AudioItem item ) {
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Shows info dialog 2 without downloaded info: only title and description come from the item,
	 * and every other field is reset to an empty string.
	 */
	public final void run() {
		this.radio.removeDialog( 3 );
		Radio122210.resetLoading( this.radio );
		Radio122210.prepareInfo( this.radio );
		this.radio.infoTitle = this.item.getTitle();
		this.radio.infoArtist = ""; //$NON-NLS-1$
		this.radio.infoAlbum = ""; //$NON-NLS-1$
		this.radio.infoGenre = ""; //$NON-NLS-1$
		this.radio.infoComment = ""; //$NON-NLS-1$
		this.radio.infoDescription = this.item.getDescription();
		Radio122210.refreshInfoViews( this.radio );
		this.radio.infoDialogShown = true;
		this.radio.showDialog( 2 );
	}
}
