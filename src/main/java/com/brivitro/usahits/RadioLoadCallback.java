/*
 * Takes a track-info lookup result for item on Radio122207. It removes dialog 3, copies title and
 * description from the item and artist, album and year from the result, then opens dialog 2.
 */
package com.brivitro.usahits;

final class RadioLoadCallback implements TrackInfoListener {
    final Radio122207 radio;
    final AudioItem item;

    RadioLoadCallback(Radio122207 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio122207.resetLoadingState(radio);

        radio.trackInfoTitle = item.getTitle();
        // A null result falls back to empty strings, so the dialog still opens.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always emptied here.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();

        Radio122207.removeTrackInfoDialog(radio);

        radio.showingTrackInfo = true;

        // The scroll is reset after the flag is set and before dialog 2 is shown.
        Radio122207.resetTrackInfoScroll(radio);

        radio.showDialog(2);
    }
}
