/*
 * Runnable that presents loaded stream metadata for one item. It closes dialog 3 and copies the
 * item and metadata into the radio with setTrackInfo. It then runs removeTrackInfoDialog, sets
 * showingTrackInfo and opens dialog 2.
 */
package com.brivitro.usahits;

final class TrackReadyRunnable205 implements Runnable {
    final Radio122205 radio;
    final AudioItem item;
    final StreamMetadata media;

    TrackReadyRunnable205(Radio122205 radio, AudioItem item, StreamMetadata media) {
        this.radio = radio;
        this.item = item;
        this.media = media;
    }
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.setTrackInfo(this.item, this.media);
        this.radio.removeTrackInfoDialog();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        // The title update comes last and is given the item's URL.
        this.radio.setTrackTitle(this.item.getUrl());
    }
}
