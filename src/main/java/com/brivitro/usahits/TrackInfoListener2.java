/*
 * Takes fetched TrackInfo for an item and rebuilds Radio122201's track info dialog. It closes
 * dialog 3, clears the pending info, and takes the title and description from the item and the
 * artist, album and year from the info. It then removes the old dialog, resets the scroll and
 * shows dialog 2.
 */
package com.brivitro.usahits;

final class TrackInfoListener2 implements TrackInfoListener {
	final Radio122201 radio;
	final AudioItem item;

	TrackInfoListener2(Radio122201 r, AudioItem i) {
		radio = r;
		item = i;
	}

	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);

		Radio122201.clearPendingTrackInfo(radio);

		// Replace current track info
		radio.trackInfoTitle = item.getTitle();

		// A null result empties artist, album and year so no values carry over from an earlier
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
		Radio122201.removeTrackInfoDialog(radio);

		radio.showingTrackInfo = true;
		Radio122201.resetTrackInfoScroll(radio);
		radio.showDialog(2);
	}
}
