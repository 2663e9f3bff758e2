/*
 * Removes dialog 3, drops earlier track info and its task, then fills the radio's shared track
 * info fields from the item and shows dialog 2.
 */
package com.brivitro.usahits;

/**
 * Opens Radio122188's track info dialog with only the item's title and description, when the
 * item's file could not be opened.
 */
final class IoErrorRunnable implements Runnable
{
	final Radio122188 radio;
	final AudioItem item;

	IoErrorRunnable(Radio122188 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.clearTrackInfoTask();
		radio.trackInfoTitle = item.getTitle();
		// Blanked, not left alone, so no value from an earlier track survives into this dialog.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.prepareDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
