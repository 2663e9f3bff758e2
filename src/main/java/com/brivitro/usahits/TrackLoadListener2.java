/*
 * Passes a track metadata load result on to the activity. On success, the track and metadata go to
 * applyTrackInfo. On error codes -1 and -3, the string argument is stored in lastHtml, and every
 * other code is ignored.
 */
package com.brivitro.usahits;

final class TrackLoadListener2
        implements TrackLoadCallback {

    final Radio122206 activity;
    final AudioItem track;

    @Override
    public final void onLoaded(StreamMetadata streammetadata) {
        activity.applyTrackInfo(track, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        String message = "onError: " + i + " for: " + s;
        switch(i) {
        default:
            break;

        case -3:
        case -1:
            activity.lastHtml = s;
            break;
        }
    }

    TrackLoadListener2(Radio122206 radio122206, AudioItem audioitem) {
        activity = radio122206;
        track = audioitem;
    }
}
