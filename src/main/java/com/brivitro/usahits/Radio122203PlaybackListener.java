package com.brivitro.usahits;

/**
 * Callback delivered by the stream info fetcher. Delegates to
 * {@link Radio122203#postTrackInfo} once the stream info has loaded,
 * and remembers the failing input on certain errors.
 */
final class Radio122203PlaybackListener implements TrackLoadCallback {
    final Radio122203 activity;
    final AudioItem item;

    Radio122203PlaybackListener(Radio122203 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Forwards the item captured at construction, so the result is applied to the track that was
     * requested.
     */
    public void onLoaded(StreamMetadata metadataHandle) {
        activity.postTrackInfo(item, metadataHandle);
    }

    /**
     * Only codes -3 and -1 keep the message in lastHtml. All other codes are ignored.
     */
    public void onError(String message, int errorCode) {
        String errorText = "onError: " + errorCode + " for: " + message;
        switch (errorCode) {
        default:
            break;

        case -3:
        case -1:
            activity.lastHtml = message;
            break;
        }
    }
}
