/*
 * Displays metadata that has finished loading for an item. It closes dialog 3, hands the item and
 * metadata to setTrackInfo and resets the scroll. Then it flags track info as showing, opens
 * dialog 2 and finally passes the item's URI to isNewMetadata.
 */
package com.brivitro.usahits;

final class TrackReadyRunnable2 implements Runnable {
    final Radio122211 activity;
    final AudioItem item;
    final StreamMetadata result;

    TrackReadyRunnable2(Radio122211 radio, AudioItem audioItem, StreamMetadata metadata) {
        this.activity = radio;
        this.item = audioItem;
        this.result = metadata;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.setTrackInfo(item, result);
        Radio122211.resetTrackInfoScroll(activity);

        activity.showingTrackInfo = true;
        activity.showDialog(2);
        activity.isNewMetadata(item.getUri());
    }
}
