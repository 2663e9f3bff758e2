/*
 * Shows only an item's title and description in Radio122201's track info dialog. It closes dialog
 * 3, clears the pending info and resets the scroll, and empties the artist, album, year and
 * shoutcast fields. It then removes the old dialog and shows dialog 2 again.
 */
package com.brivitro.usahits;

final class TrackLoadRunnable implements Runnable {
	final Radio122201 radio;
	final AudioItem item;

	TrackLoadRunnable(Radio122201 r, AudioItem i) {
		radio = r;
		item = i;
	}

	public final void run() {
		radio.removeDialog(3);
		
		Radio122201.clearPendingTrackInfo(radio);
		
		// Clear old info from view
		Radio122201.resetTrackInfoScroll(radio);

		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";

		radio.trackInfoDescription = item.getDescription();

		// Re-display current track info
		Radio122201.removeTrackInfoDialog(radio);
		
		// Show simple info popup
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
