/*
 * Routes a track-load outcome for one item. On success, the item and its metadata go to
 * postTrackInfo on the activity. On error code -1 or -3, the URL is stored in lastBadHtml; any
 * other code is ignored.
 */
package com.brivitro.usahits;

class TrackLoadListener implements TrackLoadCallback {
    final Radio122190 radio;
    final AudioItem item;

    TrackLoadListener(Radio122190 host, AudioItem track) {
        this.radio = host;
        this.item = track;
    }

    @Override
    public void onLoaded(StreamMetadata result) {
        Radio122190.postTrackInfo(this.radio, this.item, result);
    }

    @Override
    public void onError(String url, int errorCode) {
        String msg = "onError: " + errorCode + " for: " + url;
        switch (errorCode) {
            case -1:
            case -3:
                this.radio.lastBadHtml = url;
                return;
            default:
                return;
        }
    }
}
