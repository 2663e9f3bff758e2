/*
 * Callback for loading one item's stream metadata. On success it hands the item and metadata to
 * postTrackInfo.
 */
package com.brivitro.usahits;

final class TrackLoadListener205 implements TrackLoadCallback {
    final Radio122205 radio;
    final AudioItem item;

    TrackLoadListener205(Radio122205 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void onLoaded(StreamMetadata streamInfo) {
        this.radio.postTrackInfo(this.item, streamInfo);
    }
    @Override
    public final void onError(String url, int errorCode) {
        String msg = "onError: " + errorCode + " for: " + url;
        // Only codes -3 and -1 store the URL in lastHtml. Any other code leaves the radio
        // unchanged.
        switch (errorCode) {
            case -3:
            case -1:
                this.radio.lastHtml = url;
                break;
            default:
                break;
        }
    }
}
