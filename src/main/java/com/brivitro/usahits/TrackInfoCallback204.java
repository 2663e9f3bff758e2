/*
 * Receives the info lookup result for one item and shows it. It closes dialog 3, fills the radio's
 * trackInfo fields from the item and the result, sets showingTrackInfo, resets the scroll position
 * and opens dialog 2.
 */
package com.brivitro.usahits;

final class TrackInfoCallback204 implements TrackInfoListener {
    final Radio122204 radio;
    final AudioItem item;

    TrackInfoCallback204(Radio122204 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.radio.removeDialog(3);
        // clearTrackInfo runs before the assignments so it cannot wipe them.
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = this.item.getTitle();
        // A null result still opens the dialog, with artist, album and year left empty. Title and
        // description come from the item in both cases.
        if (result != null) {
            this.radio.trackInfoArtist = result.getArtist();
            this.radio.trackInfoAlbum = result.getAlbum();
            this.radio.trackInfoYear = result.getYear();
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        // updateNowPlaying runs before the flag is set and dialog 2 is shown.
        this.radio.updateNowPlaying();
        this.radio.showingTrackInfo = true;
        this.radio.resetTrackInfoScroll();
        this.radio.showDialog(2);
    }
}
