/*
 * Handles the result of a track-info lookup. It removes dialog 3 and clears the task, then fills
 * the activity's track-info fields and shows dialog 2 with showingTrackInfo set. A null info
 * blanks artist, album and year. Title and description always come from the item, and the
 * Shoutcast field is always cleared.
 */
package com.brivitro.usahits;

final class Radio122214DialogResultCallback implements TrackInfoListener {

	final Radio122214 radio;
	final AudioItem item;
	
	Radio122214DialogResultCallback(Radio122214 activity, AudioItem audioItem)
	{
		radio = activity;
		item = audioItem;
	}
	
	@Override
	public void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);

		radio.clearTrackInfoTask();
		
		radio.trackInfoTitle = item.getTitle();
		
		if( info != null ) {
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
		
		radio.prepareTrackInfoDialog();
		radio.showingTrackInfo = true;	            			
		radio.clearPendingTrackItem();
		radio.showDialog(2);
	}
}
