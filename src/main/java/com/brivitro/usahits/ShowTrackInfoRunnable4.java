/*
 * Opens track info dialog 2 for a track using only its own data. It removes dialog 3, clears and
 * resets the info fields and scroll, takes the title and description from the track, blanks
 * artist, album, year and shoutcast, and sets showingTrackInfo.
 */
package com.brivitro.usahits;

final class ShowTrackInfoRunnable4
        implements Runnable {

    final Radio122206 activity;
    final AudioItem track;

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.resetTrackInfoScroll();
        activity.trackInfoTitle = track.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.getDescription();
        activity.removeTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    ShowTrackInfoRunnable4(Radio122206 radio122206, AudioItem audioitem) {
        activity = radio122206;
        track = audioitem;
    }
}
