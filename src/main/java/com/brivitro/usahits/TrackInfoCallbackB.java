/*
 * Copies a fetched TrackInfo into the activity's track-info fields and shows dialog 2, once dialog
 * 3 is removed and the task cleared; title and description always come from the item.
 */
package com.brivitro.usahits;

final class TrackInfoCallbackB implements TrackInfoListener {
	final Radio122213 radio;
	final AudioItem item;
	TrackInfoCallbackB(Radio122213 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.clearTrackInfoTask();
		radio.trackInfoTitle = item.getTitle();
		// With a null result the dialog still opens, with artist, album and year left blank.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.getArtist();
			radio.trackInfoAlbum = trackInfo.getAlbum();
			radio.trackInfoYear = trackInfo.getYear();
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		radio.clearPendingTrackInfo();
		radio.showDialog(2);
	}
}
