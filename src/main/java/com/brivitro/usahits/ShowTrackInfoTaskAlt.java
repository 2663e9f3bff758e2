/*
 * Shows the track-info dialog using only the item itself. It removes dialog 3, clears old info and
 * the fetch task, takes the title and the detail text from the item and blanks the other fields.
 * Then it sets showingTrackInfo and opens dialog 2.
 */
package com.brivitro.usahits;

class ShowTrackInfoTaskAlt implements Runnable {
    final Radio122191 radio;
    final AudioItem item;

    ShowTrackInfoTaskAlt(Radio122191 host, AudioItem track) {
        this.radio = host;
        this.item = track;
    }

    @Override
    public void run() {
        this.radio.removeDialog(3);
        Radio122191.clearTrackInfo(this.radio);
        Radio122191.clearTrackInfoTask(this.radio);
        this.radio.trackInfoTitle = this.item.getTitle();
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDetail = this.item.getSubtitle();
        Radio122191.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
