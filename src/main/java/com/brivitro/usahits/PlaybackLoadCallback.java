/*
 * Receives the result of a track-info lookup for item. It removes dialog 3, fills the radio's
 * track-info fields and opens dialog 2 with the scroll position reset.
 */
package com.brivitro.usahits;

final class PlaybackLoadCallback implements TrackInfoListener {

    final Radio122208 radio;
    final AudioItem item;

    PlaybackLoadCallback(Radio122208 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio122208.resetLoadingState(radio);

        radio.trackInfoTitle = item.getTitle();
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always blanked here, and the description comes from the item
        // itself, not from the lookup.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();

        Radio122208.removeTrackInfoDialog(radio);
        radio.showingTrackInfo = true;
        Radio122208.resetTrackInfoScroll(radio);
        radio.showDialog(2);
    }
}
