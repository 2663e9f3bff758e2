/*
 * Shows dialog 2 for item with no looked-up details. It removes dialog 3, resets the loading and
 * scroll state, fills only the title and description, and blanks the rest.
 */
package com.brivitro.usahits;

final class PlaybackPlayRunnable implements Runnable {

    final Radio122208 radio;
    final AudioItem item;

    PlaybackPlayRunnable(Radio122208 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio122208.resetLoadingState(radio);

        Radio122208.resetTrackInfoScroll(radio);

        radio.trackInfoTitle = item.getTitle();
        // Blanked so that values left from an earlier track are not shown in the dialog.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();

        Radio122208.removeTrackInfoDialog(radio);
        radio.showingTrackInfo = true;
        // showingTrackInfo is already true when dialog 2 opens.
        radio.showDialog(2);
    }
}
