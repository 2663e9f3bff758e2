/*
 * Shows track info for one item. It removes dialog 3, stores the item and result through
 * setTrackInfo, resets the scroll and sets showingTrackInfo. Then it shows dialog 2 and finally
 * calls differsFromLastHtml with the item's id.
 */
package com.brivitro.usahits;

final class ShowTrackDialogRunnable implements Runnable {
    final Radio122184 radio;
    final AudioItem item;
    final StreamMetadata result;

    ShowTrackDialogRunnable(Radio122184 radio, AudioItem audioItem, StreamMetadata streamMetadata) {
        this.radio = radio;
        this.item = audioItem;
        this.result = streamMetadata;
    }

    public final void run() {
        this.radio.removeDialog(3);
        this.radio.setTrackInfo(this.item, this.result);
        Radio122184.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        this.radio.differsFromLastHtml(this.item.getId());
    }
}
