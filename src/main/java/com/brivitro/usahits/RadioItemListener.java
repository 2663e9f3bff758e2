/*
 * Handles track-load results for one item: a loaded stream goes with the item to showTrackInfo,
 * and errors -3 and -1 store the failing URL in lastBadHtml.
 */
package com.brivitro.usahits;

final class RadioItemListener implements TrackLoadCallback {
    final Radio122192 radio;
    final AudioItem item;

    RadioItemListener(Radio122192 radio, AudioItem item) {
        this.radio = radio; this.item = item;
    }

    public final void onLoaded(StreamMetadata stream) {
        radio.showTrackInfo(item, stream);
    }

    public final void onError(String url, int errorCode) {
        String msg = "onError: " + errorCode + " for: " + url;

        // Every other error code hits default and returns, so lastBadHtml keeps its previous
        // value.
        switch (errorCode) {
            default:
                return;

            case -3:
            case -1:
                radio.lastBadHtml = url;
        }
    }
}
