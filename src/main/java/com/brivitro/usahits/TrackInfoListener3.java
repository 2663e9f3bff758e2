/*
 * Receives the result of a track info lookup and shows it in dialog 2. It removes dialog 3 and
 * clears the old fields. The title and description come from the track, and artist, album and year
 * come from the result. It then sets showingTrackInfo and resets the scroll before the dialog
 * opens.
 */
package com.brivitro.usahits;

final class TrackInfoListener3
        implements TrackInfoListener {

    final Radio122206 activity;
    final AudioItem track;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = track.getTitle();
        // A null result blanks artist, album and year instead of failing. The shoutcast field is
        // always blanked.
        if(trackinfo != null) {
            activity.trackInfoArtist = trackinfo.getArtist();
            activity.trackInfoAlbum = trackinfo.getAlbum();
            activity.trackInfoYear = trackinfo.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.getDescription();
        activity.removeTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.resetTrackInfoScroll();
        activity.showDialog(2);
    }

    TrackInfoListener3(Radio122206 radio122206, AudioItem audioitem) {
        activity = radio122206;
        track = audioitem;
    }
}
