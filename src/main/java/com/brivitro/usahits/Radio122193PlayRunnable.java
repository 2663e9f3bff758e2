package com.brivitro.usahits;

final class Radio122193PlayRunnable implements Runnable {
    final Radio122193 radio;
    final AudioItem item;
    final StreamMetadata stream;

    Radio122193PlayRunnable(Radio122193 radio, AudioItem item, StreamMetadata stream) {
        this.radio = radio; this.item = item; this.stream = stream;
    }

    /**
     * Replaces dialog 3 with dialog 2 after the track data is filled in, then checks the item's key
     * against the last bad status page.
     */
    public final void run() {
        radio.removeDialog(3);
        radio.setTrackInfo(item, stream);
        radio.updatePlaybackUi();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        radio.differsFromLastHtml(item.getKey());
    }
}
