/*
 * Opens dialog 2 with just the item's title and description: dialog 3, the task and pending info
 * are cleared first, the artist, album, year and shoutcast fields are blanked, and the scroll
 * resets.
 */
package com.brivitro.usahits;

final class ShowTrackRunnable2 implements Runnable {
	final Radio122212 radio;
	final AudioItem item;
	ShowTrackRunnable2(Radio122212 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfoTask();
		radio.clearPendingTrackInfo();
		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
