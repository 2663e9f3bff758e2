/*
 * Shows the info dialog for an item that has no lookup data.
 */
package com.brivitro.usahits;

final class TrackResetTask205 implements Runnable {
    final Radio122205 radio;
    final AudioItem item;

    TrackResetTask205(Radio122205 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void run() {
        // Clearing and resetting the scroll position come first, so nothing from an earlier track
        // survives. Only title and description come from the item. Artist, album, year and
        // shoutcast are set empty.
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.resetTrackInfoScroll();
        this.radio.trackInfoTitle = this.item.getTitle();
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        // removeTrackInfoDialog runs before the flag is set and dialog 2 is shown.
        this.radio.removeTrackInfoDialog();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
