/*
 * Swaps the host's progress dialog 3 for dialog 2: the item and metadata are written into the
 * host's track-info fields and the scroll is reset before the showing flag is set and the dialog
 * is opened.
 */
package com.brivitro.usahits;

/**
 * Shows Radio122190's track-info dialog for an item once its stream metadata has arrived.
 */
class Radio122190TrackInfoRunnable implements Runnable {
    final Radio122190 radio;
    final AudioItem item;
    final StreamMetadata metadata;

    Radio122190TrackInfoRunnable(Radio122190 host, AudioItem track, StreamMetadata trackInfo) {
        this.radio = host;
        this.item = track;
        this.metadata = trackInfo;
    }

    @Override
    public void run() {
        this.radio.removeDialog(3);
        Radio122190.setTrackInfo(this.radio, this.item, this.metadata);
        Radio122190.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
