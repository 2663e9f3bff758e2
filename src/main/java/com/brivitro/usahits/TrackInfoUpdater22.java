/*
 * Shows dialog 2 from the item's data alone: it removes dialog 3, resets loading and the pending
 * track item, takes title and description from the item, and blanks the artist, album, year and
 * shoutcast fields.
 */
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
	
	public final void run() {
		this.radio.removeDialog( 3 );
		Radio122210.resetLoading( this.radio );
		Radio122210.clearPendingTrackItem( this.radio );
		this.radio.trackInfoTitle = this.item.getTitle();
		this.radio.trackInfoArtist = ""; //$NON-NLS-1$
		this.radio.trackInfoAlbum = ""; //$NON-NLS-1$
		this.radio.trackInfoYear = ""; //$NON-NLS-1$
		this.radio.trackInfoShoutcast = ""; //$NON-NLS-1$
		this.radio.trackInfoDescription = this.item.getDescription();
		Radio122210.resetTrackInfoScroll( this.radio );
		// showingTrackInfo is set before showDialog, so the flag is already true when dialog 2
		// opens.
		this.radio.showingTrackInfo = true;
		this.radio.showDialog( 2 );
	}
}
