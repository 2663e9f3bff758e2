/*
 * Routes the result of loading an item's stream metadata back to Radio122211. A successful load
 * passes the item and its metadata to showTrackInfo. Error codes -3 and -1 record the failing URL
 * in lastBadHtml.
 */
package com.brivitro.usahits;

final class AudioItemListener implements TrackLoadCallback {
    final Radio122211 activity;
    final AudioItem item;

    AudioItemListener(Radio122211 pradio, AudioItem paudioItem) {
        super();
        this.activity = pradio;
        this.item = paudioItem;
    }

    @Override
    public void onLoaded(StreamMetadata result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public void onError(String url, int error) {
        String text = "onError: " + error + " for: " + url;

        switch (error) {
            case -3:
            case -1:
                // Any other error code leaves lastBadHtml as it was.
                activity.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
