/*
 * Shows dialog 2 with only the item's title and URL. It removes dialog 3, clears pending info and
 * the task, and sets artist, album, year and shoutcast to empty strings. It then resets the scroll
 * and sets showingTrackInfo before showing the dialog.
 */
package com.brivitro.usahits;

final class TrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Radio122184 radio;

    TrackInfoRunnable(Radio122184 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    public final void run() {
        this.radio.removeDialog(3);
        Radio122184.clearPendingTrackInfo(this.radio);
        Radio122184.clearTrackInfoTask(this.radio);
        this.radio.trackInfoTitle = this.item.getTitle();
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoUrl = this.item.getUrl();
        Radio122184.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
