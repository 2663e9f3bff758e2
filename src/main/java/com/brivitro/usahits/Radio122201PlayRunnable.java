/*
 * After an item's stream metadata arrives, it removes dialog 3, stores the metadata via
 * setTrackInfo and removes the previous track-info dialog. It then sets showingTrackInfo, shows
 * dialog 2 and sets the track title to the item id.
 */
package com.brivitro.usahits;

// Shows the track-info dialog for an item once its stream metadata has arrived.
final class Radio122201PlayRunnable implements Runnable {

    final Radio122201 radio;
    final AudioItem item;
    final StreamMetadata trackInfo;

    Radio122201PlayRunnable(Radio122201 radio, AudioItem item, StreamMetadata trackInfo) {
        this.radio = radio;
        this.item = item;
        this.trackInfo = trackInfo;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        // The metadata is stored and the flag set before showDialog(2), so by the time the dialog
        // is requested the new values are in place.
        radio.setTrackInfo(item, trackInfo);
        Radio122201.removeTrackInfoDialog(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        radio.setTrackTitle(item.getId());
    }
}
