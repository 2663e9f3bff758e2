package com.brivitro.usahits;

/**
 * Shows the track-info dialog from loaded stream metadata, then requests more info by the item's
 * id.
 */
class LoadTrackRunnable implements Runnable {
    final Radio122191 radio;
    final AudioItem item;
    final StreamMetadata result;

    LoadTrackRunnable(Radio122191 host, AudioItem track, StreamMetadata trackInfo) {
        this.radio = host;
        this.item = track;
        this.result = trackInfo;
    }

    @Override
    public void run() {
        this.radio.removeDialog(3);
        // The metadata is posted and applied before the flag is set and dialog 2 is shown. The
        // request comes last.
        Radio122191.postTrackInfo(this.radio, this.item, this.result);
        Radio122191.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Radio122191.requestTrackInfo(this.radio, this.item.getId());
    }
}
