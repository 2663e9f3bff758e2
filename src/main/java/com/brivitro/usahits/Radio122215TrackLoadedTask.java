/*
 * Shows dialog 2 for an item with no fetched metadata. It closes dialog 3 and clears the task and
 * pending item. It takes title and description from the item and blanks artist, album, year and
 * Shoutcast before preparing the dialog.
 */
package com.brivitro.usahits;

final class Radio122215TrackLoadedTask implements Runnable {

	final Radio122215 radio;
	final AudioItem item;
	
	Radio122215TrackLoadedTask(Radio122215 activity, AudioItem audioItem)
	{
		radio = activity;
		item = audioItem;
	}
	
	@Override
	public void run() {
		radio.removeDialog(3);
		radio.clearTrackInfoTask();
		
		radio.clearPendingTrackItem();
		
		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		
		radio.prepareTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
};
