/*
 * Shows dialog 2 with only the item's title and description after removing dialog 3 and saving
 * preferences and the playlist. Artist, album, year and shoutcast are blanked because there is no
 * TrackInfo to read.
 */
package com.brivitro.usahits;

final class TrackInfoRunnable2 implements Runnable {
    final Radio122192 radio;
    final AudioItem item;

    TrackInfoRunnable2(Radio122192 radio, AudioItem item) {
        this.radio = radio; this.item = item;
    }

    public final void run() {
        radio.removeDialog(3);
        radio.savePreferences();
        radio.savePlaylist();
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.updateNowPlayingUi();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
