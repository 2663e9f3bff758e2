/*
 * Shows the track-info dialog using only the item itself. It removes dialog 3, clears old info and
 * the fetch task, takes the title and description from the item and blanks the other fields. Then
 * it sets showingTrackInfo and opens dialog 2.
 */
package com.brivitro.usahits;

class ShowTrackInfoTask implements Runnable {
    final Radio122190 radio;
    final AudioItem item;

    ShowTrackInfoTask(Radio122190 host, AudioItem track) {
        this.radio = host;
        this.item = track;
    }

    @Override
    public void run() {
        this.radio.removeDialog(3);
        Radio122190.clearTrackInfo(this.radio);
        Radio122190.clearTrackInfoTask(this.radio);
        this.radio.trackInfoTitle = this.item.getTitle();
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.getSubtitle();
        Radio122190.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
