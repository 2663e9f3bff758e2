/*
 * Callback for loading one item's stream metadata. On success it hands the item and metadata to
 * showTrackInfo.
 */
package com.brivitro.usahits;

final class TrackLoadListener204 implements TrackLoadCallback {
    final Radio122204 radio;
    final AudioItem item;

    TrackLoadListener204(Radio122204 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void onLoaded(StreamMetadata mediaInfo) {
        this.radio.showTrackInfo(this.item, mediaInfo);
    }
    @Override
    public final void onError(String failedUrl, int error) {
        String msg = "onError: " + error + " for: " + failedUrl;
        // Only codes -3 and -1 store the failed URL in lastTrackUrl. Any other code changes
        // nothing.
        switch (error) {
            case -3:
            case -1:
                this.radio.lastTrackUrl = failedUrl;
                break;
            default:
                break;
        }
    }
}
