/*
 * Unlike the tag callback, it leaves trackInfoTask and trackInfoItem as they are, and it blanks
 * artist, album, year and shoutcast before showing dialog 2.
 */
package com.brivitro.usahits;

/**
 * Shows Radio122216's track info dialog with only what the item itself holds, for an asset that
 * could not be opened.
 */
final class Radio122216TrackInfoErrorPoster implements Runnable
{
	final Radio122216 radio;
	final AudioItem item;

	Radio122216TrackInfoErrorPoster(Radio122216 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run()
	{
		// Dialog 3 is dropped first, so the wait dialog closes even though no tags came back.
		radio.removeDialog(3);
		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
