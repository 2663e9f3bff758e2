/*
 * Shows dialog 2 with item and info after removing dialog 3. It applies the track info, resets the
 * scroll and marks the dialog as shown, then passes the item's URI to checkNewHtml.
 */
package com.brivitro.usahits;

final class PlaybackPlayTask implements Runnable {

    final Radio122209 radio;
    final AudioItem item;
    final StreamMetadata info;

    PlaybackPlayTask(Radio122209 radio, AudioItem item, StreamMetadata info) {
        this.radio = radio;
        this.item = item;
        this.info = info;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio122209.applyTrackInfo(radio, item, info);
        Radio122209.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        // Runs after showDialog, so the dialog is already requested when the URI check starts.
        Radio122209.checkNewHtml(radio, item.getUri());
    }
}
