package com.brivitro.usahits;

final class Radio122192PlayRunnable implements Runnable {
    final Radio122192 radio;
    final AudioItem item;
    final StreamMetadata stream;

    Radio122192PlayRunnable(Radio122192 radio, AudioItem item, StreamMetadata stream) {
        this.radio = radio; this.item = item; this.stream = stream;
    }

    /**
     * Replaces dialog 3 with dialog 2 after the track data is filled in, then checks the item's key
     * against the last bad status page.
     */
    public final void run() {
        radio.removeDialog(3);
        radio.setTrackInfo(item, stream);
        radio.updateNowPlayingUi();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        radio.isNewTrackInfo(item.getKey());
    }
}
