/*
 * Clears dialog 3 and the pending request, then fills every track info field from the item alone.
 * Artist, album, year and shoutcast are blanked so no earlier item's values remain.
 */
package com.brivitro.usahits;

/**
 * Swaps the loading dialog for the track info dialog, showing only the
 * item's own title and subtitle.
 */
final class ShowTrackInfoRunnable3 implements Runnable {
    final Radio122203 activity;
    final AudioItem item;

    ShowTrackInfoRunnable3(Radio122203 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    public void run() {
        Radio122203 radio = activity;
        radio.removeDialog(3);
        Radio122203.clearTrackInfoRequest(activity);
        // Unlike ShowTrackInfoListener, the scroll reset happens here, before the fields are
        // filled.
        Radio122203
                .resetTrackInfoScroll(activity);
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        Radio122203.removeTrackInfoDialog(activity);
        // The flag is set just before showDialog(2), matching the other track info paths.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
