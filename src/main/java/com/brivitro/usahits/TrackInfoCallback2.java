/*
 * Fills Radio122184's track-info fields for one item and shows dialog 2. Title and URL come from
 * the item, and artist, album and year come from info. A null info leaves those three as empty
 * strings, and shoutcast is set to empty in both cases. Dialog 3 is removed and pending info
 * cleared first, and the task reference is cleared just before dialog 2 appears.
 */
package com.brivitro.usahits;

final class TrackInfoCallback2 implements TrackInfoListener {
    final AudioItem item;
    final Radio122184 radio;

    TrackInfoCallback2(Radio122184 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        Radio122184.clearPendingTrackInfo(this.radio);
        this.radio.trackInfoTitle = this.item.getTitle();
        if (info != null) {
            this.radio.trackInfoArtist = info.getArtist();
            this.radio.trackInfoAlbum = info.getAlbum();
            this.radio.trackInfoYear = info.getYear();
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoUrl = this.item.getUrl();
        Radio122184.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        Radio122184.clearTrackInfoTask(this.radio);
        this.radio.showDialog(2);
    }
}
