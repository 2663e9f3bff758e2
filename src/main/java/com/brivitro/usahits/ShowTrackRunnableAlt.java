/*
 * Shows a track's stream details in Radio122207. It removes dialog 3, stores the track and
 * metadata as track info, and removes the old info dialog through the static helper. It then sets
 * showingTrackInfo, opens dialog 2 and sets the title from the track id.
 */
package com.brivitro.usahits;

final class ShowTrackRunnableAlt
        implements Runnable {

    final Radio122207 activity;
    final AudioItem track;
    final StreamMetadata details;

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.setTrackInfo(track, details);
        Radio122207.removeTrackInfoDialog(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        activity.setTrackTitle(track.getId());
    }

    ShowTrackRunnableAlt(Radio122207 radio122207, AudioItem audioitem, StreamMetadata streammetadata) {
        activity = radio122207;
        track = audioitem;
        details = streammetadata;
    }
}
