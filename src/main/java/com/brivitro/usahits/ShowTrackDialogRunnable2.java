/*
 * Same sequence for Radio122185: dialog 3 is removed, the item and result are stored, the scroll
 * is reset and showingTrackInfo is set. Dialog 2 is shown, then differsFromLastHtml is called with
 * the item id.
 */
package com.brivitro.usahits;

final class ShowTrackDialogRunnable2 implements Runnable {
    final Radio122185 radio;
    final AudioItem item;
    final StreamMetadata result;

    ShowTrackDialogRunnable2(Radio122185 radio, AudioItem audioItem, StreamMetadata streamMetadata) {
        this.radio = radio;
        this.item = audioItem;
        this.result = streamMetadata;
    }

    public final void run() {
        this.radio.removeDialog(3);
        this.radio.setTrackInfo(this.item, this.result);
        Radio122185.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        this.radio.differsFromLastHtml(this.item.getId());
    }
}
