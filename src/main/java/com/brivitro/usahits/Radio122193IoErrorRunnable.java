/*
 * Removes dialog 3, fills the activity's shared trackInfo fields from the item alone, and then
 * shows dialog 2.
 */
package com.brivitro.usahits;

/**
 * Shows Radio122193's track info dialog with only what the item itself holds, for an asset that
 * could not be opened.
 */
final class Radio122193IoErrorRunnable implements Runnable
{
	final Radio122193 radio;
	final AudioItem item;

	Radio122193IoErrorRunnable(Radio122193 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run()
	{
		radio.removeDialog(3);
		radio.trackInfoTitle = item.getTitle();
		// The other fields are blanked so values left from an earlier track are not shown.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
