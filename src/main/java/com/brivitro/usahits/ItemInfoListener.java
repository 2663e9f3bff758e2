/*
 * Takes fetched TrackInfo for an item and rebuilds Radio122202's track info dialog. It closes
 * dialog 3, clears the pending request, and fills the title and description from the item and the
 * artist, album and year from the info. It then removes the old info dialog, resets the scroll and
 * shows dialog 2.
 */
package com.brivitro.usahits;

final class ItemInfoListener implements TrackInfoListener {
	final Radio122202 radio;
	final AudioItem item;

	ItemInfoListener(Radio122202 r, AudioItem i) {
		radio = r;
		item = i;
	}

	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);

		Radio122202.clearTrackInfoRequest(radio);

		// Replace current track info
		radio.trackInfoTitle = item.getTitle();

		// A null result leaves artist, album and year empty instead of stale from an earlier
		// track.
		if (info != null) {
			radio.trackInfoArtist = info.getArtist();
			radio.trackInfoAlbum = info.getAlbum();
			radio.trackInfoYear = info.getYear();
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();

		// Re-display
		Radio122202.removeTrackInfoDialog(radio);

		radio.showingTrackInfo = true;
		Radio122202.resetTrackInfoScroll(radio);
		radio.showDialog(2);
	}
}
