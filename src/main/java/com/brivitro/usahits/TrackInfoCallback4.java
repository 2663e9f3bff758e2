/*
 * Receives looked-up track info for one item, removes dialog 3, rebuilds the radio's track-info
 * fields from the item and the result, clears the task and shows dialog 2 with showingTrackInfo
 * set.
 */
package com.brivitro.usahits;

final class TrackInfoCallback4 implements TrackInfoListener {
	final Radio122187 radio;
	final AudioItem item;
	
	TrackInfoCallback4(final Radio122187 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		
		radio.trackInfoTitle = item.getTitle();
		// A null result blanks artist, album and year, so the dialog still opens with the title
		// and description.
		if (info != null) {
      radio.trackInfoArtist = info.getArtist();
      radio.trackInfoAlbum = info.getAlbum();
      radio.trackInfoYear = info.getYear();
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.getDescription();
    radio.prepareDialog();
    radio.showingTrackInfo = true;
    // The finished task is cleared before dialog 2 is shown.
    radio.clearTrackInfoTask();
    radio.showDialog(2);
  }
}
