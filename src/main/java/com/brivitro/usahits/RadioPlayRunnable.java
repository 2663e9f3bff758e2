/*
 * Opens dialog 2 on Radio122207 for item without looked-up details. It removes dialog 3, resets
 * loading and scroll state, and fills only the title and description.
 */
package com.brivitro.usahits;

final class RadioPlayRunnable implements Runnable {

    final Radio122207 radio;
    final AudioItem item;

    RadioPlayRunnable(Radio122207 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio122207.resetLoadingState(radio);

        Radio122207.resetTrackInfoScroll(radio);

        radio.trackInfoTitle = item.getTitle();
        // Clearing these prevents a previous track's artist, album, year or shoutcast text from
        // showing.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();

        Radio122207.removeTrackInfoDialog(radio);

        // Marked as shown before showDialog, so the dialog opens with the flag already true.
        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }
}
