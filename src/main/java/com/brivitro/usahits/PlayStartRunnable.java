/*
 * Replaces dialog 3 with dialog 2, which shows item and info. It updates the radio's track-info
 * fields and title in between, and setTrackTitle receives the item's key.
 */
package com.brivitro.usahits;

final class PlayStartRunnable implements Runnable {
    final Radio122208 radio;
    final AudioItem item;
    final StreamMetadata info;

    PlayStartRunnable(Radio122208 radio, AudioItem item, StreamMetadata info) {
        this.radio = radio;
        this.item = item;
        this.info = info;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.setTrackInfo(item, info);
        Radio122208.removeTrackInfoDialog(radio);
        // Set before showDialog, so the flag is already true when dialog 2 opens.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        radio.setTrackTitle(item.getKey());
    }
}
