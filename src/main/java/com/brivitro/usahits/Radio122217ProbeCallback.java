/*
 * Clears pendingTask and pendingItem, fills the trackInfo fields from the item and the result, and
 * then opens dialog 2 to read them.
 */
package com.brivitro.usahits;

/**
 * Shows a file's tags in Radio122217's track info dialog; used for remote files and bundled
 * assets alike. A null result shows the dialog with blank artist, album and year.
 */
final class Radio122217ProbeCallback implements TrackInfoListener
{
	final Radio122217 radio;
	final AudioItem item;

	Radio122217ProbeCallback(Radio122217 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed even for a null result, so the wait always ends.
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = info != null ? info.getArtist() : "";
		radio.trackInfoAlbum = info != null ? info.getAlbum() : "";
		radio.trackInfoYear = info != null ? info.getYear() : "";
		// The shoutcast field is always blanked here, so nothing from an earlier stream request
		// remains.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		// Raised before the dialog opens; its OK and cancel listeners lower it.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
