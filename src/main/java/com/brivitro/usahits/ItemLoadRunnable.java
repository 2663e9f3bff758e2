/*
 * Shows an item's basic details in Radio122202's track info dialog without fetched data. It closes
 * dialog 3, clears the pending request and resets the scroll. Only the title and description are
 * filled, while the artist, album, year and shoutcast fields are emptied before dialog 2 is shown
 * again.
 */
package com.brivitro.usahits;

final class ItemLoadRunnable implements Runnable {
	final Radio122202 radio;
	final AudioItem item;

	ItemLoadRunnable(Radio122202 r, AudioItem i) {
		radio = r;
		item = i;
	}
	
	public final void run() {
		radio.removeDialog(3);
		
		Radio122202.clearTrackInfoRequest(radio);
		
		// Clear old info from view
		Radio122202.resetTrackInfoScroll(radio);

		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";

		radio.trackInfoDescription = item.getDescription();

		// Re-display current track info
		Radio122202.removeTrackInfoDialog(radio);
		
		// Show simple info popup
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
