package com.brivitro.usahits;

/**
 * Applies loaded stream metadata on Radio122196: it fills the track fields and shows dialog 2,
 * titled by the track id.
 */
final class TrackLoadedRunnableAlt implements Runnable {
    final Radio122196 radio;

    final AudioItem track;

    final StreamMetadata info;

    TrackLoadedRunnableAlt(final Radio122196 radio, final AudioItem track, final StreamMetadata info) {
        this.radio = radio;
        this.track = track;
        this.info = info;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.fillTrackInfo(this.track, this.info);
        // This variant calls removeTrackInfoDialog where TrackLoadedRunnable refreshes the
        // playback UI.
        this.radio.removeTrackInfoDialog();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        this.radio.setTrackTitle(this.track.getId());
    }
}
