/*
 * Presents loaded metadata in Radio122212. It removes dialog 3, applies the item and metadata
 * through applyTrackInfo and resets the scroll. It sets showingTrackInfo, shows dialog 2 and then
 * checks the item's URI with differsFromLastHtml.
 */
package com.brivitro.usahits;

final class TrackReadyRunnableB implements Runnable {
    final Radio122212 activity;
    final AudioItem item;
    final StreamMetadata result;

    TrackReadyRunnableB(Radio122212 radio, AudioItem audioItem, StreamMetadata metadata) {
        this.activity = radio;
        this.item = audioItem;
        this.result = metadata;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.applyTrackInfo(item, result);
        activity.resetTrackInfoScroll();

        activity.showingTrackInfo = true;
        activity.showDialog(2);
        activity.differsFromLastHtml(item.getUri());
    }
}
