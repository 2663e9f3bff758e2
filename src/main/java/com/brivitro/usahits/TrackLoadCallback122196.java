/*
 * Bridges a track-load request to the activity: on success the metadata is handed to postTrackInfo
 * together with the item.
 */
package com.brivitro.usahits;

final class TrackLoadCallback122196 implements TrackLoadCallback {
    final Radio122196 radio;
    final AudioItem item;
    
    TrackLoadCallback122196(final Radio122196 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final StreamMetadata streamInfo) {
        this.radio.postTrackInfo(this.item, streamInfo);
    }
    
    @Override
    public final void onError(final String msg, final int errorCode) {
        new StringBuilder("onError: ").append(errorCode).append(" for: ").append(msg).toString();
        // Error codes -1 and -3 keep the message in partialLastBadHtml; every other code leaves
        // the activity untouched.
        switch (errorCode) {
            case -1:
            case -3: {
                this.radio.partialLastBadHtml = msg;
            }
            default:
        }
    }
}
