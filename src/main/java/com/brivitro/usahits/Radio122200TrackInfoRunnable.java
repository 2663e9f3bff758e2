/*
 * Fallback for showing track info without any fetched data. It fills the fields from the item
 * alone and blanks the rest before showing dialog 2.
 */
package com.brivitro.usahits;

// Shows the track-info dialog with only the item's own title and url filled in.
final class Radio122200TrackInfoRunnable implements Runnable {

    final Radio122200 radio;
    final AudioItem item;

    Radio122200TrackInfoRunnable(Radio122200 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        // clearTrackInfo runs first, then every field is set explicitly, so no value from an
        // earlier item survives.
        Radio122200.clearTrackInfo(radio);
        Radio122200.resetTrackInfoScroll(radio);
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        Radio122200.removeTrackInfoDialog(radio);
        // showingTrackInfo is set before showDialog(2), the same order used by the other
        // track-info paths.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
