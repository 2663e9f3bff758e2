/*
 * Receives the fetch result for an item, removes dialog 3 and clears the old track fields. It then
 * refills the fields from the item and the TrackInfo, removes the previous track-info dialog and
 * shows dialog 2 with the scroll reset.
 */
package com.brivitro.usahits;

// Fills the track-info fields from a fetched TrackInfo (blank if none) and
// shows the track-info dialog.
final class Radio122200TrackInfoCallback implements TrackInfoListener {

    final Radio122200 radio;
    final AudioItem item;

    Radio122200TrackInfoCallback(Radio122200 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio122200.clearTrackInfo(radio);
        radio.trackInfoTitle = item.getTitle();
        // A null TrackInfo still opens the dialog, with artist, album and year blank; title and
        // description always come from the item.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is blanked in both cases.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        Radio122200.removeTrackInfoDialog(radio);
        radio.showingTrackInfo = true;
        // The scroll reset precedes showDialog(2), so the new info is not shown at the previous
        // item's offset.
        Radio122200.resetTrackInfoScroll(radio);
        radio.showDialog(2);
    }
}
