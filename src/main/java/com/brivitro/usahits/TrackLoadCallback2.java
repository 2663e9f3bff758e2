package com.brivitro.usahits;

/**
 * Routes the outcome of loading a track: metadata goes to updateTrackInfo, and an error stores its
 * text in lastHtml.
 */
final class TrackLoadCallback2 implements TrackLoadCallback {
    final Radio122195 radio;

    final AudioItem track;

    TrackLoadCallback2(final Radio122195 radio, final AudioItem track) {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void onLoaded(final StreamMetadata streamMetadata) {
        this.radio.updateTrackInfo(this.track, streamMetadata);
    }

    @Override
    public final void onError(final String s, final int n) {
        switch (n) {
            case -3:
            // Codes -3 and -1 keep s in lastHtml; every other code is ignored.
            case -1: {
                this.radio.lastHtml = s;
                break;
            }
            default:
                break;
        }
    }
}
