package com.brivitro.usahits;

/**
 * Shows the track-info dialog from loaded stream metadata, then checks whether the item's id is
 * new.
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
        // The metadata is applied before the flag is set and dialog 2 is shown. The check comes
        // last.
        Radio122191.setTrackInfo(this.radio, this.item, this.result);
        Radio122191.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        this.radio.isNewTrackHtml(this.item.getId());
    }
}
