/*
 * Forwards loaded stream metadata to showTrackInfo for item. On error, it records the title of
 * failures with codes -1 or -3 in the radio's lastBadHtml.
 */
package com.brivitro.usahits;

final class PlaybackLoadListener implements TrackLoadCallback {

    final Radio122208 radio;
    final AudioItem item;

    PlaybackLoadListener(Radio122208 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String title, int errorCode) {
        String message = "onError: " + errorCode + " for: " + title;

        switch (errorCode) {
            // Only these two codes store the title; every other code leaves lastBadHtml unchanged.
            case -1:
            case -3:
                radio.lastBadHtml = title;
                break;

            default:
                break;
        }
    }
}
