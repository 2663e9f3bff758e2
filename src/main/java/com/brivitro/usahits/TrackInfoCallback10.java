/*
 * Fills the activity's track-info fields from a fetched TrackInfo and opens dialog 2, after
 * removing dialog 3 and clearing the task; title and description always come from the item.
 */
package com.brivitro.usahits;

final class TrackInfoCallback10 implements TrackInfoListener {
	final Radio122212 radio;
	final AudioItem item;
	TrackInfoCallback10(Radio122212 radio, AudioItem item)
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
		// A null result still opens the dialog, with artist, album and year blank.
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
