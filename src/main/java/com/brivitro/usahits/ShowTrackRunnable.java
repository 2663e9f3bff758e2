/*
 * Shows the stream details for a track. It removes dialog 3, fills the track info from the track
 * and its metadata, removes the previous info dialog, sets showingTrackInfo and opens dialog 2.
 * Finally it sets the title from the track id.
 */
package com.brivitro.usahits;

final class ShowTrackRunnable
        implements Runnable {

    final Radio122206 activity;
    final AudioItem track;
    final StreamMetadata details;

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.fillTrackInfo(track, details);
        activity.removeTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        activity.setTrackTitle(track.getId());
    }

    ShowTrackRunnable(Radio122206 radio122206, AudioItem audioitem, StreamMetadata streammetadata) {
        activity = radio122206;
        track = audioitem;
        details = streammetadata;
    }
}
