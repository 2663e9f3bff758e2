/*
 * Receives the outcome of a track load for one item. A loaded result is passed with that item to
 * postTrackInfo. Error ids -3 and -1 store the given html in lastBadHtml.
 */
package com.brivitro.usahits;

final class PlaybackListener implements TrackLoadCallback {
    final AudioItem item;
    final Radio122184 radio;

    PlaybackListener(Radio122184 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    public final void onLoaded(StreamMetadata result) {
        this.radio.postTrackInfo(this.item, result);
    }

    public final void onError(String html, int id) {
        new StringBuilder("onError: ").append(id).append(" for: ").append(html);
        // Every other error id is ignored.
        switch (id) {
            case -3:
            case -1:
                this.radio.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
