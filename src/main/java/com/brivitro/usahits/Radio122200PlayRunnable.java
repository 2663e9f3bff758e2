/*
 * Called once an item's stream metadata is in: it removes dialog 3, stores the metadata with
 * applyTrackInfo and sets showingTrackInfo. It then shows dialog 2 and sets the track title from
 * the item id.
 */
package com.brivitro.usahits;

// Shows the track-info dialog for an item once its stream metadata has arrived.
final class Radio122200PlayRunnable implements Runnable {

    final Radio122200 radio;
    final AudioItem item;
    final StreamMetadata trackInfo;

    Radio122200PlayRunnable(Radio122200 radio, AudioItem item, StreamMetadata trackInfo) {
        this.radio = radio;
        this.item = item;
        this.trackInfo = trackInfo;
    }

    @Override
    public void run() {
        // The metadata is stored and showingTrackInfo set before showDialog(2) is called, with
        // removeTrackInfoDialog running just before.
        radio.removeDialog(3);
        radio.applyTrackInfo(item, trackInfo);
        Radio122200.removeTrackInfoDialog(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        radio.setTrackTitle(item.getId());
    }
}
